/*
 * Drives SyncDefault's account and sync jobs against a SyncServer started on loopback before each
 * test and stopped after it. The server listens on the port from the app's resources and serves
 * the stub catalogue; it signs with the stub key only when the app's certificate string is
 * non-empty. setUp clears leftover singletons and registers every entry type's version on Sync;
 * only then does it create and activate SyncDefault. tearDown undoes this in reverse and deletes
 * the database. Tests block through call and await, which poll with a 20-second limit and run the
 * main looper's queued tasks between checks.
 */
package com.zenmelin.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenmelin.common.Callback;
import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;
import com.zenmelin.rx.RxInlineSetObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.syncserver.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The account and sync jobs of SyncDefault/Sync/PushBackend against the sync server's stand-in on
 * loopback, at the host, port and certificate the app's resources give.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    /**
     * Every entry type registered before SyncDefault activates, each with version "1" and no
     * conversion.
     */
    static final String[] TYPES = {"venue", "venue-stock", "beer", "general-rating", "available-at", "set",
            "rating", "note", "wishlist", "mybeer", "profile"};

    Context cxt;
    SyncServer server;
    SyncDefault sd;
    Sync sync;

    @Before
    public void setUp() throws Exception {
        cxt = RuntimeEnvironment.getApplication();
        // Setting SYNC_DEBUG in the environment sends Robolectric's log output to standard out.
        if (System.getenv("SYNC_DEBUG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // An empty certificate string starts the server with a null key file.
        server = new SyncServer(cxt.getResources().getInteger(R.integer.sync_port),
                new File("stubs/server/catalogue.txt"),
                cxt.getString(R.string.sync_certificate).isEmpty() ? null : new File("stubs/server/sign-key.txt"));
        server.start();
        // Clears any SyncDefault left from an earlier test before Sync and SyncDatabase are
        // rebuilt for this application.
        SyncDefault.destroy();
        forgetSingletons(); // of other tests' applications
        sync = Sync.from(cxt);
        // What the app's data engine registers before it starts syncing.
        for (String type : TYPES) sync.addTypeVersion(type, Sync.noConversion("1"));
        sd = SyncDefault.from(cxt);
        sd.onActivate();
    }

    @After
    public void tearDown() throws Exception {
        // sd is null only if setUp failed before creating it; then there is nothing to deactivate
        // and only the server is stopped.
        if (sd == null) {
            server.stop();
            return;
        }
        try {
            // The backend is fetched first so its handler can still be drained, and its looper
            // quit, after SyncDefault is destroyed.
            PushBackend backend = sd.backend();
            sd.onDeactive();
            // Each drain waits until work already posted to that handler has run. Deactivation
            // therefore settles before destroy, and destroy's own posts run before the loopers are
            // quit.
            drain(sync.getDataHandler());
            drain(backend.operatesOn());
            SyncDefault.destroy();
            drain(sync.getDataHandler());
            sync.getDataHandler().getLooper().quit();
            backend.operatesOn().getLooper().quit();
            // Closing and deleting the "sync" database, then clearing the singletons, gives the
            // next test an empty store.
            SyncDatabase.get(cxt).close();
            cxt.deleteDatabase("sync");
            forgetSingletons();
        } finally {
            // Runs even if teardown throws, so the port is free for the next test's server.
            server.stop();
        }
    }

    /**
     * Sets the private static field named singleton on Sync and SyncDatabase to null by
     * reflection. The next Sync.from or SyncDatabase.get then does not return an instance built
     * for an earlier application.
     */
    static void forgetSingletons() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[]{Sync.class, SyncDatabase.class}) {
            Field f = c.getDeclaredField("singleton");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * A Handler runs its posts in order, so once the latch is counted down everything posted
     * before it has run; the wait gives up silently after 5 seconds.
     */
    static void drain(Handler handler) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        handler.post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Polls every 20 ms for up to 20 seconds, running the main looper's pending tasks between
     * checks, and fails with "timed out" past the deadline.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Hands the request a callback that stores its argument, then waits until that is non-null; a
     * callback that delivers null would therefore time out.
     */
    static <T> T call(Consumer<Callback<T>> request) throws InterruptedException {
        AtomicReference<T> result = new AtomicReference<>();
        request.accept(result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    /**
     * Reads the field directly, so each call sees whatever status SyncDefault stored last.
     */
    SyncDefault.SyncStatus status() {
        return sd.currentStatus;
    }

    /** The entries under a prefix as a subscriber of the app sees them. */
    Map<String, Sync.Entry> watch(String prefix) {
        // A concurrent map, since the observer fills it while the test thread polls it.
        Map<String, Sync.Entry> entries = new ConcurrentHashMap<>();
        sync.subscribe(prefix).subscribe("test", new RxInlineSetObserver<Sync.Entry, Sync.EntryId>() {
            @Override
            public void onNext(Sync.Entry value) {
                // Entries are keyed by id, so a later version of the same id replaces the earlier
                // one and a delete removes it.
                entries.put(value.id, value);
            }

            @Override
            public void onDelete(Sync.EntryId value) {
                entries.remove(value.id);
            }

            @Override
            public void onStable(RxSubscription subscription) {
            }
        });
        return entries;
    }

    /**
     * Also waits until the status reports an account, so callers can rely on being logged in.
     */
    PushBackend.LoginResult createUser(String name, String password, String mail) throws InterruptedException {
        PushBackend.LoginResult result = call(cb -> sd.createUser(name, password, mail, cb));
        await(() -> status().usingAccount());
        return result;
    }

    void rate(int beerId, int stars) {
        // The rating payload is a single 32-bit value holding the stars, which stars() reads back.
        byte[] payload = new RawWriter().writeUnsignedInt32(stars).build();
        // Stored under user/rating/<beerId> with the CURRENT_TIME and ONLY_ON_CLIENT markers.
        sync.put(new Sync.Entry("user/rating/" + beerId, "rating", Sync.Store.DEFAULT, payload,
                Sync.hash(payload), Sync.Entry.CURRENT_TIME, Sync.Entry.ONLY_ON_CLIENT));
        sync.flush();
    }

    static int stars(Sync.Entry rating) {
        return new RawReader(rating.payload).readInteger();
    }

    @Test
    public void createAnonymousAccount() throws Exception {
        sd.createAnonymousAccount();
        // An anonymous account counts as ready once loggedIn is 0 and a user id is known.
        await(() -> status().loggedIn == 0 && status().userId() != null);
        assertTrue(status().usingAnonymousAccount());
    }

    @Test
    public void createRegularAccount() throws Exception {
        assertEquals(0, createUser("anna", "secret1", "anna@example.com").code);
        assertEquals("anna", status().userName());
        assertEquals("anna@example.com", status().mail());
    }

    @Test
    public void createAndLoginErrors() throws Exception {
        createUser("anna", "secret1", "");
        // A second account under a taken name gets code 1; a wrong password only has to give some
        // nonzero code.
        assertEquals(1, call((Callback<PushBackend.LoginResult> cb) -> sd.createUser("anna", "secret2", "", cb)).code);
        assertNotEquals(0, call((Callback<PushBackend.LoginResult> cb) -> sd.loginWithPassword("anna", "wrong12", cb)).code);
        assertFalse(status().usingAccount());
    }

    @Test
    public void convertAnonymousAccount() throws Exception {
        sd.createAnonymousAccount();
        await(() -> status().loggedIn == 0 && status().usingAnonymousAccount());
        // The result echoes the new name and mail, with its password field 0, and the status then
        // shows a named rather than anonymous account.
        PushBackend.ChangeUserResult result = call(cb -> sd.convertAnonymousAccount("bert", "secret2", "bert@example.com", cb));
        assertEquals("bert", result.userName);
        assertEquals(0, result.password);
        assertEquals("bert@example.com", result.mail);
        assertTrue(status().usingAccount());
        assertFalse(status().usingAnonymousAccount());
        sd.logout();
        // Logging back in with the new name and password shows the conversion took hold on the
        // server.
        assertEquals(0, call((Callback<PushBackend.LoginResult> cb) -> sd.loginWithPassword("bert", "secret2", cb)).code);
    }

    @Test
    public void loginWithPassword() throws Exception {
        createUser("carla", "secret3", "carla@example.com");
        sd.logout();
        await(() -> !status().usingAccount() && status().loggedIn == -1);
        // Logs in with the mail address instead of the name; the result still carries the user
        // name.
        PushBackend.LoginResult result = call(cb -> sd.loginWithPassword("carla@example.com", "secret3", cb));
        assertEquals(0, result.code);
        assertEquals("carla", result.userName);
        await(() -> status().usingAccount());
    }

    @Test
    public void reconnectWithTokenSendsWhatWasQueued() throws Exception {
        createUser("dirk", "secret4", "");
        // The client must notice the lost connection before the rating is queued.
        server.dropConnections();
        await(() -> !status().hasConnection);
        // Queued while the client waits to reconnect; only a token login lets the server take it.
        rate(3, 4);
        // Drains the data handler and then the backend's handler so the put has been handed on
        // before the main clock is advanced.
        drain(sync.getDataHandler());
        drain(sd.backend().operatesOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the client's retry delay
        // The rating appearing under dirk's account shows that the reconnection logged in again
        // and sent what was queued.
        await(() -> server.payloadOf("dirk", "user/rating/3") != null);
    }

    @Test
    public void forgotPassword() throws Exception {
        createUser("eva", "secret5", "eva@example.com");
        assertEquals(0, call((Callback<PushBackend.ForgotPasswordResult> cb) -> sd.forgotPassword("eva", cb)).code);
    }

    @Test
    public void changeNamePasswordAndMail() throws Exception {
        createUser("frank", "secret6", "frank@example.com");
        // Each change passes the current password last and null for what stays the same, so after
        // the password change the mail change must send secret7.
        assertEquals("frans", call((Callback<PushBackend.ChangeUserResult> cb) -> sd.changeUser("frans", null, null, "secret6", cb)).userName);
        assertEquals(0, call((Callback<PushBackend.ChangeUserResult> cb) -> sd.changeUser(null, "secret7", null, "secret6", cb)).password);
        assertEquals("frans@example.com", call((Callback<PushBackend.ChangeUserResult> cb) -> sd.changeUser(null, null, "frans@example.com", "secret7", cb)).mail);
        assertEquals("frans", status().userName());
        assertEquals("frans@example.com", status().mail());
    }

    @Test
    public void logoutClearsUserData() throws Exception {
        createUser("gert", "secret8", "");
        Map<String, Sync.Entry> mine = watch("user");
        // The rating must first appear locally under the user prefix before logout can show that
        // it is removed.
        rate(5, 3);
        await(() -> mine.containsKey("user/rating/5"));
        sd.logout();
        await(() -> mine.isEmpty() && !status().usingAccount() && status().loggedIn == -1);
    }

    @Test
    public void catalogueArrivesAndKeepsInStep() throws Exception {
        Map<String, Sync.Entry> beers = watch("beer");
        // The stub catalogue holds 12 beers. Then a new entry committed on the server must arrive,
        // and one committed with a null payload must vanish.
        await(() -> beers.size() == 12);
        byte[] payload = beers.get("beer/1").payload;
        // beer/13 reuses beer/1's payload, so the test needs no payload of its own.
        server.commit("beer/13", "beer", payload);
        server.commit("beer/2", "beer", null);
        await(() -> beers.containsKey("beer/13") && !beers.containsKey("beer/2"));
    }

    @Test
    public void uploadReachesAnotherInstallOfTheAccount() throws Exception {
        createUser("hans", "secret9", "");
        Map<String, Sync.Entry> mine = watch("user");
        rate(7, 5);
        // Waits until the server holds the rating before logging out, so logging back in has to
        // fetch it rather than find it locally.
        await(() -> server.payloadOf("hans", "user/rating/7") != null);
        // A fresh install: nothing local, the same account.
        sd.logout();
        await(mine::isEmpty);
        assertEquals(0, call((Callback<PushBackend.LoginResult> cb) -> sd.loginWithPassword("hans", "secret9", cb)).code);
        await(() -> mine.containsKey("user/rating/7"));
        // The fetched copy decodes to the same 5 stars that were rated.
        assertEquals(5, stars(mine.get("user/rating/7")));
    }

    @Test
    public void photoFetchedOnce() throws Exception {
        // The entry arrives through the callback; only the first two bytes of its payload are
        // checked.
        Sync.Entry photo = call(cb -> sd.download("photo/beer/4.1.jpg", null, cb));
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, new byte[]{photo.payload[0], photo.payload[1]});
    }

    @Test
    public void serverKeyNotSignedByTheCertificateIsRefused() throws Exception {
        // The default server is replaced by one on the same port that signs with a key written to
        // a temporary file.
        server.stop();
        File otherKey = File.createTempFile("other-key", ".txt");
        otherKey.deleteOnExit();
        Files.write(otherKey.toPath(), ("private " + "11".repeat(32) + "\n").getBytes());
        server = new SyncServer(cxt.getResources().getInteger(R.integer.sync_port), new File("stubs/server/catalogue.txt"), otherKey);
        server.start();
        server.commit("beer/99", "beer", new byte[]{1});
        Map<String, Sync.Entry> beers = watch("beer");
        sd.createAnonymousAccount();
        // A refusal gives no condition to poll for, so the test waits a fixed 3 seconds and runs
        // the main looper. It then expects no connection, no login and no catalogue entry from
        // that server.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status().hasConnection);
        assertEquals(-1, status().loggedIn);
        assertFalse(beers.containsKey("beer/99"));
    }
}
