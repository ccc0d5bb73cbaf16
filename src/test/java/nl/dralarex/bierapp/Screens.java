package nl.dralarex.bierapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.sync.SyncDefault;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a screen shows, read as the user sees it, and the waiting while the app works.
 */
class Screens {
    /** Lets the app run until the condition holds (at most 20 s). */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int waited = 0; !condition.call(); waited += 100) {
            if (waited > 20000) throw new AssertionError("the screen did not get there");
            AppHost.run(100);
        }
    }

    /** The shown views of a type, in screen order. */
    static <T extends View> List<T> shown(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (type.isInstance(view)) found.add(type.cast(view));
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    found.addAll(shown(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The shown view with this id that is not on a pager's page beside the one shown. */
    @SuppressWarnings("unchecked")
    static <T extends View> T onScreen(Activity activity, int id) {
        for (View view : shown(activity.getWindow().getDecorView(), View.class)) {
            View v = view;
            while (v.getParent() instanceof View && !(v.getParent() instanceof ViewPager && v.getLeft() != ((View) v.getParent()).getScrollX()))
                v = (View) v.getParent();
            if (view.getId() == id && !(v.getParent() instanceof View)) return (T) view;
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : shown(view, TextView.class)) texts.add(text.getText().toString());
        return texts;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Each row of a list as it is drawn when scrolled to: its section header (if shown) and name. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View section = row.findViewById(R.id.separator);
            rows.add((section.getVisibility() == View.VISIBLE ? text(row, R.id.separator) + ": " : "") + text(row, android.R.id.text1));
        }
        return rows;
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent as another process gets it: written to a parcel and read back. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The page a beer's screen (BeerSwipe) shows. */
    static View page(Activity beerScreen) throws Exception {
        ViewPager pager = (ViewPager) beerScreen.findViewById(com.zenmelin.common.R.id.viewPager);
        until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    static SyncDefault.SyncStatus syncStatus(Context app) {
        final SyncDefault.SyncStatus[] status = new SyncDefault.SyncStatus[1];
        SyncDefault.from(app).status().subscribe("test", new RxInlineValueObserver<SyncDefault.SyncStatus>() {
            @Override
            public void onStable(RxSubscription subscription, SyncDefault.SyncStatus value) {
                status[0] = value;
            }
        }).unsubscribe();
        return status[0];
    }

    /** The name on the server of the account the app is logged in with, or null. */
    static String account(Context app) {
        SyncDefault.SyncStatus status = syncStatus(app);
        return status.loggedIn == 0 ? status.userName() : null;
    }
}
