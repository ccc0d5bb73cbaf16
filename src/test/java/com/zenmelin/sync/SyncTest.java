package com.zenmelin.sync;

import android.os.Looper;

import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;
import com.zenmelin.rx.RxInlineSetObserver;
import com.zenmelin.rx.RxSubscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        sync.put(new Sync.Entry("notes/1", "note", Sync.Store.DEFAULT, payload, hash, 100, 0));
        sync.flush();
        Sync.Entry seen = get(sync);
        assertEquals(100, seen.modTime);
        assertEquals(0, seen.commitTime);
        assertNotNull(sync.syncDb.getCommitEntry(sync.syncDbWritable, "notes/1"));

        // The server's RECEIVED_UPDATE, handled as PushBackend handles it off the wire.
        PushBackend backend = new PushBackend(sync, "localhost", 0, null, "d",
                Arrays.asList("notes"), Arrays.asList("note"));
        byte[] msg = new RawWriter().write(PushBackend.Type.RECEIVED_UPDATE)
                .writeVarString("notes/1".getBytes()).writeUnsignedInt32(200).writeUnsignedInt32(1234)
                .writeVarString("note".getBytes()).writeUnsignedInt32(hash).writeUnsignedInt32(100).build();
        final ArrayList<Runnable> events = new ArrayList<>();
        backend.wireCallback.gotMessage(new RawReader(msg), events);
        sync.getDataHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) event.run();
                sync.onStable();
            }
        });
        idle(sync);

        assertNull(sync.syncDb.getCommitEntry(sync.syncDbWritable, "notes/1"));
        Sync.Entry state = sync.syncDb.getStateEntry(sync.syncDbWritable, "notes/1");
        assertEquals(200, state.modTime);
        assertEquals(1234, state.commitTime);
        assertArrayEquals(payload, state.payload);
        assertEquals(1234, get(sync).commitTime);
    }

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

    private static void idle(Sync sync) {
        shadowOf(sync.getDataHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
