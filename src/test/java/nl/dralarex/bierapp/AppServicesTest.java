/*
 * Exercises what the app does outside its screens, under Robolectric: the settings backup agent,
 * the update check of debuggable builds, the Firebase services' logging and HTTPClient's handling
 * of deflate bodies and error codes. The update and HTTP tests each run a JDK HttpServer on a free
 * local port and point the app's code at it, and the serve helper counts requests in an
 * AtomicInteger so a test can tell whether a request was made at all. AppHost.run is called after
 * each asynchronous step so background threads and the main looper finish before the asserts read
 * preferences, dialogs or started activities.
 */
package nl.dralarex.bierapp;

import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;
import com.zenmelin.app.AutoUpdate;
import com.zenmelin.common.HTTPClient;
import com.zenmelin.common.HTTPRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What runs beside the screens: backup of the settings, the update check of internal builds, push.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * The Robolectric application context, used by every test for preferences, the package manager
     * and service lookup.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sortChangeIsBackedUpAndRestored() throws Exception {
        // AppHost.start makes SyncService bindable before setup, so the activity goes through its
        // full start with these venue extras.
        BeerbookActivity activity = AppHost.start(BeerbookActivity.class,
                new Intent(context, BeerbookActivity.class).putExtra("venueId", 1).putExtra("venueName", "Kroeg"));
        shadowOf(activity).clickMenuItem(R.id.sort);
        // Lets the sort dialog appear on the main looper before ShadowDialog is asked for the
        // latest one.
        AppHost.run(100);
        // "Land"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Picking list position 1 must store ORIGIN under the "sort" key of the default
        // preferences.
        assertEquals("ORIGIN", PreferenceManager.getDefaultSharedPreferences(context).getString("sort", null));
        // The preference change must also have called dataChanged, which the BackupManager shadow
        // records.
        assertTrue(shadowOf(new BackupManager(context)).isDataChanged());

        // the agent backs up the file of the default preferences, and marks a restore in them
        BackupAgent agent = BackupAgentController.of(new BackupAgent()).create().get();
        // The agent's helpers are read by reflection from its dispatcher's mHelpers map; the
        // preferences helper sits under BackupAgent.PREFS_BACKUP_KEY.
        Map<String, ?> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        // mPrefGroups holds the names of the preference files that helper backs up.
        String[] files = ReflectionHelpers.getField((SharedPreferencesBackupHelper) helpers.get(BackupAgent.PREFS_BACKUP_KEY), "mPrefGroups");
        // Exactly one file must be listed, the default preferences file as the framework
        // PreferenceManager names it.
        assertArrayEquals(new String[]{android.preference.PreferenceManager.getDefaultSharedPreferencesName(context)}, files);
        // An empty restore stream, app version 23 and a newly created state file are enough to
        // drive the agent's onRestore.
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 23, ParcelFileDescriptor.open(
                new File(context.getFilesDir(), "backup-state"), ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        // onRestore must leave "restored" set to true in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("restored", false));
    }

    /** Serves an APK last modified at apkTime, answering 304 when it has not changed since If-Modified-Since. */
    private static HttpServer serve(final long apkTime, final AtomicInteger asked) throws Exception {
        // Port 0 lets the system choose a free port; the tests read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Counted before anything else, so a 304 answer still counts as a request.
            asked.incrementAndGet();
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            // Changed when no If-Modified-Since came or its time is before apkTime; a header one
            // day before apkTime gives 200, one at or after it gives 304.
            boolean changed = since == null || ZonedDateTime.parse(since, RFC_1123_DATE_TIME).toInstant().toEpochMilli() < apkTime;
            // Last-Modified is sent on both answers, apkTime formatted in UTC.
            exchange.getResponseHeaders().set("Last-Modified", RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(apkTime).atZone(ZoneOffset.UTC)));
            // 3 is the length of the body written below; -1 tells HttpServer that no body follows,
            // as a 304 needs.
            exchange.sendResponseHeaders(changed ? 200 : 304, changed ? 3 : -1);
            if (changed) exchange.getResponseBody().write(new byte[]{'a', 'p', 'k'});
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void internalBuildIsOfferedANewerApk() throws Exception {
        // A whole number of seconds, so the RFC 1123 header, which drops milliseconds, compares
        // exactly with apkTime.
        long apkTime = 1700000000000L;
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = serve(apkTime, asked);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        try {
            SettingsActivity activity = AppHost.start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
            ApplicationInfo app = context.getApplicationInfo();
            // a release build never asks
            app.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            AutoUpdate.checkNewVersion(activity, url);
            AppHost.run(500);
            assertEquals(0, asked.get());

            app.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            // installed before the APK was built: offered, and accepting opens it
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime = apkTime - 86400000L;
            AutoUpdate.checkNewVersion(activity, url);
            AppHost.run(1000);
            assertEquals(1, asked.get());
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.run(100);
            // Accepting the offer must start an activity whose data is the APK URL itself.
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());

            // installed after it: the server answers 304, nothing is offered
            ShadowDialog.reset();
            // Installed one second after the APK's time, so the APK is not newer.
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime = apkTime + 1000L;
            AutoUpdate.checkNewVersion(activity, url);
            AppHost.run(1000);
            // The request is still made, the second one counted, yet no dialog shows; the reset
            // above cleared the earlier dialog so null means nothing new was offered.
            assertEquals(2, asked.get());
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Collects, in order, the messages ShadowLog recorded under one tag.
     */
    private static List<String> logs(String tag) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) logs.add(item.msg);
        return logs;
    }

    @Test
    public void pushMessageAndTokenRefreshAreLogged() {
        // Firebase starts the service that the manifest declares for its action
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // queryIntentServices resolves the action against the manifest; its first match must be
        // SyncFirebaseMessagingService.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(message, 0);
        assertEquals(SyncFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);
        // "from" and "notification_body" become the sender and the notification text; the
        // remaining extra, venue, ends up in the data payload, as the expected log shows.
        message.putExtra("from", "sender-1").putExtra("notification_body", "Nieuw bier").putExtra("venue", "10");
        Robolectric.buildService(SyncFirebaseMessagingService.class, message).create().startCommand(0, 1);
        assertEquals("[From: sender-1, Message data payload: {venue=10}, Message Notification Body: Nieuw bier]",
                logs("SyncFirebaseMessaging").toString());

        Robolectric.buildService(SyncFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        List<String> token = logs("SyncFirebaseInstanceID");
        // The refreshed token is logged only as <redacted>.
        assertEquals("[Refreshed token: <redacted>]", token.toString());
        // The real token from FirebaseInstanceId must not appear anywhere in the log.
        assertTrue(!token.toString().contains(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void httpClientInflatesDeflateAndKeepsTheErrorStatus() throws Exception {
        // 24 bytes repeated 20 times, a 480-byte body that the client must give back uncompressed.
        byte[] body = "Nieuw bier op de kaart. ".repeat(20).getBytes();
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib format; closing it through try-with-resources
        // finishes the stream before its size is sent.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(body);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "deflate");
            // The declared length is the compressed size, and the compressed bytes are sent as
            // they are.
            exchange.sendResponseHeaders(200, zlib.size());
            exchange.getResponseBody().write(zlib.toByteArray());
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            // 410 with -1, so a status without a body.
            exchange.sendResponseHeaders(410, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<Integer> codes = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        try {
            // Both requests go in one call; the asserts expect the callback once per request, in
            // the order given.
            HTTPClient.getURLs(new ArrayList<>(Arrays.asList(new HTTPRequest(base + "/news"), new HTTPRequest(base + "/gone"))),
                    (request, response) -> {
                        codes.add(response.responseCode);
                        contents.add(response.getContent());
                    }, context);
        } finally {
            // The server is stopped before the asserts, so getURLs must have delivered both
            // responses by the time it returns.
            server.stop(0);
        }
        // The 410 must reach the callback with its own code rather than be dropped.
        assertEquals(Arrays.asList(200, 410), codes);
        // The first content must equal the original body, so the client inflated the deflate
        // encoding.
        assertArrayEquals(body, contents.get(0));
    }
}
