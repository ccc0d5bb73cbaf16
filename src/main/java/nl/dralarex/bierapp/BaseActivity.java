/*
 * Activity base class that keeps a bound sync service and turns its status stream into at most one
 * indefinite snackbar at a time. onStart binds the service, and the connection subscribes to
 * status updates. Each update is stored in syncStatus and picks a snackbar by priority: login
 * error, then no connection, then a kept account-required notice, else none. onStop unbinds and
 * drops the subscription and status. requireAccount checks actions against that stored status, and
 * while resumed the activity listens on the event bus to open beer details for ShowBeer events no
 * other subscriber took.
 */
package nl.dralarex.bierapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.zenmelin.app.AutoUpdate;
import com.zenmelin.common.ChangeLogSimple;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.fragment.WizardFragment;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.sync.Account;
import com.zenmelin.sync.Sync;
import com.zenmelin.sync.SyncDefault;
import com.zenmelin.sync.SyncService;

import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends ZenmeLinLocationBaseActivity {
    private static final String TAG = "BaseActivity";
    @NonNull
    public static final String VERSION = "0.23";
    private static final String UPDATE_URL = "https://updates.example/apk/app-master.apk";
    private SyncDefault syncService;
    /**
     * Latest status from the sync service. It is null before the first update and after
     * disconnection, which requireAccount treats as unknown.
     */
    private SyncDefault.SyncStatus syncStatus;
    /**
     * Which snackbar is on screen: 0 none, 1 login error, 2 no connection, 3 account required.
     * Checking it before building a bar keeps repeated status updates from replacing an identical
     * one.
     */
    int snackContent = 0;
    /**
     * The one snackbar currently shown. Every code path that builds a new bar dismisses this one
     * first.
     */
    private Snackbar snackActive;

    /**
     * Returns true when a regular or anonymous account is active. Otherwise it shows the
     * account-required bar, whose action opens the account chooser, and returns false so the
     * caller skips its action. A second call while that bar is up does not rebuild it.
     */
    public boolean requireAccount() {
        // Until the first status arrives the account is unknown, and the action is not taken.
        if (syncStatus == null)
            return false;
        if (syncStatus.activeRegularAccount || syncStatus.activeAnonymous)
            return true;
        else {
            if (snackContent != 3) {
                snackContent = 3;
                if (snackActive != null) snackActive.dismiss();
                snackActive = Snackbar.make(findViewById(R.id.coordinator), R.string.account_required, Snackbar.LENGTH_INDEFINITE);
                snackActive.setAction(R.string.account_required_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Account.showAccountChooseDialog(BaseActivity.this);
                    }
                });
                snackActive.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // Replacing a bar dismisses the old one, and its callback can fire after
                        // snackActive already points to the new bar. The identity check keeps that
                        // late callback from clearing the new bar's state.
                        if (snackActive == snackbar) {
                            snackActive = null;
                            snackContent = 0;
                        }
                    }
                });
                snackActive.show();
            }
            return false;
        }
    }

    @Override
    public Intent getBaseIntent() {
        return new Intent(this, Main.class);
    }

    /**
     * Holds the status subscription across reconnects. A new connection drops any earlier
     * subscription before subscribing again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        RxSubscription subscription;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SyncService.SyncServiceBinder binder = (SyncService.SyncServiceBinder) service;
            syncService = binder.getService();
            if (subscription != null)
                subscription.unsubscribe();
            // Each stable status replaces syncStatus and then selects the snackbar. The branches
            // are tested in order, so a login problem wins over a missing connection.
            subscription = syncService.status().subscribe(TAG, new RxInlineValueObserver<SyncDefault.SyncStatus>() {
                @Override
                public void onStable(RxSubscription subscription, SyncDefault.SyncStatus status) {
                    syncStatus = status;
                    Log.i(TAG, "connection: " + syncStatus.hasConnection);
                    // Login error applies when the account is not anonymous and loggedIn is above
                    // zero. Its retry action opens the login dialog.
                    if (!syncStatus.activeAnonymous && syncStatus.loggedIn > 0) {
                        if (snackContent != 1) {
                            snackContent = 1;
                            if (snackActive != null) snackActive.dismiss();
                            snackActive = Snackbar.make(findViewById(R.id.coordinator), R.string.account_login_error, Snackbar.LENGTH_INDEFINITE);
                            snackActive.setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Account.showLoginDialog(BaseActivity.this);
                                }
                            });
                            snackActive.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    if (snackActive == snackbar) {
                                        snackActive = null;
                                        snackContent = 0;
                                    }
                                }
                            });
                            snackActive.show();
                        }
                    } else if (!syncStatus.hasConnection) {
                        // Reached only without a login error. The no-connection bar has no action
                        // and stays until another status replaces it.
                        if (snackContent != 2) {
                            snackContent = 2;
                            if (snackActive != null) snackActive.dismiss();
                            snackActive = Snackbar.make(findViewById(R.id.coordinator), R.string.no_connection, Snackbar.LENGTH_INDEFINITE);
                            snackActive.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    if (snackActive == snackbar) {
                                        snackActive = null;
                                        snackContent = 0;
                                    }
                                }
                            });
                            snackActive.show();
                        }
                    } else if (!syncStatus.activeRegularAccount && snackContent == 3) {
                        // keep the "account required" snackbar visible
                    } else {
                        // Otherwise any bar is removed and the state reset to 0. For example, the
                        // account-required bar goes once a regular account is active.
                        if (snackActive != null) snackActive.dismiss();
                        snackActive = null;
                        snackContent = 0;
                    }
                }
            });

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the status makes requireAccount return false until a new connection reports
            // again.
            syncService = null;
            syncStatus = null;
            if (subscription != null)
                subscription.unsubscribe();
            subscription = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed. syncService is filled later by the
        // connection callback, so it can still be null right after onStart.
        bindService(new Intent(this, SyncService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(mConnection);
        // Unbinding reports no disconnection, so the status subscription is dropped here as for a
        // lost service; the bind in onStart subscribes again.
        mConnection.onServiceDisconnected(null);
    }

    @Override
    public void addingFragmentInNavigation(Fragment fragment) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wizard is shown only on a fresh start, not when the activity is recreated from saved
        // state, and only when newInstanceIfNeeded returns one.
        if (savedInstanceState == null) {
            WizardFragment wizardFragment = WizardFragment.newInstanceIfNeeded(this, R.xml.wizard);
            if (wizardFragment != null) {
                wizardFragment.show(getSupportFragmentManager(), "wizard");
            }
        }
        ChangeLogSimple mChangeLog = new ChangeLogSimple(this, R.raw.changelog, VERSION);
        // The changelog dialog is shown only when firstRun holds but firstRunEver does not.
        if (!mChangeLog.firstRunEver() && mChangeLog.firstRun())
            mChangeLog.getLogDialog(0).show();

        Account.showPeriodicReminderOfAnonymousAccountIfNeeded(this);

        // Registers the sync type versions this app handles. Every type here uses version "0" with
        // no conversion, the beer type taking its values from BeerData.
        Sync.from(this)
                .addTypeVersion("venue", Sync.noConversion("0"))
                .addTypeVersion("venue-stock", Sync.noConversion("0"))
                .addTypeVersion("mybeer", Sync.noConversion("0"))
                .addTypeVersion("general-rating", Sync.noConversion("0"))
                .addTypeVersion("rating", Sync.noConversion("0"))
                .addTypeVersion("note", Sync.noConversion("0"))
                .addTypeVersion("wishlist", Sync.noConversion("0"))
                .addTypeVersion("available-at", Sync.noConversion("0"))
                .addTypeVersion("set", Sync.noConversion("0"))
                .addTypeVersion("profile", Sync.noConversion("0"))
                .addTypeVersion(BeerData.SYNC_TYPE, Sync.noConversion(BeerData.SYNC_VERSION));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        setDrawerLogo(R.drawable.logo_text);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so onEvent only receives events while the
        // activity is resumed.
        MainUtil.getEventBus().register(this);
        // The update check runs only for internal installs, and only when the activity's intent
        // carries ACTION_MAIN.
        if (com.zenmelin.app.MainApplication.isInternal(this)) {
            if (getIntent() != null && Intent.ACTION_MAIN.equals(getIntent().getAction()))
                AutoUpdate.checkNewVersion(BaseActivity.this, UPDATE_URL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainUtil.getEventBus().unregister(this);
    }

    @Override
    public boolean onSearchRequested() {
        MainUtil.showSearch(this, false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each handled item returns true to consume the selection, and unknown ids fall through to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.search:
                onSearchRequested();
                return true;
            case R.id.allBeers:
                MainUtil.showAllBeers(this, true);
                return true;
            case R.id.viewAsList:
                MainUtil.showVenueList(this, true);
                return true;
            case R.id.settings:
                MainUtil.showSettings(this, true);
                return true;
            case R.id.changeLog:
                new ChangeLogSimple(this, R.raw.changelog, VERSION).getFullLogDialog().show();
                return true;
            case R.id.personal:
                MainUtil.showPersonal(this, true);
                return true;
            case R.id.help:
                // Help always shows the wizard, unlike onCreate, which shows it only when
                // newInstanceIfNeeded returns one.
                WizardFragment.newInstance(R.xml.wizard).show(getSupportFragmentManager(), "wizard");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void beforeShowTitle(ShowTitle.TitleBuilder builder) {
        super.beforeShowTitle(builder);
        builder.setTitle(R.string.app_name);
    }

    /**
     * Event naming a beer to show, either by id or as a ready Beer. onEvent uses beer when it is
     * set, and the id otherwise.
     */
    public static class ShowBeer {
        int id;
        Beer beer;
        Bundle arguments;
        View source;

        public ShowBeer(int id, Bundle bundle, View source) {
            this.id = id;
            this.arguments = bundle;
            this.source = source;
        }

        public ShowBeer(Beer beer, Bundle bundle, View source) {
            this.beer = beer;
            this.arguments = bundle;
            this.source = source;
        }
    }

    /**
     * EventBus posts NoSubscriberEvent when an event found no subscriber. A ShowBeer that nobody
     * handled is opened here instead, only while isRunning holds, with the source view paired with
     * "viewpager".
     */
    @Subscribe
    public void onEvent(NoSubscriberEvent event) {
        if (event.originalEvent instanceof ShowBeer && isRunning()) {
            ShowBeer show = (ShowBeer) event.originalEvent;
            if (show.beer != null)
                MainUtil.showBeer(this, false, show.beer, show.arguments, Pair.create(show.source, "viewpager"));
            else
                MainUtil.showBeer(this, false, show.id, show.arguments, Pair.create(show.source, "viewpager"));
        }
    }
}
