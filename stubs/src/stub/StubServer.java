// Stand-in for the Northwind Go server (the real one does not exist): a small working server on
// loopback UDP that speaks the client's protocol (datagram.DatagramSession + codec records).
package stub;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server. Run: java stub.StubServer [DATA_DIR [PORT]] (defaults stubs/data 9000), or
 * mvn -q test-compile exec:java@stub. Type alert TEXT, close TEXT, update URL, sessions or quit.
 * In tests: StubServer s = new StubServer(new File("stubs/data"), 0).start(); s.getPort(); s.stop().
 *
 * DATA_DIR holds accounts.txt (see Accounts) and optionally server.properties (settings below, and
 * lines service.MARKER=stub.ClassName that plug in further services). /blowfish.dat (the standard
 * Blowfish tables) must be on the classpath.
 */
public final class StubServer {

    private final File dataDir;
    private final int requestedPort;
    private final Properties settings = new Properties();
    private final Map<Integer, Service> services = new ConcurrentHashMap<Integer, Service>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    private final Random random = new Random();
    private volatile PrintStream log = System.out;
    private boolean trace;

    private Accounts accounts;
    private Object[] blowfishTables;
    private byte[] messageSecret;
    private int serverVersion;
    private int controlInterval;
    private long resendMillis;
    private int maxResends;
    private long idleMillis;

    private DatagramSocket socket;
    private volatile boolean running;
    private Thread receiver;
    private Thread timer;

    public StubServer(File dataDir, int port) {
        this.dataDir = dataDir;
        this.requestedPort = port;
        register(0, new SessionService(this));
        register(37, new WagersLoginService(this));
    }

    public StubServer(String dataDir, int port) {
        this(new File(dataDir), port);
    }

    // ---- setup ----

    /** Adds (or replaces) the service for a marker; may be called before or after start. */
    public void register(int marker, Service service) {
        services.put(Integer.valueOf(marker), service);
    }

    public Service service(int marker) {
        return services.get(Integer.valueOf(marker));
    }

    /** Where log lines go; null for none. */
    public void setLog(PrintStream out) {
        this.log = out;
    }

    /** Reads the data directory, binds the socket and starts the receive and timer threads. */
    public synchronized StubServer start() throws IOException {
        if (running) {
            return this;
        }
        File config = new File(dataDir, "server.properties");
        if (config.isFile()) {
            InputStream in = new FileInputStream(config);
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        }
        accounts = Accounts.load(new File(dataDir, "accounts.txt"));
        blowfishTables = readBlowfishTables();
        messageSecret = Records.bytes(setting("messageSecret", "PLACEHOLDER_KEY_"));
        serverVersion = setting("serverVersion", 400);
        controlInterval = setting("controlInterval", 2);
        resendMillis = setting("resendMillis", 1000);
        maxResends = setting("maxResends", 30);
        idleMillis = setting("idleSeconds", 60) * 1000L;
        trace = "yes".equalsIgnoreCase(setting("trace", "no"));
        loadServices();

        InetAddress bind = InetAddress.getByName(setting("bindAddress", "127.0.0.1"));
        socket = new DatagramSocket(new InetSocketAddress(bind, requestedPort));
        running = true;
        receiver = new Thread(new Runnable() {
            public void run() {
                receiveLoop();
            }
        }, "stub-receive");
        timer = new Thread(new Runnable() {
            public void run() {
                timerLoop();
            }
        }, "stub-timer");
        receiver.setDaemon(true);
        timer.setDaemon(true);
        receiver.start();
        timer.start();
        log("listening on " + bind.getHostAddress() + ":" + getPort() + " (data " + dataDir + ", "
                + accounts.all().size() + " accounts, services " + new ArrayList<Integer>(services.keySet()) + ")");
        return this;
    }

    /** Ends every session (FIN) and closes the socket. */
    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            for (Session session : sessions()) {
                session.end(true, "server stopping");
            }
            running = false;
            socket.close();
        }
        try {
            receiver.join(2000);
            timer.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped");
    }

    private void loadServices() {
        for (String key : settings.stringPropertyNames()) {
            if (!key.startsWith("service.")) {
                continue;
            }
            int marker = Integer.parseInt(key.substring("service.".length()).trim());
            String className = settings.getProperty(key).trim();
            try {
                Class<?> type = Class.forName(className);
                Object service;
                try {
                    service = type.getConstructor(StubServer.class).newInstance(this);
                } catch (NoSuchMethodException e) {
                    service = type.getConstructor().newInstance();
                }
                register(marker, (Service) service);
            } catch (Exception e) {
                throw new IllegalStateException("cannot load " + key + "=" + className + ": " + e, e);
            }
        }
    }

    /** /blowfish.dat: 18 + 4 * 256 big-endian ints (P-array, S-boxes), read like GameCanvas.readSeedTables. */
    private static Object[] readBlowfishTables() throws IOException {
        InputStream resource = StubServer.class.getResourceAsStream("/blowfish.dat");
        if (resource == null) {
            throw new IOException("/blowfish.dat is not on the classpath (the build generates it into target/classes)");
        }
        DataInputStream input = new DataInputStream(resource);
        try {
            int[] sizes = {18, 256, 256, 256, 256};
            Object[] tables = new Object[sizes.length];
            for (int i = 0; i < sizes.length; i++) {
                int[] table = new int[sizes[i]];
                for (int j = 0; j < table.length; j++) {
                    table[j] = input.readInt();
                }
                tables[i] = table;
            }
            return tables;
        } finally {
            input.close();
        }
    }

    // ---- what services and sessions use ----

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The data directory: services read their plain data files from it. */
    public File dataDir() {
        return dataDir;
    }

    public Accounts accounts() {
        return accounts;
    }

    /** A setting from server.properties, or fallback. */
    public String setting(String key, String fallback) {
        return settings.getProperty(key, fallback).trim();
    }

    public int setting(String key, int fallback) {
        return Integer.parseInt(setting(key, Integer.toString(fallback)));
    }

    /** The sessions now open (all of them, logged in or not). */
    public List<Session> sessions() {
        return new ArrayList<Session>(sessions.values());
    }

    /** The sessions that have logged in: the ones to push records to. */
    public List<Session> loggedInSessions() {
        List<Session> list = new ArrayList<Session>();
        for (Session session : sessions.values()) {
            if (session.account() != null && session.isOpen()) {
                list.add(session);
            }
        }
        return list;
    }

    int serverVersion() {
        return serverVersion;
    }

    int controlInterval() {
        return controlInterval;
    }

    long resendMillis() {
        return resendMillis;
    }

    int maxResends() {
        return maxResends;
    }

    long idleMillis() {
        return idleMillis;
    }

    byte[] messageSecret() {
        return messageSecret;
    }

    Object[] blowfishTables() {
        return blowfishTables;
    }

    public void log(String line) {
        PrintStream out = log;
        if (out != null) {
            out.println("[stub] " + line);
        }
    }

    void trace(String line) {
        if (trace) {
            log(line);
        }
    }

    // ---- operator commands (console, or call them from tests) ----

    /** (0,4) alert to every logged-in session; returns how many got it. */
    public int alertAll(String text) {
        List<Session> list = loggedInSessions();
        for (Session session : list) {
            session.alert(text);
        }
        return list.size();
    }

    /** (0,5) server close to every session; each ends once the client acks (or after 5 s). */
    public int closeAll(String reason) {
        List<Session> list = sessions();
        for (Session session : list) {
            session.closeByServer(reason);
        }
        return list.size();
    }

    /** (0,6) software update to every session. */
    public int updateAll(String url) {
        List<Session> list = sessions();
        for (Session session : list) {
            session.update(url);
        }
        return list.size();
    }

    /** Runs one console line (alert TEXT, close TEXT, update URL, sessions, quit) and returns the answer. */
    public String command(String line) {
        line = line.trim();
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        if (word.equals("alert")) {
            return "alert sent to " + alertAll(rest) + " session(s)";
        } else if (word.equals("close")) {
            return "close sent to " + closeAll(rest.isEmpty() ? "Closed by the operator" : rest) + " session(s)";
        } else if (word.equals("update")) {
            return "update sent to " + updateAll(rest) + " session(s)";
        } else if (word.equals("sessions")) {
            StringBuilder text = new StringBuilder(sessions.size() + " session(s)");
            for (Session session : sessions()) {
                text.append("\n  ").append(session);
            }
            return text.toString();
        } else if (word.equals("quit")) {
            stop();
            return "bye";
        } else if (word.isEmpty()) {
            return "";
        }
        return "commands: alert TEXT | close TEXT | update URL | sessions | quit";
    }

    // ---- the datagram socket ----

    void transmit(byte[] data, int length, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, length, to));
        } catch (IOException e) {
            if (running) {
                log("send to " + to + " failed: " + e);
            }
        }
    }

    void removeSession(Session session, String why) {
        if (sessions.remove(Integer.valueOf(session.id())) != null) {
            log("session " + session.id() + " ended: " + why);
            for (Service service : services.values()) {
                try {
                    service.closed(session);
                } catch (RuntimeException e) {
                    log("service closed() failed: " + e);
                }
            }
        }
    }

    /** Called by SessionService once a login was accepted. */
    void sessionOpened(Session session) {
        for (Service service : services.values()) {
            try {
                service.opened(session);
            } catch (RuntimeException e) {
                log("service opened() failed: " + e);
            }
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (running) {
                    log("receive failed: " + e);
                }
                continue;
            }
            int length = packet.getLength();
            if (length < Wire.HEADER) {
                continue;
            }
            byte[] data = Arrays.copyOf(buffer, length);
            Wire.decode(data);
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            trace("in  " + from.getPort() + " " + Wire.describe(data, length));
            try {
                onPacket(data, length, from);
            } catch (RuntimeException e) {
                log("packet from " + from + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    private void onPacket(byte[] data, int length, InetSocketAddress from) {
        int id = Wire.sessionId(data);
        if (id == 0) {
            boolean syn = (data[0] & Wire.F_HELLO) != 0 && length >= 10 && Wire.u16(data, 8) == Wire.SYN_MAGIC;
            if (syn) {
                openSession(from);
            }
            return;
        }
        Session session = sessions.get(Integer.valueOf(id));
        if (session != null) {
            session.receive(data, length, from);
        } else if ((data[0] & Wire.F_FIN) == 0) {
            // a session this server does not know (e.g. it was restarted): tell the client it is over
            transmit(Wire.control(Wire.F_FIN, data[1] & Wire.H_PEER, id, 0, 0), Wire.HEADER, from);
        }
    }

    /** Client SYN: a new session, answered with SYN-ACK and then the control packet. */
    private void openSession(InetSocketAddress from) {
        for (Session session : sessions.values()) {
            if (session.address().equals(from) && session.isHandshaking()) {
                session.sendHandshake(); // the same client asking again
                return;
            }
        }
        int id;
        do {
            id = 1 + random.nextInt(0xFFFF);
        } while (sessions.containsKey(Integer.valueOf(id)));
        Session session = new Session(this, id, from);
        sessions.put(Integer.valueOf(id), session);
        log("session " + id + " opened from " + from);
        session.sendHandshake();
        session.sendControl();
    }

    private void timerLoop() {
        while (running) {
            long now = System.currentTimeMillis();
            for (Session session : sessions()) {
                try {
                    session.tick(now);
                } catch (RuntimeException e) {
                    log("timer failed for session " + session.id() + ": " + e);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        String dataDir = args.length > 0 ? args[0] : "stubs/data";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        final StubServer server = new StubServer(dataDir, port).start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                server.stop();
            }
        }));
        System.out.println(server.command("help"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = console.readLine()) != null) {
            String answer = server.command(line);
            if (!answer.isEmpty()) {
                System.out.println(answer);
            }
        }
        // no console (stdin closed): keep serving until the process is stopped
        while (server.running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
