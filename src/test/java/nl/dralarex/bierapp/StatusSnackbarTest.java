/*
 * Checks the sync status texts on Main's screen as the connection changes: first with no server,
 * then with a server and no account, then after a failed password login, and finally across a stop
 * and restart of the screen. Each step changes the state, waits with AppHost.run and then searches
 * the decor view with shows. The steps must run in this order because each one builds on the
 * client state that the step before it left.
 */
package nl.dralarex.bierapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.sync.SyncDefault;
import com.zenmelin.sync.SyncService;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The sync status as BaseActivity shows it: no connection, account required, login error. */
@RunWith(RobolectricTestRunner.class)
public class StatusSnackbarTest {
    /**
     * Searches depth-first for a visible TextView whose characters equal the text exactly. A view
     * that is not VISIBLE ends the search in its branch, so text under a hidden parent never
     * counts.
     */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void statusSnackbars() throws Exception {
        Application cxt = RuntimeEnvironment.getApplication();
        shadowOf(cxt).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // no location snackbar
        // The server is down. SyncService is bound in onStart, as AppHost does it.
        SyncService service = Robolectric.setupService(SyncService.class);
        // Robolectric answers a bind to this component with the binder of the service set up
        // above, so the binding made in Main's onStart reaches a real SyncService.
        shadowOf(cxt).setComponentNameAndServiceForBindService(new ComponentName(cxt, SyncService.class),
                service.onBind(new Intent(cxt, SyncService.class)));
        // The activity is only created, so onStart has not bound the service yet and no status can
        // have arrived for the check that follows.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(cxt, Main.class)).create();
        // A tap before the first status arrives is not taken.
        assertFalse(controller.get().requireAccount());
        // Start and resume bind the service, and the visible step attaches the window so its decor
        // view holds what the screen shows.
        Main main = controller.start().resume().visible().get();
        AppHost.run(1000);
        View screen = main.getWindow().getDecorView();
        assertTrue(shows(screen, cxt.getString(R.string.no_connection)));

        // The server comes up only after the first failed connection, so the test checks that the
        // client recovers, not only that it connects the first time.
        SyncServer server = AppHost.startServer();
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the client's retry delay
            AppHost.run(2000);
            assertFalse(shows(screen, cxt.getString(R.string.no_connection)));
            assertFalse(main.requireAccount());
            AppHost.run(500);
            assertTrue(shows(screen, cxt.getString(R.string.account_required)));

            // Logs in with an account and password that the server has no record of, which leads
            // to the login-error text.
            SyncDefault.from(cxt).loginWithPassword("nobody", "secret1", null);
            AppHost.run(2000);
            assertTrue(shows(screen, cxt.getString(R.string.account_login_error)));

            // a stopped screen no longer follows the status; started again, it does
            shadowOf(cxt).setUnbindServiceCallsOnServiceDisconnected(false); // as Android unbinds
            // Pause and stop unbind the service, and with the disconnect callback switched off the
            // screen is not told about the change. The anonymous account made next would clear the
            // error only if the screen still followed the status, and the next check shows that it
            // does not.
            controller.pause().stop();
            SyncDefault.from(cxt).createAnonymousAccount();
            AppHost.run(2000);
            assertTrue(shows(screen, cxt.getString(R.string.account_login_error)));
            // Starting again binds anew, and the fresh status replaces the stale error text within
            // the wait.
            controller.start().resume();
            AppHost.run(1000);
            assertFalse(shows(screen, cxt.getString(R.string.account_login_error)));
        } finally {
            // Stopping in finally means a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
