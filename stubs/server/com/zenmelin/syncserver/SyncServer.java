/*
 * Stand-in for the app's sync server (the real one can't be had), written from what the client
 * sends and expects: com.zenmelin.sync.PushBackend, Sync, SyncDefault and EncryptedWireConnection.
 * Plain JVM, no Android classes. Keeps accounts and entries in memory, loads the catalogue from
 * a data file at start, and speaks the encrypted layer when it is given a signing key.
 */
package com.zenmelin.syncserver;

import com.zenmelin.hash.Hash;
import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class SyncServer implements AutoCloseable {
    public static final int DEFAULT_PORT = 8086;
    /** SYNC_DEBUG set in the environment logs every message. */
    static final boolean DEBUG = System.getenv("SYNC_DEBUG") != null;

    // Opcodes as the client's PushBackend.Type has them.
    static final byte KEEP_ALIVE = 0, CURRENT_TIME = 1, TYPE = 2, SUBSCRIBE = 4, STATE = 6, UPDATE = 7,
            REMOVE = 8, RECEIVED_UPDATE = 9, RECEIVED_REMOVE = 10, STABLE = 11, HISTORICAL_SUBSCRIBE = 12,
            FULL_SYNC_OF_PREFIX = 13, RETRIEVE_ONCE = 14, SEND_ONCE = 15, CREATE_USER = 16,
            LOGIN_WITH_PASSWORD = 17, LOGIN_WITH_TOKEN = 18, FORGOT_PASSWORD = 20, CHANGE_USER = 21,
            CHANGE_USER_RESULT = 22, PATH_FOR_STATES = 25, REQUEST_TOKEN = 26, TOKEN_RESULT = 27,
            LOGIN_RESULT = 28, FORGOT_PASSWORD_RESULT = 29;

    // Result codes the account dialogs read: 1 name taken (also: wrong login), 2 password
    // rejected, 3 mail taken.
    static final int OK = 0, NAME_TAKEN = 1, WRONG_LOGIN = 1, PASSWORD_REJECTED = 2, MAIL_TAKEN = 3;
    /** A password shorter than this is rejected. */
    public static final int MIN_PASSWORD_LENGTH = 6;

    private final int port;
    private final File catalogue;
    private final File signKey;
    private SecureLayer.Key key;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private final SecureRandom random = new SecureRandom();

    // All below is guarded by this.
    private final List<Connection> connections = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Keyed by owner id (empty for shared entries) + "\n" + entry id. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private int lastCommit = 0;

    static final class Account {
        final String id;
        String name, password, mail, resetCode;
        final Set<String> tokens = new HashSet<>();

        Account(String id, String name, String password, String mail) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.mail = mail;
        }
    }

    /** A stored entry; a null payload is a tombstone. owner is null for shared entries. */
    static final class Entry {
        final String id, type;
        final byte[] payload;
        final int hash, modTime, commitTime;
        final Account owner;

        Entry(String id, String type, byte[] payload, int modTime, int commitTime, Account owner) {
            this.id = id;
            this.type = type;
            this.payload = payload;
            this.hash = payload == null ? 0 : Hash.xxhash32(payload, 0);
            this.modTime = modTime;
            this.commitTime = commitTime;
            this.owner = owner;
        }

        /** The per-entry hash the client sends in STATE and XORs into HISTORICAL_SUBSCRIBE. */
        int stateHash() {
            return Hash.xxhash32(type.getBytes(StandardCharsets.UTF_8), 0) ^ commitTime ^ hash ^ modTime;
        }
    }

    /**
     * @param port      port on 127.0.0.1 (0 picks a free one, see getPort())
     * @param catalogue data file loaded at start, or null for none
     * @param signKey   file with the Ed25519 key (see sign-key.txt); null speaks plaintext
     */
    public SyncServer(int port, File catalogue, File signKey) {
        this.port = port;
        this.catalogue = catalogue;
        this.signKey = signKey;
    }

    /** Loads the catalogue and returns once the server listens. */
    public synchronized void start() throws IOException {
        if (signKey != null)
            key = SecureLayer.Key.read(signKey);
        if (catalogue != null) {
            int now = nextCommitTime();
            for (Catalogue.Item item : Catalogue.load(catalogue))
                entries.put(key(null, item.id), new Entry(item.id, item.type, item.payload, now, now, null));
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        acceptThread = new Thread(this::acceptLoop, "sync-server-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("listening on 127.0.0.1:" + getPort() + (key != null ? " (encrypted)" : " (plaintext)"));
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    /** Stops listening and closes every connection. */
    public void stop() {
        ServerSocket socket;
        List<Connection> open;
        synchronized (this) {
            socket = serverSocket;
            open = new ArrayList<>(connections);
        }
        try {
            if (socket != null) socket.close();
        } catch (IOException ignore) {
        }
        for (Connection c : open) c.close();
        if (acceptThread != null) {
            try {
                acceptThread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** Closes the open connections but keeps listening, as a dropped network would. */
    public void dropConnections() {
        List<Connection> open;
        synchronized (this) {
            open = new ArrayList<>(connections);
        }
        for (Connection c : open) c.close();
    }

    /**
     * Commits an entry as if another client had sent it (payload null removes it) and relays it
     * to the subscribers. Ids under "user/" are not shared and can't be set this way.
     */
    public synchronized void commit(String id, String type, byte[] payload) {
        if (isUserId(id)) throw new IllegalArgumentException("user entries belong to an account");
        Entry old = entries.get(key(null, id));
        store(null, new Entry(id, payload != null ? type : old != null ? old.type : type, payload,
                (int) (System.currentTimeMillis() / 1000L), nextCommitTime(), null));
    }

    /** The stored payload of an account's entry (null if none), as a client of it would get it. */
    public synchronized byte[] payloadOf(String userName, String id) {
        Account owner = isUserId(id) ? accountByName(userName) : null;
        Entry e = owner != null || !isUserId(id) ? entries.get(key(owner, id)) : null;
        return e != null ? e.payload : null;
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Connection c = new Connection(socket);
            synchronized (this) {
                connections.add(c);
            }
            Thread t = new Thread(c, "sync-server-connection");
            t.setDaemon(true);
            t.start();
        }
    }

    static void log(String message) {
        System.out.println("[sync-server] " + message);
    }

    private static String key(Account owner, String id) {
        return (owner != null ? owner.id : "") + "\n" + id;
    }

    private static boolean isUserId(String id) {
        return id.startsWith("user/");
    }

    private static boolean inPrefix(String id, String prefix) {
        return id.length() > prefix.length() && id.charAt(prefix.length()) == '/' && id.startsWith(prefix);
    }

    /** Commit times are unix seconds, strictly increasing, so "after at" never misses one. */
    private int nextCommitTime() {
        lastCommit = Math.max((int) (System.currentTimeMillis() / 1000L), lastCommit + 1);
        return lastCommit;
    }

    private Account accountByNameOrMail(String nameOrMail) {
        for (Account a : accounts.values())
            if (a.name.equals(nameOrMail)) return a;
        for (Account a : accounts.values())
            if (!a.mail.isEmpty() && a.mail.equalsIgnoreCase(nameOrMail)) return a;
        return null;
    }

    private Account accountByName(String name) {
        for (Account a : accounts.values())
            if (a.name.equals(name)) return a;
        return null;
    }

    private Account accountByMail(String mail) {
        for (Account a : accounts.values())
            if (a.mail.equalsIgnoreCase(mail)) return a;
        return null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    /** Stores an entry (or tombstone) and relays it to every other subscriber that may see it. */
    private void store(Connection from, Entry e) {
        entries.put(key(e.owner, e.id), e);
        byte[] msg = e.payload != null ? updateMessage(e) : message(w -> {
            w.write(REMOVE);
            varString(w, e.id);
        });
        // STABLE after the change is what makes the client apply it.
        for (Connection c : connections)
            if (c != from && c.sees(e))
                for (String prefix : c.subscribed)
                    if (inPrefix(e.id, prefix)) {
                        c.send(msg);
                        c.send(stableMessage(prefix, lastCommit));
                    }
    }

    /** The visible entries of a prefix, oldest commit first. */
    private List<Entry> entriesOf(Connection c, String prefix) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : entries.values())
            if (inPrefix(e.id, prefix) && c.sees(e)) list.add(e);
        list.sort(Comparator.comparingInt(e -> e.commitTime));
        return list;
    }

    // ---- messages: a varint body length, the opcode, the fields ----

    interface Body {
        void write(RawWriter w);
    }

    static byte[] message(Body body) {
        RawWriter b = new RawWriter();
        body.write(b);
        byte[] bytes = b.build();
        RawWriter w = new RawWriter(bytes.length + 9);
        w.writeUnsignedIntVar(bytes.length);
        w.write(bytes);
        return w.build();
    }

    static void varString(RawWriter w, String s) {
        w.writeVarString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String readString(RawReader r) {
        byte[] b = r.readVarBytes();
        return b != null ? new String(b, StandardCharsets.UTF_8) : "";
    }

    static byte[] updateMessage(Entry e) {
        return message(w -> {
            w.write(UPDATE);
            varString(w, e.id);
            w.writeUnsignedInt32(e.modTime);
            w.writeUnsignedInt32(e.commitTime);
            varString(w, e.type);
            w.writeUnsignedInt32(e.hash);
            w.writeVarString(e.payload);
        });
    }

    static byte[] stableMessage(String prefix, int at) {
        return message(w -> {
            w.write(STABLE);
            varString(w, prefix);
            w.writeUnsignedInt32(at);
        });
    }

    static byte[] loginResult(int code, Account a) {
        return message(w -> {
            w.write(LOGIN_RESULT);
            w.writeUnsignedInt32(code);
            if (code == OK) {
                varString(w, a.id);
                varString(w, a.name);
                varString(w, a.mail);
            }
        });
    }

    // ---- one client connection: a reader thread, and a writer thread fed by a queue ----

    final class Connection implements Runnable {
        private final Socket socket;
        private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        private final byte[] end = new byte[0];
        private volatile boolean closed;
        private SecureLayer secure;
        private OutputStream rawOut;
        // Guarded by SyncServer.this.
        Account account;
        final Set<String> types = new HashSet<>();
        final Set<String> subscribed = new HashSet<>();
        final Map<String, Integer> states = new HashMap<>();
        String statePath = "";

        Connection(Socket socket) {
            this.socket = socket;
        }

        boolean sees(Entry e) {
            return e.owner == null || e.owner == account;
        }

        void send(byte[] message) {
            if (DEBUG) log("send " + message.length + " bytes, opcode " + message[message[0] < 0 ? 2 : 1]);
            if (!closed) out.add(message);
        }

        void close() {
            if (closed) return;
            closed = true;
            out.add(end);
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            synchronized (SyncServer.this) {
                connections.remove(this);
            }
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                rawOut = new BufferedOutputStream(socket.getOutputStream());
                if (key != null) {
                    secure = SecureLayer.handshake(key, in, rawOut);
                    in = secure.input(in);
                }
                Thread writer = new Thread(this::writeLoop, "sync-server-writer");
                writer.setDaemon(true);
                writer.start();
                DataInputStream din = new DataInputStream(in);
                byte[] magic = new byte[4];
                din.readFully(magic);
                int version = din.readInt();
                if (!"sync".equals(new String(magic, StandardCharsets.US_ASCII)) || version != 5)
                    throw new IOException("not a sync client (version " + version + ")");
                String domain = new String(readBytes(din, readVarint(din)), StandardCharsets.UTF_8);
                String agent = new String(readBytes(din, readVarint(din)), StandardCharsets.UTF_8);
                log("client connected: domain " + domain + ", " + agent);
                // The first message marks the connection online at the client.
                send(message(w -> {
                    w.write(CURRENT_TIME);
                    w.writeUnsignedInt32((int) (System.currentTimeMillis() / 1000L));
                }));
                while (!closed) {
                    byte[] body = readBytes(din, readVarint(din));
                    if (body.length > 0)
                        handle(new RawReader(body));
                }
            } catch (EOFException ignore) {
            } catch (Exception e) {
                if (!closed) log("connection ended: " + e);
            } finally {
                close();
            }
        }

        private void writeLoop() {
            try {
                ByteArrayOutputStream batch = new ByteArrayOutputStream();
                while (true) {
                    byte[] m = out.take();
                    if (m == end) return;
                    batch.reset();
                    batch.write(m);
                    while (batch.size() < 65536 && (m = out.peek()) != null && m != end)
                        batch.write(out.poll());
                    if (secure != null)
                        secure.write(rawOut, batch.toByteArray());
                    else
                        batch.writeTo(rawOut);
                    rawOut.flush();
                }
            } catch (Exception e) {
                close();
            }
        }

        private void handle(RawReader r) {
            byte opcode = r.readByte();
            if (DEBUG) log("got opcode " + opcode + " (" + r.remaining() + " bytes)");
            synchronized (SyncServer.this) {
                switch (opcode) {
                    case KEEP_ALIVE:
                    case CURRENT_TIME:
                        break;
                    case TYPE:
                        types.add(readString(r));
                        break;
                    case UPDATE: {
                        String id = readString(r);
                        int modTime = r.readInteger();
                        String type = readString(r);
                        int hash = r.readInteger();
                        byte[] payload = r.readVarBytes();
                        if (r.isValid() && payload != null) update(id, modTime, type, hash, payload);
                        break;
                    }
                    case REMOVE: {
                        String id = readString(r);
                        int modTime = r.readInteger();
                        if (r.isValid()) remove(id, modTime);
                        break;
                    }
                    case HISTORICAL_SUBSCRIBE: {
                        String prefix = readString(r);
                        int at = r.readInteger();
                        int hash = r.readInteger();
                        if (r.isValid()) historicalSubscribe(prefix, at, hash);
                        break;
                    }
                    case PATH_FOR_STATES:
                        statePath = new String(r.remainingBytes(), StandardCharsets.UTF_8);
                        break;
                    case STATE: {
                        String base = readString(r);
                        int hash = r.readInteger();
                        if (r.isValid()) states.put(statePath + "/" + base, hash);
                        break;
                    }
                    case SUBSCRIBE:
                        subscribe(readString(r));
                        break;
                    case RETRIEVE_ONCE:
                        retrieve(readString(r));
                        break;
                    case CREATE_USER:
                        createUser(readString(r), readString(r), readString(r));
                        break;
                    case LOGIN_WITH_PASSWORD:
                        loginWithPassword(readString(r), readString(r));
                        break;
                    case LOGIN_WITH_TOKEN:
                        loginWithToken(readString(r), r.readVarBytes());
                        break;
                    case REQUEST_TOKEN:
                        requestToken();
                        break;
                    case FORGOT_PASSWORD:
                        forgotPassword(readString(r));
                        break;
                    case CHANGE_USER:
                        changeUser(readString(r), readString(r), readString(r), readString(r));
                        break;
                    default:
                        log("ignored opcode " + opcode);
                }
            }
        }

        private void update(String id, int modTime, String type, int hash, byte[] payload) {
            if (isUserId(id) && account == null) {
                log("refused " + id + ": not logged in");
                return;
            }
            Entry e = new Entry(id, type, payload, modTime, nextCommitTime(), isUserId(id) ? account : null);
            // The client checks the id, the hash it sent and the modTime it sent (as oldMod).
            send(message(w -> {
                w.write(RECEIVED_UPDATE);
                varString(w, id);
                w.writeUnsignedInt32(modTime);
                w.writeUnsignedInt32(e.commitTime);
                varString(w, type);
                w.writeUnsignedInt32(hash);
                w.writeUnsignedInt32(modTime);
            }));
            store(this, e);
        }

        private void remove(String id, int modTime) {
            if (isUserId(id) && account == null) {
                log("refused removal of " + id + ": not logged in");
                return;
            }
            Account owner = isUserId(id) ? account : null;
            Entry old = entries.get(key(owner, id));
            Entry e = new Entry(id, old != null ? old.type : "", null, modTime, nextCommitTime(), owner);
            send(message(w -> {
                w.write(RECEIVED_REMOVE);
                varString(w, id);
                w.writeUnsignedInt32(modTime);
            }));
            store(this, e);
        }

        private boolean counted(Entry e) {
            return e.payload != null && (types.isEmpty() || types.contains(e.type));
        }

        /**
         * Sends every entry of the prefix committed after at (tombstones too), then STABLE. When
         * the client's state hash differs from what the server held at that time (another
         * account's data, a data reset), asks for a full sync instead.
         */
        private void historicalSubscribe(String prefix, int at, int clientHash) {
            if (isUserId(prefix + "/") && account == null) {
                send(stableMessage(prefix, at));
                return;
            }
            List<Entry> list = entriesOf(this, prefix);
            int hash = 0;
            for (Entry e : list)
                if (e.commitTime <= at && counted(e)) hash ^= e.stateHash();
            if (hash != clientHash) {
                send(message(w -> {
                    w.write(FULL_SYNC_OF_PREFIX);
                    varString(w, prefix);
                }));
                return;
            }
            for (Entry e : list)
                if (e.commitTime > at) send(e.payload != null ? updateMessage(e) : message(w -> {
                    w.write(REMOVE);
                    varString(w, e.id);
                }));
            send(stableMessage(prefix, lastCommit));
            subscribed.add(prefix);
        }

        /** After a full sync's STATE list: sends what differs, removes what the server lacks. */
        private void subscribe(String prefix) {
            Map<String, Integer> client = new HashMap<>();
            states.entrySet().removeIf(s -> {
                if (!inPrefix(s.getKey(), prefix)) return false;
                client.put(s.getKey(), s.getValue());
                return true;
            });
            if (!(isUserId(prefix + "/") && account == null)) {
                for (Entry e : entriesOf(this, prefix)) {
                    if (e.payload == null) continue;
                    Integer h = client.remove(e.id);
                    if (h == null || h != e.stateHash()) send(updateMessage(e));
                }
                for (String id : client.keySet())
                    send(message(w -> {
                        w.write(REMOVE);
                        varString(w, id);
                    }));
                subscribed.add(prefix);
            }
            send(stableMessage(prefix, lastCommit));
        }

        /** Photos: "photo/beer/<base>.<version>.jpg" is served from "photo/beer/<base>.jpg". */
        private void retrieve(String id) {
            Entry e = entries.get(key(isUserId(id) ? account : null, id));
            if (e == null && id.matches("photo/.*/[^/]+\\.[^./]+\\.jpg"))
                e = entries.get(key(null, id.replaceFirst("\\.[^./]+\\.jpg$", ".jpg")));
            if (e == null || e.payload == null || !sees(e)) {
                log("nothing stored for " + id);
                return;
            }
            Entry found = e;
            send(message(w -> {
                w.write(SEND_ONCE);
                varString(w, id);
                w.writeUnsignedInt32(found.modTime);
                w.writeUnsignedInt32(found.hash);
                w.writeVarString(found.payload);
            }));
        }

        /** Anonymous accounts send this at every start: the same name and password log in. */
        private void createUser(String name, String password, String mail) {
            Account a = accountByName(name);
            int code = OK;
            if (a != null || name.isEmpty()) {
                if (a == null || !a.password.equals(password)) code = NAME_TAKEN;
            } else if (password.length() < MIN_PASSWORD_LENGTH) {
                code = PASSWORD_REJECTED;
            } else if (!mail.isEmpty() && accountByMail(mail) != null) {
                code = MAIL_TAKEN;
            } else {
                String id;
                do id = "u" + randomHex(8); while (accounts.containsKey(id));
                a = new Account(id, name, password, mail);
                accounts.put(id, a);
                log("account created: " + name);
            }
            account = code == OK ? a : null;
            send(loginResult(code, a));
        }

        private void loginWithPassword(String nameOrMail, String password) {
            Account a = accountByNameOrMail(nameOrMail);
            boolean ok = a != null && (a.password.equals(password) || password.equals(a.resetCode));
            if (ok && password.equals(a.resetCode)) {
                a.password = password;
                a.resetCode = null;
            }
            account = ok ? a : null;
            send(loginResult(ok ? OK : WRONG_LOGIN, a));
        }

        private void loginWithToken(String userId, byte[] token) {
            Account a = accounts.get(userId);
            boolean ok = a != null && token != null && a.tokens.contains(hex(token));
            account = ok ? a : null;
            send(loginResult(ok ? OK : WRONG_LOGIN, a));
        }

        private void requestToken() {
            Account a = account;
            byte[] token = new byte[32];
            random.nextBytes(token);
            if (a != null) a.tokens.add(hex(token));
            send(message(w -> {
                w.write(TOKEN_RESULT);
                w.writeUnsignedInt32(a != null ? OK : WRONG_LOGIN);
                if (a != null) {
                    w.writeVarString(a.id.getBytes(StandardCharsets.UTF_8));
                    w.writeVarString(token);
                }
            }));
        }

        /** "Mails" a reset code (printed on the server's output) that logs in once as password. */
        private void forgotPassword(String nameOrMail) {
            Account a = accountByNameOrMail(nameOrMail);
            if (a != null && !a.mail.isEmpty()) {
                a.resetCode = randomHex(4);
                log("mail to " + a.mail + ": log in as " + a.name + " with password " + a.resetCode);
            }
            send(message(w -> w.write(FORGOT_PASSWORD_RESULT)));
        }

        /**
         * The wire order is current password, new name, new password, new mail (empty = keep).
         * Echoes the stored name and mail; the password code is 0 ok, 1 wrong current password,
         * 2 new password rejected.
         */
        private void changeUser(String password, String newName, String newPassword, String newMail) {
            Account a = account;
            byte code = 0;
            if (a == null || !a.password.equals(password)) {
                code = 1;
            } else {
                if (!newName.isEmpty() && accountByName(newName) == null) a.name = newName;
                if (!newPassword.isEmpty()) {
                    if (newPassword.length() < MIN_PASSWORD_LENGTH) code = 2;
                    else a.password = newPassword;
                }
                if (!newMail.isEmpty() && accountByMail(newMail) == null) a.mail = newMail;
            }
            byte passwordCode = code;
            send(message(w -> {
                w.write(CHANGE_USER_RESULT);
                varString(w, a != null ? a.name : "");
                w.write(passwordCode);
                varString(w, a != null ? a.mail : "");
            }));
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** Prefix-length varint as RawWriter.writeUnsignedIntVar writes it. */
    static long readVarint(DataInputStream in) throws IOException {
        int first = in.readUnsignedByte();
        int extra = Math.min(8, Integer.numberOfLeadingZeros(~first << 24));
        long value = extra >= 8 ? 0 : first & (0xff >>> (extra + 1));
        for (int i = 0; i < extra; i++)
            value = (value << 8) | in.readUnsignedByte();
        return value;
    }

    static byte[] readBytes(DataInputStream in, long length) throws IOException {
        if (length < 0 || length > 10 * 0x100000) throw new IOException("message too long: " + length);
        byte[] b = new byte[(int) length];
        in.readFully(b);
        return b;
    }

    /** java ... com.zenmelin.syncserver.SyncServer [port] [catalogue file] [key file, or - for plaintext] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File catalogue = new File(args.length > 1 ? args[1] : "stubs/server/catalogue.txt");
        String signKey = args.length > 2 ? args[2] : "stubs/server/sign-key.txt";
        SyncServer server = new SyncServer(port, catalogue, "-".equals(signKey) ? null : new File(signKey));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.acceptThread.join();
    }
}
