/*
 * Dialog fragment that shows the info layout with a single OK button.
 */
package nl.dralarex.bierapp;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

public class Info extends DialogFragment {
    private static final String TAG = "Info";

    /**
     * A public no-argument constructor lets the framework recreate the fragment after a
     * configuration change.
     */
    public Info() {
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(b.getContext());
        View view = inflater.inflate(R.layout.info, null, false);
        b.setView(view)
                .setPositiveButton(android.R.string.ok, null);
        return b.create();
    }
}
