/*
 * Tests Sync's local bookkeeping of puts, its routing of puts to the backend of their prefix, the
 * first step of EncryptedWireConnection's handshake, and how the Rx operators serve several
 * subscribers. The idle helper runs the data handler's queue and then the main looper's, so work
 * posted to either is done before anything is checked. get subscribes to the notes prefix and
 * expects exactly one entry. Backend messages are fed to PushBackend directly rather than over a
 * connection.
 */
package com.zenmelin.sync;

import android.os.Looper;

import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;
import com.zenmelin.rx.RxInlineSetObserver;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSet;
import com.zenmelin.rx.RxSetObserver;
import com.zenmelin.rx.RxSubscriber;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValue;
import com.zenmelin.rx.RxValueObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void putStaysPendingUntilTheBackendConfirmsIt() {
        final Sync sync = Sync.from(RuntimeEnvironment.getApplication());
        byte[] payload = "hi".getBytes();
        int hash = Sync.hash(payload);
        // A local put with modTime 100 and commitTime 0 is visible to subscribers at once but
        // stays in the commit table until confirmed.
        sync.put(new Sync.Entry("notes/1", "note", Sync.Store.DEFAULT, payload, hash, 100, 0));
        sync.flush();
        Sync.Entry seen = get(sync);
        assertEquals(100, seen.modTime);
        assertEquals(0, seen.commitTime);
        assertNotNull(sync.syncDb.getCommitEntry(sync.syncDbWritable, "notes/1"));

        // The server's RECEIVED_UPDATE, handled as PushBackend handles it off the wire.
        PushBackend backend = new PushBackend(sync, "localhost", 0, null, "d",
                Arrays.asList("notes"), Arrays.asList("note"));
        // The update carries the id, modTime 200, commitTime 1234, the type, the hash of the local
        // payload and a further 100. It carries no payload; the assertions below show the local
        // bytes are kept.
        byte[] msg = new RawWriter().write(PushBackend.Type.RECEIVED_UPDATE)
                .writeVarString("notes/1".getBytes()).writeUnsignedInt32(200).writeUnsignedInt32(1234)
                .writeVarString("note".getBytes()).writeUnsignedInt32(hash).writeUnsignedInt32(100).build();
        final ArrayList<Runnable> events = new ArrayList<>();
        // gotMessage only collects the resulting work into events; the test then runs that work on
        // the data handler, followed by onStable.
        backend.wireCallback.gotMessage(new RawReader(msg), events);
        sync.getDataHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) event.run();
                sync.onStable();
            }
        });
        idle(sync);

        // Confirmation removes the commit entry and stores the entry in the state table with the
        // server's times, so a subscriber now sees commitTime 1234.
        assertNull(sync.syncDb.getCommitEntry(sync.syncDbWritable, "notes/1"));
        Sync.Entry state = sync.syncDb.getStateEntry(sync.syncDbWritable, "notes/1");
        assertEquals(200, state.modTime);
        assertEquals(1234, state.commitTime);
        assertArrayEquals(payload, state.payload);
        assertEquals(1234, get(sync).commitTime);
    }

    /**
     * Each call adds a new subscription to notes and runs both loopers so its initial delivery
     * arrives; exactly one entry is required.
     */
    private static Sync.Entry get(Sync sync) {
        final List<Sync.Entry> seen = new ArrayList<>();
        sync.get("notes").subscribe("test", new RxInlineSetObserver<Sync.Entry, Sync.EntryId>() {
            @Override
            public void onNext(Sync.Entry value) { seen.add(value); }
            @Override
            public void onDelete(Sync.EntryId value) { }
            @Override
            public void onStable(RxSubscription subscription) { }
        });
        idle(sync);
        assertEquals(1, seen.size());
        return seen.get(0);
    }

    /**
     * Runs the data handler's queued work first, then the main looper's, so anything the first
     * posts to the second also runs in the same call.
     */
    private static void idle(Sync sync) {
        shadowOf(sync.getDataHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localPutGoesOnlyToTheBackendOfItsPrefix() throws Exception {
        SyncJobsTest.forgetSingletons(); // of the other tests' applications
        final Sync sync = Sync.from(RuntimeEnvironment.getApplication());
        sync.addTypeVersion("note", Sync.noConversion("1"));
        final List<String> queued = new ArrayList<>();
        final PushBackend backend = new PushBackend(sync, "localhost", 0, null, "d",
                Arrays.asList("note"), Arrays.asList("note")) {
            @Override
            public void updateEntry(Sync.EntryMeta meta, Sync.Entry entry) {
                queued.add(entry.id);
            }
        };
        sync.link(backend);
        // Posted on the data handler ahead of the puts below.
        sync.getDataHandler().post(() -> sync.addPrefix("note", Arrays.asList("note"), backend));
        // notes/1 begins with the characters of note but is not under the note prefix, so only
        // note/2 may reach the backend.
        for (String id : new String[]{"notes/1", "note/2"}) {
            byte[] payload = id.getBytes();
            sync.put(new Sync.Entry(id, "note", Sync.Store.DEFAULT, payload, Sync.hash(payload), 100, 0));
        }
        sync.flush();
        idle(sync);
        // The backend's looper is run too, so anything posted to it before the check has run.
        shadowOf(backend.operatesOn().getLooper()).idle();
        assertEquals(Arrays.asList("note/2"), queued);
    }

    @Test
    public void handshakeAloneDeliversNoPlaintext() throws Exception {
        // The server's half: a box key, signed with the stand-in's key.
        String seed = null;
        // The seed is the hex text after "private " on that line of the key file.
        for (String line : Files.readAllLines(Paths.get("stubs/server/sign-key.txt")))
            if (line.startsWith("private ")) seed = line.substring(8).trim();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(
                new EdECPrivateKeySpec(NamedParameterSpec.ED25519, PushBackend.hexStringToByteArray(seed))));
        // Signs a 32-byte box key. The bytes sent are the 64-byte Ed25519 signature followed by
        // that key, 96 in all, flipped so they can be written.
        byte[] boxKey = new byte[32];
        signer.update(boxKey);
        ByteBuffer signed = ByteBuffer.allocate(96).put(signer.sign()).put(boxKey);
        signed.flip();
        // A loopback listener on an ephemeral port yields a connected pair of channels inside one
        // process.
        try (ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
             SocketChannel client = SocketChannel.open(listener.getLocalAddress());
             SocketChannel server = listener.accept()) {
            server.write(signed);
            // Non-blocking, so each read returns at once while the handshake bytes may still be
            // arriving.
            client.configureBlocking(false);
            // The connection is given the app's certificate, decoded from hex.
            EncryptedWireConnection connection = new EncryptedWireConnection("localhost",
                    PushBackend.hexStringToByteArray(RuntimeEnvironment.getApplication().getString(R.string.sync_certificate)));
            ByteBuffer plaintext = ByteBuffer.allocate(4096);
            long end = System.currentTimeMillis() + 5000;
            // Loops until the connection has taken the other side's key or 5 seconds pass; every
            // read meanwhile must hand over zero plaintext bytes.
            while (connection.publicKeyOther == null && System.currentTimeMillis() < end) {
                assertEquals(0, connection.read(client, plaintext));
                Thread.sleep(10);
            }
            // The key taken must be the one that was signed, and the plaintext buffer must still
            // be empty.
            assertArrayEquals(boxKey, connection.publicKeyOther);
            assertEquals(0, plaintext.position());
        }
    }

    /**
     * Logs each non-null stable value as "v:" plus the value, and errors and completion as plain
     * words, so a test can compare the whole sequence.
     */
    private static <V> RxInlineValueObserver<V> recorder(final List<String> log) {
        return new RxInlineValueObserver<V>() {
            @Override
            public void onStable(RxSubscription subscription, V value) {
                if (value != null) log.add("v:" + value);
            }

            @Override
            public void onError(RxSubscription subscription, Throwable t) {
                log.add("error");
            }

            @Override
            public void onComplete(RxSubscription subscription) {
                log.add("complete");
            }
        };
    }

    @Test
    public void operatorsServeEachSubscriberItsErrorsAndCompletion() {
        final List<RxSubscriber<RxSetObserver<String, String>>> sources = new ArrayList<>();
        // The source keeps a list of its live subscribers, so the test can push events into each
        // one and see when one is removed.
        RxObservable<RxSetObserver<String, String>, Object> source = RxObservable.Create(new RxObservable.OnSubscribe<RxSetObserver<String, String>, Object>() {
            @Override
            public void subscribed(RxSubscriber<RxSetObserver<String, String>> s, Object extra) {
                sources.add(s);
            }

            @Override
            public void unsubscribed(RxSubscriber<RxSetObserver<String, String>> s, Object extra) {
                sources.remove(s);
            }
        });
        // An empty name makes the map throw.
        RxObservable<RxValueObserver<ArrayList<String>>, Object> lists = RxSet.toArray(RxSet.map(source,
                (String name) -> { if (name.isEmpty()) throw new IllegalArgumentException(); return name; },
                (String id) -> id), (String name) -> name);
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        lists.subscribe("first", SyncTest.<ArrayList<String>>recorder(first));
        RxSubscription secondSubscription = lists.subscribe("second", SyncTest.<ArrayList<String>>recorder(second));
        // Each downstream subscription made its own upstream subscription, so events can reach one
        // subscriber and not the other.
        assertEquals(2, sources.size());
        RxSubscriber<RxSetObserver<String, String>> one = sources.get(0), two = sources.get(1);
        // The second subscriber gets "bier" and a stable point, which toArray turns into the list
        // [bier].
        two.onExecute(new RxSetObserver.EventNext<String, String>("bier"));
        two.onStable();
        // The first gets an empty name, which makes the map throw. Its observer records an error,
        // then the completion, and never a value.
        one.onExecute(new RxSetObserver.EventNext<String, String>(""));
        one.onComplete();
        assertEquals(Arrays.asList("error", "complete"), first);
        assertEquals(Arrays.asList("v:[bier]"), second);
        // After the error only the second's upstream subscription is left, and unsubscribing it
        // empties the list.
        assertEquals(Arrays.asList(two), sources);
        secondSubscription.unsubscribe();
        assertTrue(sources.isEmpty());

        // A cached value's subscriber that unsubscribes on it leaves the next one its value.
        RxValue.Cache<String> cache = new RxValue.Cache<>();
        // RxValue.Cache serves as the subscribe handler for the observable.
        RxObservable<RxValueObserver<String>, Object> values = RxObservable.Create(cache);
        final List<String> once = new ArrayList<>(), always = new ArrayList<>();
        values.subscribe("once", new RxInlineValueObserver<String>() {
            @Override
            public void onStable(RxSubscription subscription, String value) {
                once.add(value);
                // Unsubscribing from inside onStable must not keep the value from the next
                // subscriber.
                subscription.unsubscribe();
            }
        });
        values.subscribe("always", SyncTest.<String>recorder(always));
        // One stable value reaches both subscribers, each exactly once.
        cache.onStable(null, "pils");
        assertEquals(Arrays.asList("pils"), once);
        assertEquals(Arrays.asList("v:pils"), always);
    }
}
