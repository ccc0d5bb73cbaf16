/*
 * Bundles one beer's catalogue data with optional per-user and per-venue data, so it can be passed
 * as a Parcelable and rendered as tag labels. The three parts are written and read in the same
 * order: beerData, userBeer, venueBeer. userBeer and venueBeer may be null, and addTags checks
 * them before use. addTags fills a LinearLayout with coloured labels derived from those parts.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Beer implements Parcelable {
    BeerData beerData;
    VenueData.VenueBeer venueBeer;
    UserData.UserBeer userBeer;

    public Beer(BeerData beerData, UserData.UserBeer userBeer, VenueData.VenueBeer venueBeer) {
        this.beerData = beerData;
        this.userBeer = userBeer;
        this.venueBeer = venueBeer;
    }

    /**
     * Must read in the order writeToParcel writes. Each part uses its own class's loader so its
     * creator can be found.
     */
    Beer(Parcel source) {
        beerData = source.readParcelable(BeerData.class.getClassLoader());
        userBeer = source.readParcelable(UserData.UserBeer.class.getClassLoader());
        venueBeer = source.readParcelable(VenueData.VenueBeer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(beerData, 0);
        dest.writeParcelable(userBeer, 0);
        dest.writeParcelable(venueBeer, 0);
    }

    public static final Creator<Beer> CREATOR = new Creator<Beer>() {
        public final Beer createFromParcel(Parcel source) {
            return new Beer(source);
        }

        public final Beer[] newArray(int size) {
            return new Beer[size];
        }
    };

    /**
     * Delegates to beerData, so it needs a non-null beerData.
     */
    @Override
    public String toString() {
        return beerData.toString();
    }

    /**
     * Rebuilds the tags from scratch: existing children are removed, then one label is added per
     * matching condition in a fixed order (own beer, temporary, draft, wishlist, note). A null
     * layout or context returns without changes.
     */
    public void addTags(LinearLayout tags, Context ctx, boolean setLastMargin) {
        if (tags == null || ctx == null)
            return;

        // Two density-independent pixels in device pixels, truncated. At density 3.0 this is 6,
        // giving a 12 px margin, corner radius and horizontal padding, and 6 px vertical padding.
        int pixelUnit = (int) (2.0f * ctx.getResources().getDisplayMetrics().density);
        tags.removeAllViews();

        List<Tag> tagItems = new ArrayList<>();

        if (beerData.myBeer) {
            tagItems.add(new Tag("zelf toegevoegd", ctx.getResources().getColor(R.color.green)));
        }

        if (venueBeer != null && venueBeer.isTemporary()) {
            tagItems.add(new Tag("tijdelijk", ctx.getResources().getColor(R.color.ared)));
        }

        if (venueBeer != null && venueBeer.isDraft()) {
            tagItems.add(new Tag("tap", ctx.getResources().getColor(R.color.yellow)));
        }

        if (userBeer != null && userBeer.isOnWishlist()) {
            tagItems.add(new Tag("verlanglijst", ctx.getResources().getColor(R.color.green)));
        }

        // The note tag needs non-empty remarks; null or empty remarks add nothing.
        if (userBeer != null && userBeer.getRemarks() != null && userBeer.getRemarks().length() > 0) {
            tagItems.add(new Tag("notitie", ctx.getResources().getColor(R.color.orange)));
        }

        TextView lastView = null;
        for (Tag tag : tagItems) {
            TextView tagLabel = new TextView(ctx);
            // Weight 0 keeps each label at its content width. The right margin spaces the labels
            // apart.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            p.setMargins(0, 0, 2 * pixelUnit, 0);
            tagLabel.setLayoutParams(p);
            PaintDrawable tagBackground = new PaintDrawable(tag.color);
            tagBackground.setCornerRadius(2 * pixelUnit);
            tagLabel.setBackgroundDrawable(tagBackground);
            tagLabel.setTextColor(Color.WHITE);
            SpannableString text = new SpannableString(tag.text);
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
            tagLabel.setText(text);
            tagLabel.setTextSize(10);
            tagLabel.setPadding(2 * pixelUnit, 1 * pixelUnit, 2 * pixelUnit, 1 * pixelUnit);
            ViewCompat.setElevation(tagLabel, ctx.getResources().getDimensionPixelSize(R.dimen.small_elevation));
            tags.addView(tagLabel);
            lastView = tagLabel;
        }

        // Without setLastMargin the last tag gets no trailing margin.
        if (lastView != null && !setLastMargin) {
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) lastView.getLayoutParams();
            p.rightMargin = 0;
        }
    }

    /**
     * Text and background colour of one label, with the colour already resolved from resources.
     */
    static class Tag {
        String text;
        int color;

        public Tag(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
