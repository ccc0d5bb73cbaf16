/*
 * Holds one beer's catalogue record, built from a sync entry's binary payload, from a Parcel, or
 * directly, and serves it to lists, search and image loading. fromSyncEntry decodes the payload
 * fields in a fixed order. The Parcel constructor and writeToParcel carry a subset of the fields,
 * also in a fixed order. Most string getters turn null into an empty string, and the photo helpers
 * derive the image key, file name and versioned URL. Equality and hashing use only id.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.zenmelin.common.Util;
import com.zenmelin.network.RawReader;
import com.zenmelin.sync.Sync;

import java.io.IOException;
import java.io.InputStream;

public class BeerData implements Parcelable, Cloneable, SearchItem {
    private static final String TAG = "BeerData";
    private static final boolean DEBUG = false;
    public static final String BEER_IMAGE_PREFIX = "beer-";
    static final String SYNC_TYPE = "beer";
    static final String SYNC_VERSION = "0";
    int id;
    String name;
    String sortName;
    String brewery;
    /**
     * Lowercased brewery-and-name text, used by search for a plain contains check.
     */
    private String searchText;
    String countryCode;
    String origin;
    @Nullable
    String beerClass;
    @Nullable
    String beerMetaClass;
    @Nullable
    String fermentation;
    float alcohol;
    boolean depot;
    String taste;
    String description;
    String photos[];
    long photoUpdatedAt;
    /**
     * Counts per rating value in five buckets. calculateGeneralRatingCount sums them into
     * generalRatingCount.
     */
    short[] generalRatingCounts = new short[5];
    int generalRatingCount = 0;
    float generalRating;
    boolean generalFeatured;
    int generalRatingInt;
    int generalLastRated;
    int numberOfVenues;
    boolean myBeer = false;
    float bitterness;
    float darkness;
    public static final Parcelable.Creator<BeerData> CREATOR = new Parcelable.Creator<BeerData>() {
        public final BeerData createFromParcel(Parcel source) {
            return new BeerData(source);
        }

        public final BeerData[] newArray(int size) {
            return new BeerData[size];
        }
    };


    BeerData() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them, so any change must be made in
     * both. Fields outside that list keep their defaults after unparcelling.
     */
    BeerData(Parcel source) {
        id = source.readInt();
        name = source.readString();
        sortName = source.readString();
        brewery = source.readString();
        searchText = source.readString();
        countryCode = source.readString();
        origin = source.readString();
        beerClass = source.readString();
        alcohol = source.readFloat();
        taste = source.readString();
        description = source.readString();
        photos = source.createStringArray();
        generalFeatured = (source.readByte() != 0);
        myBeer = (source.readByte() != 0);
    }

    /**
     * Builds searchText from brewery and name: brewery Abc with name Blond gives "abc blond".
     * sortName starts equal to name.
     */
    public BeerData(int id, String name, String brewery, String beerClass, float alcohol) {
        this.id = id;
        this.name = name;
        this.brewery = brewery;
        searchText = trim(brewery + " " + name).toLowerCase();
        sortName = name;
        this.beerClass = beerClass;
        this.alcohol = alcohol;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(sortName);
        dest.writeString(brewery);
        dest.writeString(searchText);
        dest.writeString(countryCode);
        dest.writeString(origin);
        dest.writeString(beerClass);
        dest.writeFloat(alcohol);
        dest.writeString(taste);
        dest.writeString(description);
        dest.writeStringArray(photos);
        dest.writeByte((byte)(generalFeatured ? 1 : 0));
        dest.writeByte((byte)(myBeer ? 1 : 0));
    }

    /**
     * Trim that passes null through unchanged.
     */
    static String trim(String val) {
        return val == null ? null : val.trim();
    }

    @SuppressWarnings("ConstantConditions")
    public static BeerData fromSyncEntry(Sync.Entry entry, Context ctx) {
        if (!SYNC_TYPE.equals(entry.type))
            throw new IllegalArgumentException("type is " + entry.type + " instead of " + SYNC_TYPE);

        BeerData data = new BeerData();

        data.id = Integer.valueOf(entry.getLastId());
        RawReader reader = new RawReader(entry.payload);
        data.name = trim(reader.readString());
        data.sortName = reader.readString();
        // A missing or empty sort name falls back to the trimmed name.
        if (data.sortName == null || data.sortName.length() == 0)
            data.sortName = data.name;
        data.brewery = reader.readString();
        data.searchText = trim(reader.readString()).toLowerCase();
        data.countryCode = reader.readString().toLowerCase();
        data.origin = reader.readString();
        data.beerClass = reader.readString();
        // The stored integer is divided by 100: 650 becomes 6.5.
        data.alcohol = (float) reader.readInteger() / 100.0f;
        data.taste = reader.readString();
        data.description = reader.readString();
        String photo = reader.readString();
        // The photo name "nil.jpg" leaves photos null. Any other name becomes a one-element array.
        if ("nil.jpg".equals(photo))
            data.photos = null;
        else {
            data.photos = new String[1];
            data.photos[0] = photo;
        }
        // Any nonzero value counts as featured.
        data.generalFeatured = reader.readUnsignedInteger() != 0;
        data.prepare();
        return data;
    }

    private void prepare() {
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getKey() {
        // For id 42 the key is "beer-42".
        return BEER_IMAGE_PREFIX + Integer.toString(getId());
    }

    public String getSortName() {
        if (sortName == null)
            return "";
        return sortName;
    }

    @Override
    public String getName() {
        if (name == null)
            return "";
        return name;
    }

    public String getBrewery() {
        if (brewery == null)
            return "";
        return brewery;
    }

    public String getOrigin() {
        if (origin == null)
            return "";
        return origin;
    }

    public String getBeerClass() {
        if (beerClass == null)
            return "";
        return beerClass;
    }

    public String getMetaClass() {
        if (beerMetaClass == null)
            return "";
        return beerMetaClass;
    }

    @Nullable
    public String getFermentation() {
        if (fermentation == null)
            return "";
        return fermentation;
    }

    public float getAlcohol() {
        return alcohol;
    }

    public boolean getDepot() {
        return depot;
    }

    public String getTaste() {
        if (taste == null)
            return "";
        return taste;
    }

    public String getDescription() {
        if (description == null)
            return "";
        return description;
    }

    @Override
    public String[] getPhotos() {
        return photos;
    }

    @Override
    public String getImageCacheNameOf(String url, BeerDataInterface cache) {
        return cache.getImageFilenameOfBeer(url);
    }

    /**
     * Returns the last entry of photos, or null when the array is null or empty.
     */
    public String getPhoto() {
        if (photos == null || photos.length == 0)
            return null;
        return photos[photos.length - 1];
    }

    @Override
    public String getSecondName() {
        return getBrewery();
    }

    public float getGeneralRating() {
        return generalRating;
    }

    public int getGeneralRatingInt() {
        return generalRatingInt;
    }

    public boolean isGeneralFeatured() {
        return generalFeatured;
    }

    public int getNumberOfVenues() {
        return numberOfVenues;
    }

    public long getItemID() {
        return id;
    }

    @NonNull
    @Override
    public String toString() {
        return "[Beer #" + id + " name=" + name + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when their ids match, whatever their other fields. hashCode
        // agrees by returning the id.
        return o instanceof BeerData && ((BeerData) o).id == id;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    @NonNull
    public String getImageFilename(Context ctx) {
        // Without a context there is no BeerDataInterface to ask, so an empty name is returned.
        if (ctx == null)
            return "";
        return BeerDataInterface.from(ctx).getImageFilenameOfBeer(getPhoto());
    }

    public float getBitterness() {
        return bitterness;
    }

    public float getDarkness() {
        return darkness;
    }

    /**
     * Sums the five per-value counts: {1, 0, 2, 3, 4} gives 10. getGeneralRatingCount only returns
     * what the last call stored.
     */
    public void calculateGeneralRatingCount() {
        int count = 0;
        for(int i=0; i<generalRatingCounts.length; i++) {
            count += generalRatingCounts[i];
        }
        generalRatingCount = count;
    }

    public int getGeneralRatingCount() {
        return generalRatingCount;
    }

    public InputStream getCountryImageStream(FragmentActivity ctx) throws IOException {
        // Flag assets are looked up by country code, which fromSyncEntry lowercases. For "nl" the
        // path is "flag/nl.png".
        return ctx.getAssets().open("flag/" + countryCode + ".png");
    }

    public String getCountryImageAssetName(FragmentActivity ctx) {
            return "flag/" + countryCode + ".png";
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getPhotoURL(String photo, BeerDataInterface cache) {
        // Drops the last four characters and inserts the cache's image version: photo "abc.jpg"
        // with version 3 becomes "photo/beer/abc.3.jpg". Names of four characters or fewer give
        // null.
        if (photo == null || photo.length() <= 4)
            return null;
        String version = cache.getImageVersionBeer();
        return "photo/beer/" + photo.substring(0, photo.length() - 4) + "." + version + ".jpg";
    }

    public boolean search(String query) {
        // searchText is lowercased when built, so its contains check only matches a lowercase
        // query. The other fields are compared ignoring case.
        return searchText.contains(query) || Util.containsIgnoreCase(brewery, query) ||
                Util.containsIgnoreCase(beerClass, query) || Util.containsIgnoreCase(origin, query) ||
                Util.containsIgnoreCase(description, query) || Util.containsIgnoreCase(taste, query);
    }

    @Override
    public BeerData clone() {
        // Shallow copy from Object.clone, so arrays such as photos and generalRatingCounts are
        // shared with the original.
        try {
            return (BeerData) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public int getLastGeneralRatingTimestamp() {
        return generalLastRated;
    }


}
