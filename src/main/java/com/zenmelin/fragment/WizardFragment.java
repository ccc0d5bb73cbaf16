/*
 * Shows a dialog that steps through pages read from an XML resource, each with a title and a text.
 * The factory methods put the resource id into the arguments. onCreateDialog parses the pages each
 * time it runs, restores the page index after recreation, and, once the dialog is shown, takes
 * over the positive button so that a click moves to the next page instead of closing.
 * newInstanceIfNeeded records in the default shared preferences that a wizard was shown, keyed by
 * its resource entry name, so each wizard is offered once.
 */
package com.zenmelin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.XmlRes;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zenmelin.common.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

/**
 * Shows the pages of a wizard xml one after another. The xml holds &lt;page title="..." text="..."/&gt;
 * elements, with string resources or plain text.
 */
public class WizardFragment extends DialogFragment {
    /**
     * Argument key for the XML resource id.
     */
    private static final String XML = "xml";
    /**
     * Key for the saved page index; the same string is the element name matched while parsing.
     */
    private static final String PAGE = "page";
    /**
     * Each entry is {title, text}; the list is rebuilt from the XML on every onCreateDialog and is
     * never saved.
     */
    private final ArrayList<CharSequence[]> pages = new ArrayList<>();
    /**
     * Index of the page shown; a click on the last page moves it to pages.size() just before the
     * dialog is dismissed.
     */
    private int page;

    /**
     * Returns null when this wizard was shown before; otherwise remembers that it is shown now.
     */
    public static WizardFragment newInstanceIfNeeded(Activity activity, @XmlRes int xml) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // For example, an XML resource named intro gives the key "wizard-intro".
        String key = "wizard-" + activity.getResources().getResourceEntryName(xml);
        if (prefs.getBoolean(key, false))
            return null;
        // Marked as shown before it is displayed, so a wizard that is skipped or closed early is
        // not offered again.
        prefs.edit().putBoolean(key, true).apply();
        return newInstance(xml);
    }

    public static WizardFragment newInstance(@XmlRes int xml) {
        WizardFragment fragment = new WizardFragment();
        Bundle args = new Bundle();
        args.putInt(XML, xml);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restored before onShow calls showPage, so a recreated dialog resumes on the same page.
        if (savedInstanceState != null)
            page = savedInstanceState.getInt(PAGE);
        readPages(getArguments().getInt(XML));
        // The one-space title and message make AlertDialog create its title and message views at
        // build time; setTitle and setMessage in showPage then have somewhere to show the text. A
        // null listener on the negative button lets Skip simply dismiss.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(" ")
                .setMessage(" ")
                .setPositiveButton(R.string.wizard_next, null)
                .setNegativeButton(R.string.wizard_skip, null)
                .create();
        // The dialog's buttons exist only once it is shown, so the page and the click handler are
        // set up in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                showPage(dialog);
                // A listener set on the button view itself replaces AlertDialog's own handling,
                // which would otherwise dismiss on every click.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // page is increased before the comparison; with 3 pages a click on page 2
                        // makes it 3, which is not below 3, so the fragment is dismissed.
                        if (++page < pages.size())
                            showPage(dialog);
                        else
                            dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that recreating the dialog, for example on rotation, keeps the current page.
        outState.putInt(PAGE, page);
    }

    private void showPage(AlertDialog dialog) {
        // The index is capped at the last page, so a saved index equal to pages.size() still shows
        // the last page.
        CharSequence[] current = pages.get(Math.min(page, pages.size() - 1));
        dialog.setTitle(current[0]);
        dialog.setMessage(current[1]);
        // With 3 pages, page 1 gives 2 < 3 and shows Next; page 2 gives 3 and shows Done.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(page + 1 < pages.size() ? R.string.wizard_next : R.string.wizard_done);
    }

    private void readPages(@XmlRes int xml) {
        // Cleared so that a second call does not append the same pages again.
        pages.clear();
        try (XmlResourceParser parser = getResources().getXml(xml)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags named page count, in document order; any other element is passed
                // over.
                if (event == XmlPullParser.START_TAG && PAGE.equals(parser.getName()))
                    pages.add(new CharSequence[]{attribute(parser, "title"), attribute(parser, "text")});
            }
        } catch (Exception e) {
            // Any parse or read failure stops the dialog, with the cause kept inside the
            // exception.
            throw new IllegalStateException("wizard xml", e);
        }
    }

    private CharSequence attribute(XmlResourceParser parser, String name) {
        // The default 0 is returned when the attribute is not a resource reference; the raw string
        // is then used, which is null when the attribute is absent.
        int res = parser.getAttributeResourceValue(null, name, 0);
        return res != 0 ? getText(res) : parser.getAttributeValue(null, name);
    }
}
