/*
 * Runs the client side of a push sync protocol over a TCP SocketChannel, which can be wrapped by
 * EncryptedWireConnection. start() registers prefixes with Sync and connects.
 * requestStartConnection() writes a handshake and requeues all tracked work. event() is then
 * called back by EventPool; it reads frames into wireCallback and drains the sendOperations queue.
 * wireCallback updates per-prefix state and collects Runnables, which dispatchEvents posts in
 * order to Sync's own handler. Failures go through retry(), which clears the queue, reports
 * offline when the connection had been online, and schedules a new attempt.
 */
package com.zenmelin.sync;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.Pair;
import android.util.Log;

import com.zenmelin.common.Callback;
import com.zenmelin.common.SafeHandler;
import com.zenmelin.common.Util;
import com.zenmelin.hash.Hash;
import com.zenmelin.network.EventPool;
import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;
import com.zenmelin.network.Wire;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"JavadocBlankLines", "BooleanMethodIsAlwaysInverted"})
public class PushBackend implements EventPool.EventHandler, BackendConnector {

    static final private String TAG = "PushBackend";
    static private final boolean DEBUG = false;

    // Written as an unsigned 32-bit value in the handshake, right after the four marker bytes.
    static final private int PROTOCOL_VERSION = 5;
    // Connect timeout in milliseconds, applied to each resolved address in turn.
    static final private int SOCKET_TIMEOUT = 5000;

    // Interval in milliseconds between keep-alive checks. A keep-alive frame is queued only when
    // nothing else is waiting to be sent.
    static final private long KEEP_ALIVE_TIME = 60000;
    // Used when the failed connection never received a message. RETRY_DELAY_SHORT is used when at
    // least one message arrived before the failure.
    static final private long RETRY_DELAY_LONG = 30000;
    static final private long RETRY_DELAY_SHORT = 5000;
    private final Sync sync;
    private final Handler handler;
    private String hostname;
    private int port;
    private String domain;
    private ArrayList<String> prefixes;
    private List<String> intrestedInTypes;
    // Maps a prefix to its CurrentState and the commit time it is synced up to. STABLE advances
    // the time, each handshake replays every entry as a historical subscribe, and stop() clears
    // the map.
    private Map<String, Pair<Sync.CurrentState, Integer>> states = new HashMap<>();
    // Pending one-shot retrievals keyed by id. SEND_ONCE removes an entry. Entries still here at a
    // reconnect are requested again.
    private Map<String, Pair<Handler, Callback<Sync.Entry>>> downloads = new HashMap<>();
    private ArrayList<byte[]> statePrefixes = new ArrayList<>();
    // Set by start() and cleared by stop(). It gates connection attempts and keep-alive
    // rescheduling, and it decides whether event() keeps or closes the channel.
    private boolean started = false;
    // A single Event reused for every connection. requestStartConnection() fills in its channel
    // and flags, and event() re-arms it after each callback.
    EventPool.Event event = new EventPool.Event();
    EncryptedWireConnection encryptedWireConnection;
    // FIFO of outgoing frames. Only the head is written, and it is removed only once fully sent.
    // cleanUpAfterConnection() empties the queue. Updates, removes, downloads, subscriptions and
    // the change-user command are rebuilt from their own fields at the next handshake.
    private ArrayList<SendOperation> sendOperations = new ArrayList<>();
    // Prevents posting a second keep-alive chain. The runnable clears it itself when it finds the
    // backend stopped, so the next start() posts it again.
    boolean sendKeepAliveTimerActive = false;
    // Runs on handler and reposts itself every KEEP_ALIVE_TIME while started. After stop() it
    // stops reposting at its next run.
    Runnable sendKeepAlive = new Runnable() {
        @Override
        public void run() {
            if (started) {
                // A non-empty queue already has frames to write, so no keep-alive is added to it.
                if (sendOperations.isEmpty()) {
                    sendOperations.add(new KeepAliveOperation());
                    event.wakeup();
                }
                handler.postDelayed(this, KEEP_ALIVE_TIME);
            } else
                sendKeepAliveTimerActive = false;

        }
    };
    // The info string for each data type of interest, kept at the first value seen. Every
    // handshake repeats all of these as TYPE frames.
    private Map<String, String> sendDataTypeInfo = new HashMap<>();
    // The latest unacknowledged UpdateOperation or RemoveOperation per id. A newer call for the
    // same id replaces the older one. RECEIVED_UPDATE or RECEIVED_REMOVE removes the entry only
    // when its echoed old modTime matches.
    private Map<String, SendOperation> updates = new HashMap<>();

    private SocketChannel channel;
    static final private int BUFFER_CAPACITY = 4096;
    static final private int MAX_MESSAGE_SIZE = 10 * 0x100000;
    // Tracks the capacity of buffer. event() doubles it whenever a pending frame does not fit, and
    // it never shrinks.
    int bufferSize = BUFFER_CAPACITY;
    ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
    // Becomes true on the first frame of a connection. It chooses the retry delay and makes sure
    // isOnline and isOffline are each posted once per connection.
    boolean connectionOnline = false;
    // When one read pass collects this many runnables, they are posted right away instead of
    // waiting for the end of the read.
    static final private int MAX_NUMBER_OF_BATCHED_EVENTS = 2048;
    // Called by Wire.divide once per complete frame, on the thread running event(). Each case
    // reads its fields in wire order. Local maps (states, updates, downloads) are changed here
    // directly. Calls into Sync are appended to events so they run later on Sync's handler, in
    // arrival order.
    Wire.MessageCallback<ArrayList<Runnable>> wireCallback = new Wire.MessageCallback<ArrayList<Runnable>>() {
        @Override
        public void gotMessage(RawReader reader, ArrayList<Runnable> events) {
            byte opcode = reader.readByte();
            // The first frame of any opcode marks the connection online, and the notification goes
            // to the main handler.
            if (!connectionOnline) {
                connectionOnline = true;
                sync.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        sync.isOnline(PushBackend.this);
                    }
                });
            }
            switch (opcode) {
                case Type.KEEP_ALIVE: {
                    // currently unused
                    break;
                }
                case Type.CURRENT_TIME: {
                    // The server time is read so the reader stays in step, but the value is not
                    // used.
                    reader.readInteger();
                    break;
                }
                case Type.UPDATE: {
                    final String id = reader.readVarString();
                    final int modTime = reader.readInteger();
                    final int commitTime = reader.readInteger();
                    final String type = reader.readVarString();
                    final int serverHash = reader.readInteger();
                    final byte[] payload = reader.readVarBytes();
                    // The payload hash is recomputed with Sync.hash. A short read or a mismatch
                    // drops the update and only logs a warning.
                    final int internalHash = Sync.hash(payload);
                    if (reader.isValid() && serverHash == internalHash) {
                        final Sync.Entry entry = new Sync.Entry(id,
                                type, Sync.Store.DEFAULT, payload, serverHash, modTime,
                                commitTime);
                        if (DEBUG) {
                            Log.i(TAG, "update received for '" + id + "' of type " +
                                    type + ", got payload of " + (payload != null ? payload.length : -1) + " bytes" +
                                    "; received hash: " + serverHash + " computed hash: " + internalHash);
                        }
                        events.add(new Runnable() {
                            @Override
                            public void run() {
                                sync.updateEntryReceived(entry);
                            }
                        });
                    } else {
                        Log.w(TAG, "invalid or hash differs from the one the server specified for key " + id +
                                " got payload of " + (payload != null ? payload.length : -1) + " bytes" +
                                "; received hash: " + serverHash + " computed hash: " + internalHash +
                                "; readerValid=" + reader.isValid());
                    }
                    break;
                }
                case Type.REMOVE: {
                    final String id = reader.readVarString();
                    if (reader.isValid()) {
                        events.add(new Runnable() {
                            @Override
                            public void run() {
                                sync.removeEntryReceived(id);
                            }
                        });
                    } else Log.w(TAG, "invalid reader for FULL_SYNC_OF_PREFIX");
                    break;
                }
                case Type.STABLE: {
                    final String prefix = reader.readVarString();
                    final int at = reader.readInteger();
                    if (reader.isValid()) {
                        // Only a prefix already in states has its time advanced, so the next
                        // handshake's historical subscribe starts from the new value. Unknown
                        // prefixes are not added.
                        Pair<Sync.CurrentState, Integer> stateObj = states.get(prefix);
                        if (stateObj != null) {
                            states.put(prefix, Pair.create(stateObj.first, at));
                        }
                        if (DEBUG) {
                            Log.i(TAG, "STABLE; prefix=" + prefix + " at " + at);
                        }
                        events.add(new Runnable() {
                            @Override
                            public void run() {
                                sync.updatedCommitTime(prefix, at);
                            }
                        });
                        // Makes the final dispatchEvents of this read call sync.onStable() after
                        // the batch.
                        doDispatch = true;
                    } else {
                        Log.w(TAG, "STABLE had invalid reader; prefix=" + prefix + " at " + at);
                    }
                    break;
                }
                case Type.RECEIVED_UPDATE: {
                    final String id = reader.readVarString();
                    final int modTime = reader.readInteger();
                    final int commitTime = reader.readInteger();
                    final String type = reader.readVarString();
                    final int hash = reader.readInteger();
                    final int oldModTime = reader.readInteger();
                    // The pending entry is cleared only if its modTime equals the acknowledged
                    // oldModTime. Example: the server acknowledges modTime 10 while a newer local
                    // edit with modTime 12 is pending. The edit stays in updates and is resent on
                    // the next connection.
                    Object updateObject = updates.get(id);
                    if (updateObject instanceof UpdateOperation) {
                        UpdateOperation updateOp = (UpdateOperation) updateObject;
                        if (updateOp.entry.modTime == oldModTime)
                            updates.remove(id);
                    }
                    // Every tracked prefix that the id lies under records the commit, so
                    // overlapping prefixes each see it.
                    for (Map.Entry<String, Pair<Sync.CurrentState, Integer>> prefixEntry : states.entrySet()) {
                        String prefix = prefixEntry.getKey();
                        Sync.CurrentState state = prefixEntry.getValue().first;
                        // The slash is required, so prefix "notes" matches "notes/a" but not
                        // "notesX/a" or "notes" itself. Overlapping prefixes each receive the same
                        // id.
                        if (id.startsWith(prefix + "/")) {
                            state.add(id, modTime, type, hash, commitTime);
                        }
                    }
                    if (DEBUG)
                        Log.i(TAG, "RECEIVED_UPDATE; id=" + id + " modTime=" +
                                modTime + " commitTime=" + commitTime + " type=" + type +
                                " hash=" + hash + " oldModTime=" + oldModTime);
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            sync.commitedEntry(id, type, oldModTime, modTime, commitTime, hash);
                        }
                    });
                    doDispatch = true;
                    break;
                }
                case Type.RECEIVED_REMOVE: {
                    final String id = reader.readVarString();
                    final int oldModTime = reader.readInteger();
                    Object updateObject = updates.get(id);
                    // Same rule as RECEIVED_UPDATE: only a pending remove whose modTime equals
                    // oldModTime is dropped.
                    if (updateObject instanceof RemoveOperation) {
                        RemoveOperation removeOp = (RemoveOperation) updateObject;
                        if (removeOp.entry.modTime == oldModTime)
                            updates.remove(id);
                    }
                    if (DEBUG)
                        Log.i(TAG, "RECEIVED_REMOVE; id=" + id + " oldModTime=" + oldModTime);
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            sync.commitedEntry(id, oldModTime);
                        }
                    });
                    doDispatch = true;
                    break;
                }
                case Type.FULL_SYNC_OF_PREFIX: {
                    final String prefix = reader.readVarString();
                    if (reader.isValid()) {
                        // Runs fullSync directly on this thread. It queues the prefix's full state
                        // list and wakes the event.
                        fullSync(prefix);
                    } else Log.w(TAG, "invalid reader for FULL_SYNC_OF_PREFIX");
                    break;
                }
                case Type.SEND_ONCE: {
                    final String id = reader.readVarString();
                    final int modTime = reader.readInteger();
                    final int hash = reader.readInteger();
                    final byte[] payload = reader.readVarBytes();
                    // Removing the id before the callback means a later SEND_ONCE for the same id
                    // finds nothing and is ignored. The entry is built with type "b" and uses
                    // modTime as both its mod and commit time.
                    final Pair<Handler, Callback<Sync.Entry>> once = downloads.remove(id);
                    if (once != null) {
                        final Handler onceHandler = once.first;
                        final Callback<Sync.Entry> callback = once.second;
                        if (callback != null) {
                            final Sync.Entry entry = new Sync.Entry(id, "b", Sync.Store.DEFAULT, payload, hash, modTime, modTime);
                            // With a handler, the callback runs there. Without one, it runs inline
                            // on the backend thread, and any exception is swallowed so the read
                            // loop continues.
                            if (onceHandler != null) {
                                onceHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.got(entry);
                                    }
                                });
                            } else {
                                try {
                                    callback.got(entry);
                                } catch (Exception ignore) {
                                }
                            }
                        }
                    }
                    doDispatch = true;
                    break;
                }
                case Type.CHANGE_USER_RESULT: {
                    // The result fields are read only when a main handler exists. The callback and
                    // command are cleared in either case, so the next handshake does not send
                    // CHANGE_USER again.
                    if (sync != null) {
                        Handler handler = sync.getMainHandler();
                        if (handler != null) {
                            final String userName = reader.readVarString();
                            final byte password = reader.readByte();
                            final String mail = reader.readVarString();
                            final Callback<ChangeUserResult> callback = changeUserCallback;
                            if (callback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.got(new ChangeUserResult(userName, password, mail));
                                    }
                                });
                            }
                        }
                        changeUserCallback = null;
                        changeUserCommand = null;
                    }
                    break;
                }
                case Type.LOGIN_RESULT: {
                    final int code = reader.readInteger();
                    if (sync != null) {
                        Handler handler = sync.getMainHandler();
                        if (handler != null) {
                            final Callback<LoginResult> callback = loginCallback;
                            // Code 0 is followed by the user id, name and mail; other codes carry
                            // nothing more. After a successful CREATE_USER, later handshakes log
                            // in with the password instead of creating the user again.
                            if (code == 0) {
                                final String userId = reader.readVarString();
                                final String userName = reader.readVarString();
                                final String userMail = reader.readVarString();
                                if (callback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.got(new LoginResult(userId, userName, userMail));
                                        }
                                    });
                                }
                                if (usermode == UserMode.CREATE_USER)
                                    usermode = UserMode.LOGIN_WITH_PASSWORD;
                            } else {
                                if (callback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.got(new LoginResult(code));
                                        }
                                    });
                                }
                            }
                        }
                    }
                    // Cleared even when no handler was available, so a login result is reported at
                    // most once.
                    loginCallback = null;
                    break;
                }
                case Type.FORGOT_PASSWORD_RESULT: {
                    if (sync != null) {
                        Handler handler = sync.getMainHandler();
                        if (handler != null) {
                            final Callback<ForgotPasswordResult> callback = forgotPasswordResultCallback;
                            if (callback != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.got(new ForgotPasswordResult());
                                    }
                                });
                            }
                        }
                        forgotPasswordResultCallback = null;
                        forgotPasswordCommand = null;
                    }
                    break;
                }
                case Type.TOKEN_RESULT: {
                    final int code = reader.readInteger();
                    if (sync != null) {
                        Handler handler = sync.getMainHandler();
                        if (handler != null) {
                            final Callback<RequestTokenResult> callback = requestTokenCallback;
                            // Cleared before posting, so a token result is delivered at most once.
                            // On success, a password login switches to token mode, and later
                            // handshakes send the token as credentials.
                            requestTokenCallback = null;
                            if (code == 0) {
                                final byte[] userId = reader.readVarBytes();
                                final byte[] token = reader.readVarBytes();
                                if (callback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.got(new RequestTokenResult(new String(userId, Charset.defaultCharset()), token));
                                        }
                                    });
                                }
                                if (usermode == UserMode.LOGIN_WITH_PASSWORD) {
                                    usermode = UserMode.LOGIN_WITH_TOKEN;
                                    usernameOrUserId = userId;
                                    passwordOrToken = token;
                                }
                            } else {
                                if (callback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.got(new RequestTokenResult(code));
                                        }
                                    });
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown opcodes are only logged.
                    Log.w(TAG, "did not handle opcode " + opcode);
                }
            }
        }
    };
    // Set by the cases above that end a server-side step. event() passes it to the last
    // dispatchEvents of a read and then resets it.
    boolean doDispatch = false;


    // Turns each pair of hex characters into one byte, high nibble first: "0aff" gives {0x0a,
    // (byte) 0xff}. With an odd length, the last step reads charAt(l) and throws
    // StringIndexOutOfBoundsException. Character.digit returns -1 for a non-hex character, and
    // that value goes into the shift and sum.
    public static byte[] hexStringToByteArray(String s) {
        int l = s.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // Encryption is enabled only for a non-null, non-empty key. Null prefixes are skipped. A
    // dedicated HandlerThread named TAG backs handler, which runs the keep-alive, retries and the
    // posted prefix and download work.
    public PushBackend(Sync sync, String hostname, int port, String encryptionKey,
                       String domain, List<String> intrestedInPrefixes, List<String> intrestedInTypes) {
        this.sync = sync;
        this.hostname = hostname;
        this.port = port;
        this.encryptedWireConnection = (encryptionKey != null && encryptionKey.length() > 0) ?
                new EncryptedWireConnection(hostname, hexStringToByteArray(encryptionKey)) : null;
        this.domain = domain;
        this.prefixes = new ArrayList<>();
        for (String p : intrestedInPrefixes) {
            if (p != null) this.prefixes.add(p);
        }
        this.intrestedInTypes = intrestedInTypes;
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        this.handler = new SafeHandler(handlerThread.getLooper());
    }

    public void link() {
        sync.link(this);
    }

    public void unlink() {
        sync.unlink(this);
    }

    // A frame with length 1 that holds only the opcode. Its buffer is built once and not rewound,
    // because prepare() is the no-op default.
    static class KeepAliveOperation extends SendOperation {
        ByteBuffer buffer;

        public KeepAliveOperation() {
            RawWriter w = new RawWriter(RawWriter.LengthOfUnsignedIntVar(1) + 1);
            w.writeUnsignedIntVar(1);
            w.write(Type.KEEP_ALIVE);
            buffer = ByteBuffer.wrap(w.build());
        }

        @Override
        int doSend(WritableByteChannel channel) throws IOException {
            return channel.write(buffer);
        }

        @Override
        int remaining() {
            return buffer.remaining();
        }

        @Override
        void didSend() {
        }
    }

    // Frame layout: varint length, UPDATE, id, modTime, type, localHash, payload. Instances are
    // kept in updates and prepared again before being requeued on each connection.
    static class UpdateOperation extends SendOperation {
        ByteBuffer buffer;
        Sync sync;
        Sync.Entry entry;

        public UpdateOperation(Sync sync, Sync.Entry entry) {
            this.sync = sync;
            this.entry = entry;
            prepare();
        }

        @Override
        public void prepare() {
            // getBytes() uses the platform default charset for the id and the type.
            byte[] id = entry.id.getBytes();
            byte[] type = entry.type.getBytes();
            int size = 1 + RawWriter.LengthOfVarString(id) + 4 + RawWriter.LengthOfVarString(type) +
                    4 + RawWriter.LengthOfVarString(entry.payload);
            // When remaining() equals size + 4, the current buffer and its position are kept.
            // Otherwise the frame is rebuilt from the entry, starting at its first byte.
            if (remaining() == size + 4) return;
            RawWriter w = new RawWriter(RawWriter.LengthOfUnsignedIntVar(size) + size);
            w.writeUnsignedIntVar(size);
            w.write(Type.UPDATE);
            w.writeVarString(id);
            w.writeUnsignedInt32(entry.modTime);
            w.writeVarString(type);
            w.writeUnsignedInt32(entry.localHash);
            w.writeVarString(entry.payload);
            buffer = ByteBuffer.wrap(w.build());
        }

        @Override
        int doSend(WritableByteChannel channel) throws IOException {
            return channel.write(buffer);
        }

        @Override
        int remaining() {
            if (buffer == null) return 0;
            return buffer.remaining();
        }

        @Override
        void didSend() {
        }
    }

    // Frame layout: varint length, REMOVE, id, modTime. The modTime is the one the server echoes
    // back as oldModTime in RECEIVED_REMOVE.
    static class RemoveOperation extends SendOperation {
        ByteBuffer buffer;
        Sync sync;
        Sync.EntryMeta entry;

        public RemoveOperation(Sync sync, Sync.EntryMeta entry) {
            this.sync = sync;
            this.entry = entry;
            prepare();
        }

        @Override
        public void prepare() {
            byte[] id = entry.id.getBytes();
            int size = 1 + RawWriter.LengthOfVarString(id) + 4;
            // Same early return as UpdateOperation.prepare(): a buffer whose remaining() equals
            // size + 4 is kept as it is.
            if (remaining() == size + 4) return;
            RawWriter w = new RawWriter(RawWriter.LengthOfUnsignedIntVar(size) + size);
            w.writeUnsignedIntVar(size);
            w.write(Type.REMOVE);
            w.writeVarString(id);
            w.writeUnsignedInt32(entry.modTime);
            buffer = ByteBuffer.wrap(w.build());
        }

        @Override
        int doSend(WritableByteChannel channel) throws IOException {
            return channel.write(buffer);
        }

        @Override
        int remaining() {
            if (buffer == null) return 0;
            return buffer.remaining();
        }

        @Override
        void didSend() {
        }
    }

    // Only types in intrestedInTypes are handled, and only their first info is kept. A TYPE frame
    // is queued immediately when started. The info is always stored so every handshake repeats it.
    // No wakeup is issued here.
    @Override
    public void datatypeInfo(String type, String info) {
        if (intrestedInTypes.contains(type) && sendDataTypeInfo.get(type) == null) {
            if (started) {
                byte[] typeBytes = type.getBytes();
                byte[] infoBytes = info.getBytes();
                int size = 1 + RawWriter.LengthOfVarString(typeBytes) + RawWriter.LengthOfVarString(infoBytes);
                RawWriter w = new RawWriter(RawWriter.LengthOfUnsignedIntVar(size) + size);
                w.writeUnsignedIntVar(size);
                w.write(Type.TYPE);
                w.writeVarString(typeBytes);
                w.writeVarString(infoBytes);
                sendOperations.add(new RawOperation(w.build()));
            }
            sendDataTypeInfo.put(type, info);
        }
    }

    @Override
    public void updateEntry(Sync.EntryMeta meta, Sync.Entry entry) {
        // Replaces any pending operation for this id. The new one is queued for the current
        // connection and kept in updates for resending until it is acknowledged.
        UpdateOperation op = new UpdateOperation(sync, entry);
        updates.put(entry.id, op);
        sendOperations.add(op);
    }

    @Override
    public void removeEntry(Sync.EntryMeta meta) {
        // Removes the entry from every tracked prefix state, so later historical and full syncs no
        // longer report it.
        for (Map.Entry<String, Pair<Sync.CurrentState, Integer>> prefixEntry : states.entrySet()) {
            Sync.CurrentState state = prefixEntry.getValue().first;
            state.remove(meta);
        }
        RemoveOperation op = new RemoveOperation(sync, meta);
        updates.put(meta.id, op);
        sendOperations.add(op);
    }

    @Override
    public void onStable() {
        // Wakes the event loop so frames queued since the last callback get written.
        event.wakeup();
    }

    // Closes any open channel, then tries each resolved address with a blocking connect and stops
    // at the first that connects. It then builds one handshake frame and queues everything tracked
    // for resending. Any failure, including no reachable address, leads to retry().
    private void requestStartConnection() {
        if (!started) return;
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
                // The old connection's queue is dropped here. Tracked work is requeued further
                // down.
                cleanUpAfterConnection();
            }
            channel = null;
            for (InetAddress address : InetAddress.getAllByName(hostname)) {
                try {
                    Log.i(TAG, "trying " + hostname + "/" + address + ":" + port);
                    InetSocketAddress socketAddress = new InetSocketAddress(address, port);
                    channel = SocketChannel.open();
                    channel.socket().connect(socketAddress, SOCKET_TIMEOUT);
                    if (channel.finishConnect()) {
                        Log.i(TAG, "connected to " + hostname + "/" + socketAddress);
                        break;
                    } else {
                        Log.i(TAG, "not connected to " + hostname + "/" + socketAddress);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "not connected to " + hostname + "/" + address + ":" + port + " due to " +
                            e.getClass().getCanonicalName() + "/" + e.getMessage());
                }
            }
            if (channel == null || !channel.isConnected()) {
                Log.i(TAG, "no working connections to " + hostname + ":" + port);
                retry();
                return;
            }
            // Resets the encryption state for each new connection, before any handshake bytes go
            // out.
            if (encryptedWireConnection != null) {
                encryptedWireConnection.reset();
            }

            // The handshake starts with the raw 4-byte "sync" marker, the protocol version, the
            // domain and the user agent. After that come frames, each led by a varint length.
            RawWriter w = new RawWriter();
            Log.i(TAG, "connection established; sending handshake");
            w.write("sync".getBytes(), 4);
            w.writeUnsignedInt32(PROTOCOL_VERSION);
            w.writeVarString(domain.getBytes());
            w.writeVarString(sync.getUserAgent().getBytes());

            // current time
            w.writeUnsignedIntVar(1 + 4);
            w.write(Type.CURRENT_TIME);
            // Client time in whole seconds since the epoch, sent as an unsigned 32-bit value.
            w.writeUnsignedInt32((int) (System.currentTimeMillis() / 1000L));

            // The credentials frame depends on usermode. A REQUEST_TOKEN frame follows only while
            // requestTokenCallback is set.
            if (usermode != UserMode.NONE) {
                switch (usermode) {
                    case CREATE_USER: {
                        w.writeUnsignedIntVar(1 + RawWriter.LengthOfVarString(usernameOrUserId) +
                                RawWriter.LengthOfVarString(passwordOrToken) + RawWriter.LengthOfVarString(mail));
                        w.write(Type.CREATE_USER);
                        w.writeVarString(usernameOrUserId);
                        w.writeVarString(passwordOrToken);
                        w.writeVarString(mail);
                        break;
                    }
                    case LOGIN_WITH_PASSWORD: {
                        w.writeUnsignedIntVar(1 + RawWriter.LengthOfVarString(usernameOrUserId) +
                                RawWriter.LengthOfVarString(passwordOrToken));
                        w.write(Type.LOGIN_WITH_PASSWORD);
                        w.writeVarString(usernameOrUserId);
                        w.writeVarString(passwordOrToken);
                        break;
                    }
                    case LOGIN_WITH_TOKEN: {
                        w.writeUnsignedIntVar(1 + RawWriter.LengthOfVarString(usernameOrUserId) +
                                RawWriter.LengthOfVarString(passwordOrToken));
                        w.write(Type.LOGIN_WITH_TOKEN);
                        w.writeVarString(usernameOrUserId);
                        w.writeVarString(passwordOrToken);
                        break;
                    }
                }
                if (requestTokenCallback != null) {
                    w.writeUnsignedIntVar(1);
                    w.write(Type.REQUEST_TOKEN);
                }
            }
            // The change-user command is rewound and queued on every connection until
            // CHANGE_USER_RESULT clears it.
            if (changeUserCommand != null) {
                changeUserCommand.prepare();
                sendOperations.add(changeUserCommand);
            }
            for (Map.Entry<String, String> datatypeEntry : sendDataTypeInfo.entrySet()) {
                byte[] type = datatypeEntry.getKey().getBytes();
                byte[] meta = datatypeEntry.getValue().getBytes();
                w.writeUnsignedIntVar(1 + RawWriter.LengthOfVarString(type) +
                        RawWriter.LengthOfVarString(meta));
                w.write(Type.TYPE);
                w.writeVarString(type);
                w.writeVarString(meta);
            }
            // Ahead of anything queued while there was no connection.
            sendOperations.add(0, new RawOperation(w.build()));

            // Pending updates and removes are rewound and queued right after the handshake.
            Collection<SendOperation> values = updates.values();
            for (SendOperation op : values) {
                op.prepare();
            }
            sendOperations.addAll(values);
            // Each unanswered download is requested again with a new RETRIEVE_ONCE frame.
            for (Map.Entry<String, Pair<Handler, Callback<Sync.Entry>>> once : downloads.entrySet()) {
                sendOperations.add(createDownloadOperation(once.getKey()));
            }
            // Each tracked prefix is resubscribed. historicalSync also wakes the event.
            for (Map.Entry<String, Pair<Sync.CurrentState, Integer>> prefixEntry : states.entrySet()) {
                String prefix = prefixEntry.getKey();
                Pair<Sync.CurrentState, Integer> stateTuple = prefixEntry.getValue();
                historicalSync(prefix, stateTuple.first, stateTuple.second);
            }

            // The channel becomes non-blocking only after the blocking connect. Both flags are
            // armed so the first write callback flushes the handshake.
            channel.configureBlocking(false);
            event.channel = channel;
            event.read = true;
            event.write = true;
            event.handler = operatesOn();
            event.method = this;

            EventPool.get().wait(event);
        } catch (Exception e) {
            // AssertionError is caught as well, so a failed assertion during setup also schedules
            // a reconnect.
            e.printStackTrace();
            retry();
        } catch (AssertionError e) {

            e.printStackTrace();
            retry();
        }
    }


    @Override
    public Handler operatesOn() {
        return handler;
    }

    // Sends a fixed byte array. prepare() wraps src again, so a requeued instance starts from byte
    // 0.
    static class RawOperation extends SendOperation {
        byte[] src;
        ByteBuffer buffer;

        public RawOperation(byte[] src) {
            this.src = src;
            this.buffer = ByteBuffer.wrap(src);
        }

        @Override
        int doSend(WritableByteChannel channel) throws IOException {
            return channel.write(buffer);
        }

        @Override
        void prepare() {
            this.buffer = ByteBuffer.wrap(src);
        }

        @Override
        void didSend() {
        }

        @Override
        int remaining() {
            return buffer.remaining();
        }
    }

    @Override
    public void currentState(String prefix, Sync.CurrentState state, int at) {
        // Stored so every later handshake resubscribes. When a channel exists, the subscribe is
        // also sent immediately.
        states.put(prefix, new Pair<>(state, at));
        statePrefixes.add(prefix.getBytes());
        if (started && channel != null) {
            historicalSync(prefix, state, at);
        }
    }

    // Folds every entry's type hash, commitTime, hash and modTime into one XOR digest, which does
    // not depend on HashMap iteration order. It raises at to the largest commitTime seen. Example:
    // at 100 with commit times 90 and 120 sends 120. An empty state sends hash 0 and leaves at
    // unchanged.
    private void historicalSync(String prefix, Sync.CurrentState state, int at) {
        int hash = 0;
        int stateCount = 0;
        for (Map.Entry<String, Sync.CurrentState.State> stateEntry : state.map.entrySet()) {
            Sync.CurrentState.State value = stateEntry.getValue();
            hash ^= Sync.hash(value.type.getBytes());
            hash ^= value.commitTime;
            hash ^= value.hash;
            hash ^= value.modTime;
            at = Math.max(at, value.commitTime);
            stateCount++;
        }
        byte[] prefixBytes = prefix.getBytes();
        // Opcode byte, the prefix as a varstring, and two 4-byte fields (at and hash).
        int size = 1 + RawWriter.LengthOfVarString(prefixBytes) + 4 + 4;
        RawWriter w = new RawWriter();

        w.writeUnsignedIntVar(size);
        w.write(Type.HISTORICAL_SUBSCRIBE);
        w.writeVarString(prefixBytes);
        w.writeUnsignedInt32(at);
        w.writeUnsignedInt32(hash);
        byte[] msg = w.build();
        Log.i(TAG, "sending historical subscribe messages for '" + prefix + "' (" +
                msg.length + " bytes, at " + at + ", hash " + hash + ", " + stateCount + " states)");
        sendOperations.add(new RawOperation(msg));
        event.wakeup();
    }

    // Writes one STATE frame per entry, with a PATH_FOR_STATES frame before it whenever the
    // directory differs from the previous entry's. A SUBSCRIBE frame comes last. HashMap order
    // does not group directories: iterating a/x, b/y, a/z writes three path frames. Nothing is
    // sent for an unknown prefix or while disconnected.
    public void fullSync(String prefix) {
        Pair<Sync.CurrentState, Integer> stateTuple = states.get(prefix);
        if (stateTuple == null) return;
        Sync.CurrentState state = stateTuple.first;
        if (started && channel != null) {
            Log.i(TAG, "performing full sync for " + prefix);
            RawWriter w = new RawWriter();
            String dirname = null;
            for (Map.Entry<String, Sync.CurrentState.State> stateEntry : state.map.entrySet()) {
                String id = stateEntry.getKey();
                String entryDirname = Util.dirname(id);
                if (dirname == null || !dirname.equals(entryDirname)) {
                    byte[] dir = entryDirname.getBytes();
                    // The directory bytes follow the opcode without their own length prefix; the
                    // frame length covers them.
                    w.writeUnsignedIntVar(dir.length + 1);
                    w.write(Type.PATH_FOR_STATES);
                    w.write(dir);
                    dirname = entryDirname;
                }
                String basename = Util.basename(id);
                Sync.CurrentState.State value = stateEntry.getValue();
                byte[] basenameBytes = basename.getBytes();
                byte[] type = value.type.getBytes();
                int size = 1 + RawWriter.LengthOfVarString(basenameBytes) + 4;
                w.writeUnsignedIntVar(size);
                w.write(Type.STATE);
                w.writeVarString(basenameBytes);

                // Each entry's digest is the xxhash32 of its type with seed 0, XORed with
                // commitTime, hash and modTime. It is written as one unsigned 32-bit value after
                // the basename.
                int hash = Hash.xxhash32(type, 0);
                hash ^= value.commitTime;
                hash ^= value.hash;
                w.writeUnsignedInt32(hash ^ value.modTime);
            }
            byte[] prefixBytes = prefix.getBytes();
            int size = 1 + RawWriter.LengthOfVarString(prefixBytes);
            w.writeUnsignedIntVar(size);
            w.write(Type.SUBSCRIBE);
            w.writeVarString(prefixBytes);
            byte[] msg = w.build();
            Log.i(TAG, "sending full sync state and subscribe messages for '" + prefix + "' (" + msg.length + " bytes)");
            sendOperations.add(new RawOperation(msg));
            event.wakeup();
        }
    }

    @Override
    public void start() {
        // Marks the backend started and starts the keep-alive chain if none is running. It then
        // posts prefix registration to Sync's handler, using a snapshot of prefixes, and connects
        // synchronously on the caller's thread.
        Log.i(TAG, "starting PushConnection to " + hostname + ":" + port);
        started = true;
        if (!sendKeepAliveTimerActive) {
            sendKeepAliveTimerActive = true;
            handler.postDelayed(sendKeepAlive, KEEP_ALIVE_TIME);
        }
        sync.operatesOn().post(new Runnable() {
            List<String> prefixes = new ArrayList<>(PushBackend.this.prefixes);

            @Override
            public void run() {
                for (String prefix : prefixes) {
                    sync.addPrefix(prefix, intrestedInTypes, PushBackend.this);
                    // Asks Sync for each prefix's current state. Sync answers through
                    // currentState(), which records the prefix and subscribes it.
                    sync.requestCurrentState(prefix, PushBackend.this);
                }
                sync.onStable();
            }
        });
        requestStartConnection();
    }

    @Override
    public void stop() {
        // Clears states and pending updates, then posts prefix removal to Sync. The wakeup lets
        // event() see started as false and close the channel. downloads and sendDataTypeInfo are
        // kept for a later start().
        Log.i(TAG, "stopping PushConnection to " + hostname + ":" + port);
        started = false;
        states.clear();
        statePrefixes.clear();
        updates.clear();
        sync.operatesOn().post(new Runnable() {
            List<String> prefixes = new ArrayList<>(PushBackend.this.prefixes);

            @Override
            public void run() {
                for (String prefix : prefixes) {
                    sync.removePrefix(prefix, PushBackend.this);
                }
                sync.onStable();
            }
        });
        event.wakeup();
    }

    @Override
    public void destroy() {
        stop();
    }


    // Code 0 carries userId and token. Any other code is an error, and its other fields stay null.
    public static class RequestTokenResult {
        public int code = 0;
        public String userId;
        public byte[] token;

        public RequestTokenResult(int error) {
            this.code = error;
        }

        public RequestTokenResult(String userId, byte[] token) {
            this.userId = userId;
            this.token = token;
        }
    }

    // Carries the fields of CHANGE_USER_RESULT as read: a username, one byte, and a mail string.
    public static class ChangeUserResult {
        public final String userName;
        public final byte password;
        public final String mail;

        public ChangeUserResult(String userName, byte password, String mail) {

            this.userName = userName;
            this.password = password;
            this.mail = mail;
        }
    }

    // Code 0 carries the user's id, name and mail. Any other code is the server's error, and the
    // strings stay null.
    public static class LoginResult {
        public int code = 0;
        public String userId;
        public String userName;
        public String userMail;

        public LoginResult(int error) {
            this.code = error;
        }

        public LoginResult(String userId, String userName, String userMail) {
            this.userId = userId;
            this.userName = userName;
            this.userMail = userMail;
        }
    }

    // Built with code 0 by FORGOT_PASSWORD_RESULT handling, which reads no fields.
    public static class ForgotPasswordResult {
        public int code = 0;

        public ForgotPasswordResult() {
        }

        public ForgotPasswordResult(int error) {
            this.code = error;
        }
    }

    @Override
    public void event(boolean read, boolean write, boolean manually, boolean valid) {
        try {
            // The Event is reused by the next connection, so an invalid event (the cancelled key
            // of a closed earlier channel) leaves an open current channel alone.
            if (started && !valid && channel != null && channel.isOpen()) {
                event.read = true;
                event.write = !sendOperations.isEmpty();
                EventPool.get().wait(event);
                return;
            }
            // Events after stop(), or invalid while the channel is closed, close the socket
            // without scheduling a retry. This ends the connection loop.
            if (!started || !valid) {
                if (channel != null) {
                    channel.close();
                }
                if (encryptedWireConnection != null) {
                    encryptedWireConnection.close();
                }
                channel = null;
                cleanUpAfterConnection();
                return;
            }
            // Reads until nothing more arrives. Each chunk is flipped and split into frames by
            // Wire.divide, which returns the size still needed. If that exceeds the buffer, the
            // capacity doubles until it fits: 4096 with a needed 10000 becomes 16384. Otherwise
            // compact() keeps the partial frame at the front.
            if (read) {
                ArrayList<Runnable> events = new ArrayList<>();
                int nread;
                for (; ; ) {
                    if (encryptedWireConnection != null) {
                        nread = encryptedWireConnection.read(channel, buffer);
                    } else {
                        nread = channel.read(buffer);
                    }
                    if (nread <= 0) break;
                    buffer.flip();
                    int minSize = Wire.divide(buffer, MAX_MESSAGE_SIZE, wireCallback, events);
                    if (bufferSize < minSize) {
                        // grow the buffer so the pending message fits
                        while (bufferSize < minSize) bufferSize <<= 1;
                        ByteBuffer buf = buffer;
                        buffer = ByteBuffer.allocate(bufferSize);
                        // The old buffer is still flipped, so put() copies exactly its unconsumed
                        // bytes to the start of the larger buffer.
                        buffer.put(buf);
                    } else buffer.compact();
                    if (events.size() >= MAX_NUMBER_OF_BATCHED_EVENTS) {
                        dispatchEvents(events, false);
                        events = new ArrayList<>();
                    }
                }
                // Only this final batch can call onStable. Earlier full batches are posted with
                // false.
                dispatchEvents(events, doDispatch);
                doDispatch = false;
                // The EOF is thrown after dispatching what was read, so those events still reach
                // Sync before retry() closes the channel.
                if (nread < 0) {
                    throw new EOFException();
                }
                if (buffer.remaining() == 0) {
                    throw new Exception("read buffer is full, should not occur");
                }
            }
            if (write) {
                // Writes the head operation until it is done or the channel accepts nothing. A
                // partly written head stays queued, and the write flag remains set so the next
                // callback continues it. Finished operations are removed, and their didSend() is
                // posted to the main handler.
                WritableByteChannel wbc = (encryptedWireConnection == null ? channel : encryptedWireConnection.writableChannel(channel));
                for (; ; ) {
                    if (sendOperations.isEmpty())
                        break;
                    final SendOperation op = sendOperations.get(0);
                    // Null or already empty operations skip writing and are removed at once.
                    if (op != null && op.remaining() > 0) {
                        while (op.remaining() > 0) {
                            int sent = op.doSend(wbc);
                            if (sent <= 0) {
                                break;
                            }
                        }
                        if (op.remaining() > 0) {
                            break; // not done yet with this one
                        }
                    }
                    sendOperations.remove(0);
                    if (op != null)
                        sync.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                op.didSend();
                            }
                        });
                }
                // The encrypted connection is flushed only after the queue has drained completely.
                if (encryptedWireConnection != null && sendOperations.isEmpty()) {
                    encryptedWireConnection.flush(channel);
                }
            }
            // Read is always re-armed. Write is armed only while frames remain, so an idle
            // connection does not get write callbacks.
            event.read = true;
            event.write = !sendOperations.isEmpty();
            EventPool.get().wait(event);

        } catch (Exception e) {
            e.printStackTrace();
            retry();
        } catch (AssertionError e) {
            // On API 21 and later the AssertionError propagates. On older versions it is handled
            // like any other failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) throw e;
            e.printStackTrace();
            retry();
        }
    }

    // Closes the channel and encryption, reports offline if needed, and posts a new connection
    // attempt. Example: a connection that received frames and then dropped retries after 5
    // seconds; a refused connect retries after 30. After stop(), the posted attempt returns at
    // once because started is false.
    private void retry() {
        if (channel != null) try {
            channel.close();
        } catch (Exception ignore) {
        }
        if (encryptedWireConnection != null) {
            encryptedWireConnection.close();
        }
        channel = null;
        // Read before cleanUpAfterConnection resets it, because the delay depends on the old
        // value.
        boolean wasOnline = connectionOnline;
        cleanUpAfterConnection();
        if (wasOnline)
            operatesOn().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestStartConnection();
                }
            }, RETRY_DELAY_SHORT);
        else
            operatesOn().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestStartConnection();
                }
            }, RETRY_DELAY_LONG);
    }

    // Empties the queue and, only if the connection had come online, posts isOffline once and
    // resets the flag.
    private void cleanUpAfterConnection() {
        sendOperations.clear();
        if (connectionOnline) {
            connectionOnline = false;
            sync.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    sync.isOffline(PushBackend.this);
                }
            });
        }
    }

    // Posts the whole batch as one task, so its runnables run in order without other work in
    // between. onStable runs after them when flagged. An empty batch posts nothing, even when
    // doDispatch is true.
    private void dispatchEvents(final ArrayList<Runnable> events, final boolean doDispatch) {
        if (events.size() == 0) return;
        sync.operatesOn().post(new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : events) {
                    runnable.run();
                }
                if (doDispatch) {
                    sync.onStable();
                }
            }
        });
    }

    // Contract for queued frames: event() calls doSend until remaining() reaches 0, and didSend()
    // then runs on the main handler. requestStartConnection calls prepare() before resending a
    // tracked operation.
    abstract static class SendOperation {
        abstract int doSend(WritableByteChannel channel) throws IOException;

        void prepare() {
        }

        abstract void didSend();

        abstract int remaining();
    }

    // Posted to handler, so the prefix list is only changed on the backend thread. A duplicate
    // prefix is ignored. When stopped, the prefix is only stored, and start() registers it later.
    public void addPrefix(final String prefix) {
        Log.i(TAG, "adding runtime prefix: " + prefix);
        operatesOn().post(new Runnable() {
            @Override
            public void run() {
                if (prefixes.contains(prefix)) return;
                Log.i(TAG, "added runtime prefix: " + prefix);
                prefixes.add(prefix);
                if (started) {
                    sync.operatesOn().post(new Runnable() {
                        @Override
                        public void run() {
                            sync.addPrefix(prefix, intrestedInTypes, PushBackend.this);
                            sync.requestCurrentState(prefix, PushBackend.this);
                            sync.onStable();
                        }
                    });
                }
            }
        });
    }

    // Frame: varint length, RETRIEVE_ONCE, id as a varstring. A null id is passed to RawWriter as
    // null bytes.
    static RawOperation createDownloadOperation(String id) {
        RawWriter w = new RawWriter();
        byte[] idBytes = id != null ? id.getBytes() : null;
        w.writeUnsignedIntVar(1 + RawWriter.LengthOfVarString(idBytes));
        w.write(Type.RETRIEVE_ONCE);
        w.writeVarString(idBytes);
        return new RawOperation(w.build());
    }

    // Runs on handler. A second download for the same id replaces the earlier callback. The
    // request is also sent again on every reconnect until SEND_ONCE arrives.
    public void download(final String id, final Handler onceHandler, final Callback<Sync.Entry> callback) {
        operatesOn().post(new Runnable() {
            @Override
            public void run() {
                downloads.put(id, new Pair<Handler, Callback<Sync.Entry>>(onceHandler, callback));
                RawOperation op = createDownloadOperation(id);
                sendOperations.add(op);
                event.wakeup();
            }
        });
    }

    // Selects which credentials frame, if any, the next handshake sends.
    enum UserMode {
        NONE,
        CREATE_USER,
        LOGIN_WITH_PASSWORD,
        LOGIN_WITH_TOKEN,
    }

    UserMode usermode = UserMode.NONE;
    // Holds either the username or the user id, depending on usermode. passwordOrToken holds the
    // password or the token in the same way.
    private byte[] usernameOrUserId;
    private byte[] passwordOrToken;
    private byte[] mail;

    // Each callback is one-shot and is cleared by the handling of its result opcode or by
    // logout().
    Callback<LoginResult> loginCallback;
    Callback<RequestTokenResult> requestTokenCallback;
    Callback<ForgotPasswordResult> forgotPasswordResultCallback;
    Callback<ChangeUserResult> changeUserCallback;

    // changeUserCommand is requeued at each handshake until its result arrives.
    // forgotPasswordCommand is queued only once, so a disconnect before it is sent drops it.
    SendOperation changeUserCommand = null;
    SendOperation forgotPasswordCommand = null;

    // One-byte opcodes that follow the varint length in every frame, used for both directions.
    public static class Type {
        static final byte KEEP_ALIVE = 0;
        static final byte CURRENT_TIME = 1;
        static final byte TYPE = 2;
        static final byte UNTYPE = 3;
        static final byte SUBSCRIBE = 4;
        static final byte UNSUBSCRIBE = 5;
        static final byte STATE = 6;
        static final byte UPDATE = 7;
        static final byte REMOVE = 8;
        static final byte RECEIVED_UPDATE = 9;
        static final byte RECEIVED_REMOVE = 10;
        static final byte STABLE = 11;
        static final byte HISTORICAL_SUBSCRIBE = 12;
        static final byte FULL_SYNC_OF_PREFIX = 13;
        static final byte RETRIEVE_ONCE = 14;
        static final byte SEND_ONCE = 15;
        static final byte CREATE_USER = 16;
        static final byte LOGIN_WITH_PASSWORD = 17;
        static final byte LOGIN_WITH_TOKEN = 18;
        static final byte FORGOT_USERNAME = 19;
        static final byte FORGOT_PASSWORD = 20;
        static final byte CHANGE_USER = 21;
        static final byte CHANGE_USER_RESULT = 22;
        static final byte PATH_FOR_STATES = 25;
        static final byte RESET_TOKENS = 24;
        static final byte LOGIN_RESULT = 28;
        static final byte FORGOT_PASSWORD_RESULT = 29;
        static final byte REQUEST_TOKEN = 26;
        static final byte TOKEN_RESULT = 27;
    }

    // Frame: varint length, FORGOT_PASSWORD, username as a varstring, where a null username is
    // passed as null bytes. The operation is appended to the queue directly, without posting to
    // handler, and the event is woken.
    public void forgotPassword(String username, Callback<ForgotPasswordResult> forgotPasswordResultCallback) {
        byte[] usernameBytes = username != null ? username.getBytes() : null;
        int size = 1 + RawWriter.LengthOfVarString(usernameBytes);
        RawWriter w = new RawWriter();
        w.writeUnsignedIntVar(size);
        w.write(Type.FORGOT_PASSWORD);
        w.writeVarString(usernameBytes);
        forgotPasswordCommand = new RawOperation(w.build());
        this.forgotPasswordResultCallback = forgotPasswordResultCallback;
        sendOperations.add(forgotPasswordCommand);
        event.wakeup();
    }

    // Only stores the credentials and callbacks. The CREATE_USER frame goes out with the next
    // handshake in requestStartConnection, not now.
    public void createUser(String username, String password, String mail, Callback<LoginResult> loginCallback,
                           Callback<RequestTokenResult> requestTokenCallback) {
        usermode = UserMode.CREATE_USER;
        usernameOrUserId = username != null ? username.getBytes() : null;
        passwordOrToken = password != null ? password.getBytes() : null;
        this.mail = mail != null ? mail.getBytes() : null;
        this.loginCallback = loginCallback;
        this.requestTokenCallback = requestTokenCallback;
    }

    public void loginWithPassword(String username, String password, Callback<LoginResult> loginCallback,
                                  Callback<RequestTokenResult> requestTokenCallback) {
        usermode = UserMode.LOGIN_WITH_PASSWORD;
        // username and password must be non-null here, unlike in createUser.
        usernameOrUserId = username.getBytes();
        passwordOrToken = password.getBytes();
        mail = null;
        this.loginCallback = loginCallback;
        this.requestTokenCallback = requestTokenCallback;
    }

    // Clears requestTokenCallback, so handshakes in token mode send no REQUEST_TOKEN frame.
    public void loginWithToken(String username, byte[] token, Callback<LoginResult> loginCallback) {
        usermode = UserMode.LOGIN_WITH_TOKEN;
        usernameOrUserId = username.getBytes();
        passwordOrToken = token;
        Log.i(TAG, "LOGIN_WITH_TOKEN: " + passwordOrToken.length);
        mail = null;
        this.loginCallback = loginCallback;
        this.requestTokenCallback = null;
    }

    // Resets credentials and callbacks without touching an open connection. The change applies
    // from the next handshake. Queued commands stay in place.
    public void logout() {
        usermode = UserMode.NONE;
        usernameOrUserId = null;
        passwordOrToken = null;
        mail = null;
        loginCallback = null;
        requestTokenCallback = null;
        forgotPasswordResultCallback = null;
        changeUserCallback = null;
    }

    // Field order on the wire: new username, current username, password, new password. Null
    // strings are passed as null bytes. The command is queued now and requeued at each handshake
    // until CHANGE_USER_RESULT clears it.
    public void changeUser(String username, String password, String newpassword, String newusername, Callback<ChangeUserResult> changeUserCallback) {
        RawWriter w = new RawWriter();

        byte[] usernameArray = username != null ? username.getBytes() : null;
        byte[] passwordArray = password != null ? password.getBytes() : null;
        byte[] newpasswordArray = newpassword != null ? newpassword.getBytes() : null;
        byte[] newusernameArray = newusername != null ? newusername.getBytes() : null;
        int size = 1 +
                RawWriter.LengthOfVarString(newusernameArray) +
                RawWriter.LengthOfVarString(usernameArray) +
                RawWriter.LengthOfVarString(passwordArray) +
                RawWriter.LengthOfVarString(newpasswordArray);
        w.writeUnsignedIntVar(size);
        w.write(Type.CHANGE_USER);
        w.writeVarString(newusernameArray);
        w.writeVarString(usernameArray);
        w.writeVarString(passwordArray);
        w.writeVarString(newpasswordArray);
        this.changeUserCallback = changeUserCallback;
        changeUserCommand = new RawOperation(w.build());
        sendOperations.add(changeUserCommand);
        event.wakeup();
    }
}
