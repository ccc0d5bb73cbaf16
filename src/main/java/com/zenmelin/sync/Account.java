/*
 * Builds the account dialogs and the account section of a preferences screen, all driven by the
 * sync status stream from SyncDefault. updatePreferences subscribes to that status and, for each
 * status it receives, shows the entries for the anonymous, signed-in or signed-out state; their
 * click handlers call the static show methods here. Those methods open confirmation AlertDialogs
 * or one of three DialogFragments that validate input on every keystroke, call SyncDefault, and
 * then close or mark the failing fields. Each fragment subscribes to status in onResume, drops the
 * subscription in onPause, and caches what it needs for its submit handler. The periodic reminder
 * keeps one timestamp in the default SharedPreferences.
 */
package com.zenmelin.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmelin.common.Callback;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;

import org.acra.util.Installation;

/**
 * Holds only static helpers and three nested DialogFragment classes; every show method returns
 * without effect when given a null activity.
 */
public class Account {
    /**
     * Key under which the time of the last anonymous-account reminder is stored, in milliseconds
     * from System.currentTimeMillis.
     */
    private final static String PREF_KEY_LAST_REMINDER_ANONYMOUS_ACCOUNT = "account-last-time-anonymous-reminder";
    private static final String TAG = "Account";
    // 31 days
    private static final long REMEMBER_ANONYMOUS_EACH = 31L * 24 * 60 * 60 * 1000;

    /**
     * Shows the conversion reminder at most once per 31-day window, and only when status reports
     * an active anonymous account. The timestamp is written only when the dialog is actually
     * shown, so a user without an anonymous account is rechecked, at the cost of one status
     * subscription, on every call.
     */
    public static void showPeriodicReminderOfAnonymousAccountIfNeeded(final FragmentActivity activity) {
        if (activity == null)
            return;
        // Uses the default SharedPreferences, the same store the callback below writes to.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With no stored value lastTime is 0, so the first call passes the interval check.
        long lastTime = prefs.getLong(PREF_KEY_LAST_REMINDER_ANONYMOUS_ACCOUNT, 0);
        long now = System.currentTimeMillis();
        // Returns while fewer than 31 days have passed. The interval is built starting from 31L so
        // the product, 2,678,400,000 ms, is computed as a long; as an int it would exceed
        // 2,147,483,647. Example: last shown 10 days ago, now minus 31 days lies 21 days before
        // lastTime, so it returns; last shown 40 days ago, it continues.
        if (now - REMEMBER_ANONYMOUS_EACH <= lastTime)
            return;

        // Logs elapsed seconds since the last reminder; on a first run that is the whole time
        // since the epoch because lastTime is 0.
        Log.i(TAG, "showPeriodicReminderOfAnonymousAccountIfNeeded: ago=" + (now - lastTime) / 1000 + " seconds");
        // The reminder decision waits for status, so nothing appears until the observer is called.
        SyncDefault.from(activity).status().subscribe(CreateRegularAccountDialog.class.getSimpleName(), new RxInlineValueObserver<SyncDefault.SyncStatus>() {
            @Override
            public void onStable(RxSubscription subscription, SyncDefault.SyncStatus state) {
                // Unsubscribing on the first value makes the check one-shot, so later status
                // changes cannot open a second reminder.
                subscription.unsubscribe();
                // No active anonymous account: the timestamp stays untouched and nothing is shown.
                if (!state.activeAnonymous)
                    return;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                long now = System.currentTimeMillis();
                // commit stores the time synchronously before the dialog appears, so an immediate
                // second call stops at the interval check.
                prefs.edit().putLong(PREF_KEY_LAST_REMINDER_ANONYMOUS_ACCOUNT, now).commit();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.create_account);
                builder.setMessage(R.string.account_reminder_convert_anonymous_account_to_regular_account);
                // "Change" leads to the sign-up dialog; "Keep" only closes, and the timestamp is
                // already updated, so the next reminder waits another 31 days.
                builder.setPositiveButton(R.string.account_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCreateRegularAccountDialog(activity);
                    }
                });
                builder.setNegativeButton(R.string.account_keep, null);
                builder.show();
            }
        });
    }

    /**
     * Opens the sign-up dialog; at submit time CreateRegularAccountDialog chooses between
     * converting an anonymous account and creating a new one.
     */
    public static void showCreateRegularAccountDialog(FragmentActivity activity) {
        if (activity == null)
            return;
        // Display goes through the shared helper for all three DialogFragments here.
        FragmentActivityWithNavigation.showDialog(activity, new CreateRegularAccountDialog());

    }

    public static void showLoginDialog(FragmentActivity activity) {
        if (activity == null)
            return;
        FragmentActivityWithNavigation.showDialog(activity, new LoginDialog());
    }

    /**
     * The mode number selects what ChangeDialog edits: 1 username, 2 password, 3 mail. The current
     * name is passed as the prefill value, or an empty string when no status is given.
     */
    public static void showUsernameChangeDialog(FragmentActivity activity, SyncDefault.SyncStatus syncStatus) {
        if (activity == null)
            return;
        ChangeDialog dialog = new ChangeDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 1);
        bundle.putString("value", syncStatus != null ? syncStatus.userName() : "");
        dialog.setArguments(bundle);
        FragmentActivityWithNavigation.showDialog(activity, dialog);
    }

    /**
     * Mode 2 passes no "value", so ChangeDialog.onCreate falls back to an empty field for the new
     * password.
     */
    public static void showPasswordChangeDialog(FragmentActivity activity) {
        if (activity == null)
            return;
        ChangeDialog dialog = new ChangeDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 2);
        dialog.setArguments(bundle);
        FragmentActivityWithNavigation.showDialog(activity, dialog);
    }

    /**
     * Mode 3 prefills the current mail, or an empty string without a status.
     */
    public static void showMailChangeDialog(FragmentActivity activity, SyncDefault.SyncStatus syncStatus) {
        if (activity == null)
            return;
        ChangeDialog dialog = new ChangeDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", 3);
        bundle.putString("value", syncStatus != null ? syncStatus.mail() : "");
        dialog.setArguments(bundle);
        FragmentActivityWithNavigation.showDialog(activity, dialog);
    }

    /**
     * Asks before creating an anonymous account; only OK calls createAnonymousAccount, and cancel
     * has no listener.
     */
    public static void showCreateAnonymousAccountDialog(FragmentActivity activity) {
        if (activity == null)
            return;
        // SyncDefault is resolved while the activity is known and captured by the OK listener.
        final SyncDefault sd = SyncDefault.from(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.create_anonymous_account);
        builder.setMessage(R.string.account_create_anonymous_are_you_sure);
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sd.createAnonymousAccount();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();

    }

    /**
     * Offers the three ways to get an account: the positive button opens sign-up, the negative
     * opens the anonymous confirmation, and the neutral opens login.
     */
    public static void showAccountChooseDialog(FragmentActivity activity) {
        if (activity == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.account_required);
        builder.setMessage(R.string.account_required_explanation);
        builder.setPositiveButton(R.string.account_regular, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCreateRegularAccountDialog(activity);
            }
        });
        builder.setNegativeButton(R.string.account_anonymous, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showCreateAnonymousAccountDialog(activity);
            }
        });
        builder.setNeutralButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginDialog(activity);
            }
        });
        builder.show();
    }

    /**
     * One confirm-then-logout flow serves both cases; anonymous only switches the title and
     * message, and OK calls logout either way.
     */
    public static void showLogoutDialog(FragmentActivity activity, boolean anonymous) {
        if (activity == null)
            return;
        final SyncDefault sd = SyncDefault.from(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(anonymous ? R.string.clear_if_using_anonymous_account : R.string.logout);
        builder.setMessage(anonymous ? R.string.clear_if_using_anonymous_account_sure : R.string.account_logout_are_you_sure);
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sd.logout();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }


    /**
     * updatePreferences dereferences the keys it looks up from this resource without null checks,
     * so the resource must define each of them.
     */
    public static void addPreferences(PreferenceFragmentCompat pc) {
        pc.addPreferencesFromResource(R.xml.account_preferences);
    }

    /**
     * The version entry lives in its own resource, which is why updatePreferences null-checks
     * "version" and no other key.
     */
    public static void addPreferencesVersion(PreferenceFragmentCompat pc) {
        pc.addPreferencesFromResource(R.xml.account_preferences_version);
    }

    /**
     * Hides the account entries, then subscribes to sync status and, whenever the observer is
     * called, shows the entries for one of three states and wires their clicks to the show
     * methods. Returns null when the fragment has no activity; otherwise returns the subscription,
     * which, unlike the reminder's, is not ended inside the observer and stays live until the
     * caller unsubscribes it.
     */
    public static RxSubscription updatePreferences(final PreferenceFragmentCompat pc, Callback<String> callback) {
        final FragmentActivity cxt = pc.getActivity();
        if (cxt == null)
            return null;
        Preference versionPreference = pc.findPreference("version");
        // Disabled so tapping does nothing; the entry only displays the version summary set below.
        if (versionPreference != null)
            versionPreference.setEnabled(false);
        // Hidden up front so no stale entry from an earlier state shows before the first status
        // arrives.
        pc.findPreference("explanation_if_using_anonymous_account").setVisible(false);
        pc.findPreference("change_username_if_using_anonymous_account").setVisible(false);
        pc.findPreference("clear_if_using_anonymous_account").setVisible(false);
        pc.findPreference("username_change").setVisible(false);
        pc.findPreference("password_change").setVisible(false);
        pc.findPreference("mail_change").setVisible(false);
        pc.findPreference("logout").setVisible(false);
        pc.findPreference("create_account").setVisible(false);
        pc.findPreference("login").setVisible(false);


        return SyncDefault.from(pc.getActivity()).status().subscribe(CreateRegularAccountDialog.class.getSimpleName(), new RxInlineValueObserver<SyncDefault.SyncStatus>() {
            @Override
            public void onStable(RxSubscription subscription, final SyncDefault.SyncStatus syncStatus) {
                // Both strings start empty, so if the package lookup or building the text throws,
                // the callback receives "" and the summary is cleared.
                String versionText = "";
                String versionTextOneLine = "";
                try {
                    // Version name and code come from the app's own package; the installation id
                    // and the user id and name are appended.
                    PackageInfo pinfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
                    // Multi-line form for the preference summary; versionTextOneLine holds the same
                    // fields on one line for the callback.
                    versionText = pinfo.versionName + "; " + pinfo.versionCode + ";\n" + " i:" + Installation.id(cxt) +";\n u:" + syncStatus.userId() + "/" + syncStatus.userName();
                    versionTextOneLine = pinfo.versionName + "; " + pinfo.versionCode + "; i:" + Installation.id(cxt) + "; u:" + syncStatus.userId() + "/" + syncStatus.userName();
                } catch (Exception e) {
                }

                // The callback gets the one-line text on every status, before visibility is
                // updated.
                if (callback != null)
                    callback.got(versionTextOneLine);

                Preference versionPreference = pc.findPreference("version");
                if (versionPreference != null)
                    versionPreference.setSummary(versionText);

                // The anonymous state is tested first, so if a status reports both anonymous and
                // regular use, the anonymous layout wins and the method returns early.
                if (syncStatus.usingAnonymousAccount()) {
                    // In the anonymous state only the explanation, convert and clear entries stay
                    // visible.
                    pc.findPreference("create_account").setVisible(false);
                    pc.findPreference("login").setVisible(false);
                    pc.findPreference("create_anonymous_account").setVisible(false);
                    pc.findPreference("username_change").setVisible(false);
                    pc.findPreference("password_change").setVisible(false);
                    pc.findPreference("mail_change").setVisible(false);
                    pc.findPreference("logout").setVisible(false);
                    pc.findPreference("explanation_if_using_anonymous_account").setVisible(true);
                    pc.findPreference("change_username_if_using_anonymous_account").setVisible(true);
                    pc.findPreference("clear_if_using_anonymous_account").setVisible(true);

                    // Converting an anonymous account reuses the sign-up dialog, which detects the
                    // anonymous account itself.
                    pc.findPreference("change_username_if_using_anonymous_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showCreateRegularAccountDialog(cxt);
                            // Returning true marks the click as handled by this listener.
                            return true;
                        }
                    });

                    pc.findPreference("clear_if_using_anonymous_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Passing true selects the anonymous wording for the logout
                            // confirmation.
                            showLogoutDialog(cxt, true);
                            return true;
                        }
                    });
                    // Skips the signed-in and signed-out branches below.
                    return;
                }
                // Reached only when not anonymous; undoes an anonymous layout a previous status
                // may have shown.
                pc.findPreference("explanation_if_using_anonymous_account").setVisible(false);
                pc.findPreference("change_username_if_using_anonymous_account").setVisible(false);
                pc.findPreference("clear_if_using_anonymous_account").setVisible(false);


                // Signed in: show the edit and logout entries with the current name and mail as
                // summaries.
                if (syncStatus.usingAccount()) {
                    pc.findPreference("create_account").setVisible(false);
                    pc.findPreference("login").setVisible(false);
                    pc.findPreference("create_anonymous_account").setVisible(false);
                    pc.findPreference("username_change").setVisible(true);
                    pc.findPreference("password_change").setVisible(true);
                    pc.findPreference("mail_change").setVisible(true);
                    pc.findPreference("logout").setVisible(true);
                    pc.findPreference("username_change").setSummary(syncStatus.userName());
                    // An empty mail shows the "not set" text instead of a blank summary.
                    pc.findPreference("mail_change").setSummary(syncStatus.mail().length() == 0 ? cxt.getString(R.string.not_set) : syncStatus.mail());
                    // These listeners capture this syncStatus; a later status replaces them with
                    // ones bound to the newer values, so the change dialogs prefill the latest
                    // name and mail.
                    pc.findPreference("username_change").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showUsernameChangeDialog(cxt, syncStatus);
                            return true;
                        }
                    });

                    pc.findPreference("password_change").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showPasswordChangeDialog(cxt);
                            return true;
                        }
                    });

                    pc.findPreference("mail_change").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showMailChangeDialog(cxt, syncStatus);
                            return true;
                        }
                    });

                    pc.findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // false selects the regular logout wording.
                            showLogoutDialog(cxt, false);
                            return true;
                        }
                    });

                } else {
                    // No account: offer sign-up, login and anonymous creation instead of the edit
                    // entries.
                    pc.findPreference("username_change").setVisible(false);
                    pc.findPreference("password_change").setVisible(false);
                    pc.findPreference("mail_change").setVisible(false);
                    pc.findPreference("logout").setVisible(false);
                    pc.findPreference("create_account").setVisible(true);
                    pc.findPreference("login").setVisible(true);
                    pc.findPreference("create_anonymous_account").setVisible(true);

                    pc.findPreference("create_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showCreateRegularAccountDialog(cxt);
                            return true;
                        }
                    });
                    pc.findPreference("login").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showLoginDialog(cxt);
                            return true;
                        }
                    });

                    pc.findPreference("create_anonymous_account").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showCreateAnonymousAccountDialog(cxt);
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Edits one account property chosen by the "mode" argument; the layout's field for that mode
     * is revealed, the current password is required in every mode, and OK stays disabled until
     * validateAll passes. Submitting calls changeUser with only the chosen property set, and the
     * dialog closes only when the result confirms that change.
     */
    public static class ChangeDialog extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {
        /**
         * Progress view shown while changeUser runs.
         */
        View busy;
        /**
         * Input for the chosen property; in mode 2 it holds the new password.
         */
        EditText field;
        /**
         * Repeat of the new password; non-null only in mode 2, which is how validateAll knows to
         * compare the two.
         */
        EditText field2;
        /**
         * Current password, sent with every change request.
         */
        EditText password;
        private RxSubscription subscription;
        /**
         * Set from each status while resumed and cleared when the stream completes; onClick does
         * nothing while it is null.
         */
        private SyncDefault syncService;
        /**
         * 0 means no mode was given, and onCreateDialog then returns no dialog.
         */
        int mode = 0;
        String value;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments come from the show methods; a missing "mode" reads as 0.
            mode = getArguments().getInt("mode", 0);
            value = getArguments().getString("value");
            // Mode 2 carries no value, so this keeps field.setText below from receiving null.
            if (value == null) value = "";
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without a mode there is no field to edit.
            if (mode == 0)
                return null;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View view = inflater.inflate(R.layout.account_change, null, false);
            // The current-password field is present in every mode; the other fields start hidden
            // in the layout wrappers revealed below.
            password = view.findViewById(R.id.account_password);
            busy = view.findViewById(R.id.busy);

            // The nested conditionals map mode to the field, its wrapper and the title; the show
            // methods only set modes 1 to 3. Example: mode 3 picks account_mail, reveals
            // account_mail_wrap and uses change_mail as the title.
            field = view.findViewById(mode == 1 ? R.id.account_username : mode == 2 ? R.id.account_new_password : mode == 3 ? R.id.account_mail : 0);
            view.findViewById(mode == 1 ? R.id.account_username_wrap : mode == 2 ? R.id.account_new_password_wrap : mode == 3 ? R.id.account_mail_wrap : 0).setVisibility(View.VISIBLE);

            // Only the password change asks for the new value twice.
            field2 = mode == 2 ? view.findViewById(R.id.account_new_password2) : null;
            if (field2 != null)
                view.findViewById(mode == 2 ? R.id.account_new_password2_wrap : 0).setVisibility(View.VISIBLE);

            // Prefill happens before the text listeners are attached below, so it triggers no
            // validation; selectAll lets the first keystroke replace the old value.
            field.setText(value);
            field.selectAll();
            builder.setTitle(mode == 1 ? R.string.change_username : mode == 2 ? R.string.change_password : mode == 3 ? R.string.change_mail : 0);
            builder.setView(view);
            // A null listener here, replaced in onShow, keeps AlertDialog from dismissing on OK;
            // the button's own click listener then calls onClick directly, so the dialog stays
            // open during the request and after a failure.
            builder.setPositiveButton(getString(android.R.string.ok), null);
            builder.setNegativeButton(android.R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            // All watched fields share this watcher, so an edit in any of them re-runs the full
            // validation.
            password.addTextChangedListener(this);
            field.addTextChangedListener(this);
            if (field2 != null)
                field2.addTextChangedListener(this);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Starts disabled; the first edit runs validateAll, which enables it once
                    // every check passes.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChangeDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            });
            // Runs before the dialog is shown, when the positive button may not exist yet; this
            // call marks empty fields with errors, and the null check in validateAll covers the
            // missing button.
            validateAll(dialog);
            // Keeps the keyboard open so the prefilled field can be typed into at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialog;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Runs every check on each call so each failing field gets its error, then sets OK to the
         * combined result. On the same field a later check overwrites an earlier message: in mode
         * 1 an empty name shows "required", while "john doe" shows the no-spaces message.
         */
        void validateAll(AlertDialog dialog) {
            boolean valid = true;
            if (field.getText().toString().isEmpty()) {
                field.setError(field.getContext().getString(R.string.required_field));
                valid = false;
            }
            if (mode == 1 && field.getText().toString().contains(" ")) {
                field.setError(field.getContext().getString(R.string.account_username_no_spaces_allowed));
                valid = false;
            }
            // The current password is required in every mode.
            if (password.getText().toString().isEmpty()) {
                password.setError(password.getContext().getString(R.string.required_field));
                valid = false;
            }
            // Example: a new password "abc1" with the repeat "abc2" fails here and disables OK.
            if (field2 != null && !field.getText().toString().equals(field2.getText().toString())) {
                field2.setError(field2.getContext().getString(R.string.account_passwords_differ));
                valid = false;
            }
            // Null while the dialog is not yet shown, in which case only the field errors are set.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(valid);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Called after each edit in any watched field.
            validateAll((AlertDialog) getDialog());
        }

        /**
         * Sends the change and keeps the dialog open until the result confirms it.
         */
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            final Context cxt = getActivity();
            // Until the first stable status arrives, or after the status stream has completed,
            // syncService is null and the press does nothing.
            if (cxt == null || syncService == null)
                return;
            // Busy is shown before the request and hidden again in the callback.
            busy.setVisibility(View.VISIBLE);
            final String text = field.getText().toString();
            syncService.changeUser(
                    mode == 1 ? text : null,
                    mode == 2 ? text : null,
                    mode == 3 ? text : null,
                    password.getText().toString(),
                    new Callback<PushBackend.ChangeUserResult>() {
                        @Override
                        public void got(PushBackend.ChangeUserResult result) {
                            busy.setVisibility(View.GONE);
                            // Success is judged per mode: the returned name or mail must equal
                            // what was sent, and a password change needs result.password to be 0.
                            if (mode == 1 && text.equals(result.userName)) {
                                dismiss();
                            } else if (mode == 2 && result.password == 0) {
                                dismiss();
                            } else if (mode == 3 && text.equals(result.mail)) {
                                dismiss();
                            } else {
                                // Any other outcome marks the edited field as failed and focuses
                                // it so the user can retry without reopening the dialog.
                                field.setError(cxt.getString(R.string.account_change_failed));
                                field.requestFocus();
                            }
                        }
                    });
        }

        @Override
        public void onResume() {
            // Subscribes while the dialog is visible; a leftover subscription is dropped first so
            // only one observer is live.
            super.onResume();
            if (subscription != null)
                subscription.unsubscribe();
            subscription = SyncDefault.from(getActivity()).status().subscribe(CreateRegularAccountDialog.class.getSimpleName(), new RxInlineValueObserver<SyncDefault.SyncStatus>() {
                @Override
                public void onStable(RxSubscription subscription, SyncDefault.SyncStatus status) {
                    // Caches the service so onClick can reach it without another lookup.
                    syncService = status.service;
                }

                @Override
                public void onComplete(RxSubscription subscription) {
                    // A completed stream leaves nothing to send to, so onClick becomes a no-op.
                    syncService = null;
                }
            });
        }

        @Override
        public void onPause() {
            // Drops the subscription while paused; syncService keeps its last value until the next
            // resume or completion replaces it.
            super.onPause();
            if (subscription != null)
                subscription.unsubscribe();
            subscription = null;
        }

    }


    /**
     * Signs in with name and password and offers a password reset for the entered name; onShow
     * rewires both buttons so neither closes the dialog by itself. A warning view is shown while
     * status reports an active anonymous account.
     */
    public static class LoginDialog extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {
        EditText user_name;
        EditText password;
        /**
         * Its visibility follows status.activeAnonymous while the dialog is resumed.
         */
        TextView warning;
        View busy;
        private RxSubscription subscription;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View view = inflater.inflate(R.layout.account_login, null, false);
            user_name = view.findViewById(R.id.account_username);
            password = view.findViewById(R.id.account_password);
            warning = view.findViewById(R.id.throw_away_anonymous_account_warning);
            busy = view.findViewById(R.id.busy);

            builder.setTitle(R.string.login);
            builder.setView(view);
            builder.setPositiveButton(getString(android.R.string.ok), null);
            // The neutral button gets no listener here; onShow routes it to forgotPassword instead
            // of letting it dismiss.
            builder.setNeutralButton(R.string.account_password_forgotten, null);
            final AlertDialog dialog = builder.create();
            user_name.addTextChangedListener(this);
            password.addTextChangedListener(this);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This wrapper is the only caller of onClick, and it passes the
                            // AlertDialog that onClick casts back.
                            LoginDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            forgotPassword(dialog);
                        }
                    });
                }
            });
            // Marks empty fields at creation; the button may not exist yet, which validateAll
            // tolerates.
            validateAll(dialog);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialog;
        }

        /**
         * OK is enabled only when both name and password are non-empty.
         */
        void validateAll(AlertDialog dialog) {
            boolean valid = true;
            if (user_name.getText().toString().isEmpty()) {
                user_name.setError(user_name.getContext().getString(R.string.required_field));
                valid = false;
            }
            if (password.getText().toString().isEmpty()) {
                password.setError(password.getContext().getString(R.string.required_field));
                valid = false;
            }
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(valid);
            }
        }

        /**
         * Requests a reset for the typed name. An empty name shows an explanation toast and sends
         * nothing. While the request runs the neutral button is disabled to block repeats; a null
         * result or non-zero code re-enables it with a try-later error on the password field, and
         * success shows a toast and closes the dialog.
         */
        public void forgotPassword(AlertDialog dialog) {
            Log.i(TAG, "forgotPassword()");
            final Context cxt = getActivity();
            if (cxt == null)
                return;
            if (user_name.getText().toString().length() == 0) {
                Toast.makeText(getActivity(), R.string.account_password_forgotten_explanation, Toast.LENGTH_LONG).show();
                return;
            }
            busy.setVisibility(View.VISIBLE);
            // The neutral button is looked up on the dialog passed in from onShow.
            Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null) {
                button.setEnabled(false);
            }
            SyncDefault.from(cxt).forgotPassword(user_name.getText().toString(), new Callback<PushBackend.ForgotPasswordResult>() {
                @Override
                public void got(PushBackend.ForgotPasswordResult result) {
                    if (result == null || result.code != 0) {
                        password.setError(cxt.getString(R.string.error_try_again_later));
                        busy.setVisibility(View.GONE);
                        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        if (button != null) {
                            button.setEnabled(true);
                        }
                        return;
                    }
                    // Success closes the whole login dialog, since the reset arrives outside it.
                    Toast.makeText(cxt, R.string.account_password_reset_sent, Toast.LENGTH_LONG).show();
                    LoginDialog.this.dismiss();
                }
            });
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            validateAll((AlertDialog) getDialog());
        }

        /**
         * Disables OK during the sign-in request. A non-zero result code shows the wrong-login
         * error and re-enables OK; code 0 dismisses the dialog.
         */
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            if (getActivity() == null)
                return;
            // Captured for the callback, which may run after the fragment is detached.
            final Context cxt = getActivity();
            busy.setVisibility(View.VISIBLE);
            Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(false);
            }
            SyncDefault.from(getActivity()).loginWithPassword(user_name.getText().toString(), password.getText().toString(), new Callback<PushBackend.LoginResult>() {
                @Override
                public void got(PushBackend.LoginResult result) {
                    if (result.code != 0) {
                        password.setError(cxt.getString(R.string.account_wrong_login));
                        busy.setVisibility(View.GONE);
                        Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        if (button != null) {
                            button.setEnabled(true);
                        }
                        return;
                    }
                    dialog.dismiss();
                }
            });
        }

        @Override
        public void onResume() {
            // Resubscribes on each resume to keep the warning current, with at most one live
            // observer.
            super.onResume();
            if (subscription != null)
                subscription.unsubscribe();
            subscription = SyncDefault.from(getActivity()).status().subscribe(CreateRegularAccountDialog.class.getSimpleName(), new RxInlineValueObserver<SyncDefault.SyncStatus>() {
                @Override
                public void onStable(RxSubscription subscription, SyncDefault.SyncStatus status) {
                    warning.setVisibility(status.activeAnonymous ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        public void onPause() {
            // Stops warning updates while paused.
            super.onPause();
            if (subscription != null)
                subscription.unsubscribe();
            subscription = null;
        }

    }

    /**
     * Signs up with name, password, optional mail and a repeated password. On submit the cached
     * status decides between converting the current anonymous account and creating a new user;
     * each outcome is mapped to errors on the fields concerned, and the dialog closes only on full
     * success.
     */
    public static class CreateRegularAccountDialog extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {
        EditText user_name;
        EditText email_address;
        EditText password;
        EditText password2;
        View busy;
        private RxSubscription subscription;
        /**
         * Set together with syncStatus from each status and cleared together when the stream
         * completes.
         */
        private SyncDefault syncService;
        /**
         * onClick waits for this; it also tells whether to convert or create.
         */
        private SyncDefault.SyncStatus syncStatus;

        public boolean isValidEmail(CharSequence target) {
            return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View view = inflater.inflate(R.layout.account_create, null, false);
            busy = view.findViewById(R.id.busy);
            email_address = view.findViewById(R.id.account_mail);
            user_name = view.findViewById(R.id.account_username);
            password = view.findViewById(R.id.account_password);
            // The repeat field is compared with password in validateAll.
            password2 = view.findViewById(R.id.user_password_verify);
            builder.setTitle(R.string.create_account);
            builder.setView(view);
            builder.setPositiveButton(getString(android.R.string.ok), null);
            builder.setNegativeButton(android.R.string.cancel, null);
            final AlertDialog dialog = builder.create();
            user_name.addTextChangedListener(this);
            email_address.addTextChangedListener(this);
            password.addTextChangedListener(this);
            password2.addTextChangedListener(this);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Same pattern as the other dialogs: OK starts disabled and its click is
                    // routed to onClick so a failed request leaves the dialog open.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CreateRegularAccountDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            });
            validateAll(dialog);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            return dialog;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Mail is optional: an empty field passes, and only non-empty text must be a valid
         * address. Otherwise passwords must match, password and name are required, and the name
         * may not contain a space.
         */
        void validateAll(AlertDialog dialog) {
            boolean valid = true;
            if (!password.getText().toString().equals(password2.getText().toString())) {
                password2.setError(password.getContext().getString(R.string.account_passwords_differ));
                valid = false;
            }
            if (password.getText().toString().isEmpty()) {
                password.setError(password.getContext().getString(R.string.required_field));
                valid = false;
            }
            if (user_name.getText().toString().isEmpty()) {
                user_name.setError(user_name.getContext().getString(R.string.required_field));
                valid = false;
            }
            // Empty text contains no space, so a "required" error on the name is overwritten only
            // when text exists.
            if (user_name.getText().toString().contains(" ")) {
                user_name.setError(user_name.getContext().getString(R.string.account_username_no_spaces_allowed));
                valid = false;
            }
            if (!email_address.getText().toString().isEmpty() && !isValidEmail(email_address.getText().toString())) {
                email_address.setError("Incorrect e-mailadres");
                valid = false;
            }
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(valid);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            validateAll((AlertDialog) getDialog());
        }

        /**
         * Needs the first status; before it arrives the press does nothing.
         */
        @Override
        public void onClick(final DialogInterface dialog, int which) {
            final Context cxt = getActivity();
            if (cxt == null || syncStatus == null)
                return;
            busy.setVisibility(View.VISIBLE);
            final String newUserName = user_name.getText().toString();
            final String newPassword = password.getText().toString();
            final String newMail = email_address.getText().toString();

            // An active anonymous account is converted to a named one; otherwise a new user is
            // created.
            if (syncStatus.usingAnonymousAccount()) {
                syncService.convertAnonymousAccount(newUserName, newPassword, newMail, new Callback<PushBackend.ChangeUserResult>() {
                    @Override
                    public void got(PushBackend.ChangeUserResult result) {
                        busy.setVisibility(View.GONE);
                        if (result == null) {
                            // something went wrong
                            user_name.setError(cxt.getString(R.string.error_try_again_later));
                        } else if (newUserName.equals(result.userName) && result.password == 0 && newMail.equals(result.mail)) {
                            // Success requires the server to echo the new name and mail and to
                            // report password code 0.
                            dialog.dismiss();
                        } else {
                            // Each mismatch gets its own error; focus is requested in the order
                            // mail, password, name, so when several fail the name field ends up
                            // focused. Example: a taken name and a taken mail both get errors and
                            // the cursor lands on the name.
                            if (!newMail.equals(result.mail)) {
                                email_address.setError(cxt.getString(R.string.account_mail_already_exists));
                                email_address.requestFocus();
                            }
                            if (result.password != 0) {
                                password.setError(cxt.getString(R.string.account_password_invalid));
                                password.requestFocus();
                            }
                            if (!newUserName.equals(result.userName)) {
                                user_name.setError(cxt.getString(R.string.account_username_already_exists));
                                user_name.requestFocus();
                            }
                        }
                    }
                });
            } else {
                // Result code 0 closes the dialog, and codes 3, 2 and 1 mark the mail, password
                // and name fields respectively; a null result shows a general creation error on
                // the name.
                syncService.createUser(user_name.getText().toString(), password.getText().toString(), email_address.getText().toString(), new Callback<PushBackend.LoginResult>() {
                    @Override
                    public void got(PushBackend.LoginResult result) {
                        busy.setVisibility(View.GONE);
                        if (result == null) {
                            user_name.setError(cxt.getString(R.string.account_create_error));
                            user_name.requestFocus();
                        } else if (result.code == 0) {
                            dialog.dismiss();
                        } else {
                            // Checked in the order mail, password, name, so the last matching
                            // field keeps the focus.
                            if (result.code == 3) {
                                email_address.setError(cxt.getString(R.string.account_mail_already_exists));
                                email_address.requestFocus();
                            }
                            if (result.code == 2) {
                                password.setError(cxt.getString(R.string.account_password_invalid));
                                password.requestFocus();
                            }
                            if (result.code == 1) {
                                user_name.setError(cxt.getString(R.string.account_username_already_exists));
                                user_name.requestFocus();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onResume() {
            // Same resume and pause pattern as the other dialogs, but the whole status is cached
            // as well because onClick needs usingAnonymousAccount.
            super.onResume();
            if (subscription != null)
                subscription.unsubscribe();
            subscription = SyncDefault.from(getActivity()).status().subscribe(CreateRegularAccountDialog.class.getSimpleName(), new RxInlineValueObserver<SyncDefault.SyncStatus>() {
                @Override
                public void onStable(RxSubscription subscription, SyncDefault.SyncStatus status) {
                    syncService = status.service;
                    syncStatus = status;
                }

                @Override
                public void onComplete(RxSubscription subscription) {
                    syncService = null;
                    syncStatus = null;
                }
            });
        }

        @Override
        public void onPause() {
            // After pause, syncStatus and syncService keep their last values until completion or
            // the next resume.
            super.onPause();
            if (subscription != null)
                subscription.unsubscribe();
            subscription = null;
        }
    }
}
