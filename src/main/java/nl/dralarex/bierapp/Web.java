/*
 * Shows a web page named by fragment arguments: the URL under ARGS_URL is loaded into a WebView,
 * and ARGS_TITLE becomes the title. The WebView sits in a frame padded at the top by the theme's
 * contentInset, with zoom turned off.
 */
package nl.dralarex.bierapp;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zenmelin.common.ShowTitle;

public class Web extends Fragment implements ShowTitle {
    private static final String TAG = "Web";
    public static final String ARGS_TITLE = "title";
    public static final String ARGS_URL = "url";

    @Override
    @NonNull
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final TypedValue actionBarSize = new TypedValue();
        int[] actionBarAttrs = new int[]{R.attr.contentInset};
        TypedArray styledAttributes = getActivity().obtainStyledAttributes(actionBarSize.data, actionBarAttrs);
        // Falls back to 0 when the theme does not set contentInset.
        final int insetTop = styledAttributes.getDimensionPixelSize(0, 0);
        styledAttributes.recycle();

        FrameLayout fl = new FrameLayout(getActivity());
        // The top padding pushes the page below the inset.
        fl.setPadding(0, insetTop, 0, 0);
        WebView wv = new WebView(getActivity());
        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
        wv.setBackgroundColor(getResources().getColor(R.color.background));
        ViewCompat.setLayerType(wv, View.LAYER_TYPE_SOFTWARE, null);
        // Requires arguments carrying ARGS_URL; if getArguments() returns null, this line throws.
        wv.loadUrl(getArguments().getString(ARGS_URL));
        fl.addView(wv);
        return fl;
    }

    @Override
    public void showTitle(ShowTitle.TitleBuilder titleBuilder) {
        // Reads the same argument bundle as onCreateView, under ARGS_TITLE.
        titleBuilder.setTitle(getArguments().getString(ARGS_TITLE));
    }

    @Override
    public void destroyTitle(View titleView) {
    }
}
