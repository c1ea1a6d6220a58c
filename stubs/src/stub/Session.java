// Stand-in for the Northwind Go server (the real one does not exist): the server's end of one
// client session -- the datagram link (seq, acks, resends, pings) and the record layer on top.
package stub;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import codec.BlowfishCipher;
import codec.ByteReader;
import codec.Connection;
import codec.ProtocolHandler;
import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * One client session. It is a codec.Connection so that codec.RecordBuffer writes records into it
 * the way it writes them into the client's datagram.DatagramSession.
 *
 * To send a record: RecordBuffer r = session.record(); r.add(Records.INT32, (short) 217, 400);
 * session.send(r, marker, tag); (a RecordBuffer is spent once sent). Records with marker 0 go on
 * fragment channel 0, all others on channel 3. Once the session has logged in, everything is
 * Blowfish-encrypted both ways.
 */
public final class Session extends Connection {

    /** The peer flags (flagsHigh & 3) this server puts in every packet; the client echoes them. */
    static final int PEER_FLAGS = 1;

    private static final int HANDSHAKE = 0;
    private static final int OPEN = 1;
    private static final int CLOSING = 2;
    private static final int CLOSED = 3;

    private final StubServer server;
    private final int id;
    private volatile InetSocketAddress address;
    private int state = HANDSHAKE;
    private long lastHeard;
    private long handshakeSentAt;
    private int handshakeTries;
    private boolean controlAcked;
    private long controlSentAt;
    private int controlTries;
    private long closeDeadline;

    // outgoing data: next seq and the datagrams not acked yet (already scrambled, ready to resend)
    private int sendSeq;
    private final Map<Integer, Outgoing> unacked = new LinkedHashMap<Integer, Outgoing>();
    // incoming data: next seq expected, datagrams that came early, per-channel reassembly
    private int recvSeq;
    private final Map<Integer, byte[]> early = new HashMap<Integer, byte[]>();
    private final ByteArrayOutputStream[] channels = new ByteArrayOutputStream[16];
    private BlowfishCipher cipher;

    // layout of the record being sent (see sendPacket)
    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final List<Integer> frameLengths = new ArrayList<Integer>();
    private int sendMarker;
    private int sendTag;
    private int sendChannel;

    private volatile Account account;
    private volatile Account wagers;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    private static final class Outgoing {
        final byte[] wire;
        long sentAt;
        int tries;

        Outgoing(byte[] wire, long sentAt) {
            this.wire = wire;
            this.sentAt = sentAt;
        }
    }

    Session(StubServer server, int id, InetSocketAddress address) {
        this.server = server;
        this.id = id;
        this.address = address;
        this.lastHeard = System.currentTimeMillis();
    }

    // ---- the API for services ----

    public StubServer server() {
        return server;
    }

    public int id() {
        return id;
    }

    public InetSocketAddress address() {
        return address;
    }

    /** The account logged in on this session, or null before login. */
    public Account account() {
        return account;
    }

    /** The account logged in to wagers (service 37) on this session, or null. */
    public Account wagersAccount() {
        return wagers;
    }

    public void setWagersAccount(Account account) {
        this.wagers = account;
    }

    public boolean isOpen() {
        return state == HANDSHAKE || state == OPEN;
    }

    /** True until the first packet from the client after the SYN-ACK. */
    boolean isHandshaking() {
        return state == HANDSHAKE;
    }

    /** Per-session state for services (e.g. "betting.slip"). */
    public synchronized Object get(String key) {
        return attributes.get(key);
    }

    public synchronized void put(String key, Object value) {
        attributes.put(key, value);
    }

    /** A new, empty record to fill with add(type, (short) key, value) and hand to send. */
    public RecordBuffer record() {
        return new RecordBuffer(this, 64);
    }

    /** Sends a record (header marker, tag) to this client at once; it is resent until acked. */
    public synchronized void send(RecordBuffer record, int marker, int tag) {
        if (state == CLOSED) {
            return;
        }
        sendMarker = marker;
        sendTag = tag;
        sendChannel = marker == 0 ? 0 : 3;
        sendPacket(record, true);
        server.log("session " + id + ": sent record (" + marker + "," + tag + ")");
    }

    /** (0,4) alert: key 24 text, shown by the client as a warning. */
    public void alert(String text) {
        RecordBuffer r = record();
        r.add(Records.STRING, (short) 24, Records.text(text));
        send(r, 0, 4);
    }

    /** (0,5) session closed by the server: key 4 reason; the session ends once the client acks. */
    public synchronized void closeByServer(String reason) {
        RecordBuffer r = record();
        r.add(Records.BLOB, (short) 4, Records.bytes(reason));
        send(r, 0, 5);
        if (state != CLOSED) {
            state = CLOSING;
            closeDeadline = System.currentTimeMillis() + 5000;
        }
    }

    /** (0,6) software update: key 4 the update URL. */
    public void update(String url) {
        RecordBuffer r = record();
        r.add(Records.BLOB, (short) 4, Records.bytes(url));
        send(r, 0, 6);
    }

    /** Ends the session now: sends FIN (flags 0x01) and forgets it. */
    public void end() {
        end(true, "ended by the server");
    }

    // ---- login support for SessionService ----

    synchronized void login(Account account) {
        this.account = account;
    }

    /** Turns Blowfish on for this session, both ways (right after the accept record went out). */
    synchronized void startEncryption() {
        cipher = new BlowfishCipher(server.messageSecret(), server.blowfishTables());
    }

    // ---- the link: called by StubServer ----

    /** A datagram for this session, its header already decoded. */
    synchronized void receive(byte[] data, int length, InetSocketAddress from) {
        if (state == CLOSED) {
            return;
        }
        int flags = data[0] & 0xFF;
        int high = data[1] & 0xFF;
        if ((high & Wire.H_PEER) != PEER_FLAGS) {
            server.trace("session " + id + ": wrong peer flags, dropped " + Wire.describe(data, length));
            return;
        }
        lastHeard = System.currentTimeMillis();
        address = from;
        if (state == HANDSHAKE) {
            state = OPEN;
        }
        if ((flags & Wire.F_FIN) != 0 || (high & Wire.H_END) != 0) {
            end(false, "closed by the client");
        } else if ((high & Wire.H_DATA) != 0) {
            if ((flags & Wire.F_SYNC) != 0) {
                // the client's ack of our data (sendCopiedAck): aux = our seq
                unacked.remove(Integer.valueOf(Wire.u16(data, 6)));
                if (state == CLOSING && unacked.isEmpty()) {
                    end(true, "closed by the server");
                }
            } else {
                onData(Wire.u16(data, 4), data, length);
            }
        } else if ((flags & Wire.F_HELLO) != 0 && (high & Wire.H_ACK) != 0) {
            // the client's ping (sendHandshake): answer with sync + ack so it measures the link
            transmit(Wire.control(Wire.F_SYNC, PEER_FLAGS | Wire.H_ACK, id, 0, 0));
        } else if ((flags & (Wire.F_HELLO | Wire.F_SYNC)) == (Wire.F_HELLO | Wire.F_SYNC)) {
            controlAcked = true; // the client's copied ack of the control packet
        } else {
            server.trace("session " + id + ": ignored " + Wire.describe(data, length));
        }
    }

    /** SYN-ACK: flags 0x06, peer flags, our session id, seq field = the server's port. */
    synchronized void sendHandshake() {
        handshakeSentAt = System.currentTimeMillis();
        transmit(Wire.control(Wire.F_HELLO | Wire.F_SYNC, PEER_FLAGS, id, server.getPort(), 0));
    }

    /** Control packet: flags 0x02, seq 0, aux = interval in seconds (sets the client's resend timeout). */
    synchronized void sendControl() {
        controlSentAt = System.currentTimeMillis();
        transmit(Wire.control(Wire.F_HELLO, PEER_FLAGS, id, 0, server.controlInterval()));
    }

    /** Periodic work (timer thread): resends, handshake/control retries, timeouts. */
    synchronized void tick(long now) {
        if (state == CLOSED) {
            return;
        }
        long resend = server.resendMillis();
        if (state == HANDSHAKE && now - handshakeSentAt >= resend) {
            if (++handshakeTries > 10) {
                end(false, "no answer to the handshake");
                return;
            }
            sendHandshake();
        }
        if (!controlAcked && now - controlSentAt >= resend && controlTries < 10) {
            controlTries++;
            sendControl();
        }
        for (Outgoing out : unacked.values()) {
            if (now - out.sentAt >= resend) {
                if (++out.tries > server.maxResends()) {
                    end(true, "data not acknowledged");
                    return;
                }
                out.sentAt = now;
                transmit(out.wire);
            }
        }
        if (state == CLOSING && (unacked.isEmpty() || now >= closeDeadline)) {
            end(true, "closed by the server");
        } else if (now - lastHeard > server.idleMillis()) {
            end(true, "nothing heard for " + (now - lastHeard) / 1000 + " s");
        }
    }

    synchronized void end(boolean sendFin, String why) {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        if (sendFin) {
            transmit(Wire.control(Wire.F_FIN, PEER_FLAGS, id, sendSeq, 0));
        }
        unacked.clear();
        server.removeSession(this, why);
    }

    private void transmit(byte[] wire) {
        server.transmit(wire, wire.length, address);
    }

    // ---- incoming data ----

    private void onData(int seq, byte[] data, int length) {
        int ahead = (short) (seq - recvSeq);
        if (ahead < 0) {
            ackData(seq); // a resend of something we have: ack again
            return;
        }
        byte[] payload = Arrays.copyOfRange(data, Wire.HEADER, length);
        if (ahead > 0) {
            if (early.size() < 64) {
                early.put(Integer.valueOf(seq), payload);
                ackData(seq);
            }
            return;
        }
        ackData(seq);
        deliver(payload);
        recvSeq = (recvSeq + 1) & 0xFFFF;
        byte[] next;
        while (state != CLOSED && (next = early.remove(Integer.valueOf(recvSeq))) != null) {
            deliver(next);
            recvSeq = (recvSeq + 1) & 0xFFFF;
        }
    }

    /** Ack of client data: flags 0x04 (sync), flagsHigh = peer flags only, aux = the seq (ackSendBuffer). */
    private void ackData(int seq) {
        transmit(Wire.control(Wire.F_SYNC, PEER_FLAGS, id, 0, seq));
    }

    /** One in-order payload: decrypt, then split into fragments (2-byte header each) per channel. */
    private void deliver(byte[] payload) {
        if (cipher != null) {
            byte[] plain = new byte[payload.length];
            cipher.setStream(payload, 0);
            cipher.decrypt(plain, 0, payload.length);
            payload = plain;
        }
        int pos = 0;
        while (pos + 2 <= payload.length) {
            int channel = payload[pos] & 0xF;
            int count = (payload[pos] >> 4 & 0xF) | (payload[pos + 1] & 0xFF) << 4;
            pos += 2;
            count = Math.min(count, payload.length - pos);
            if (channels[channel] == null) {
                channels[channel] = new ByteArrayOutputStream();
            }
            channels[channel].write(payload, pos, count);
            pos += count;
            takeRecords(channel);
        }
    }

    /** Hands every complete record buffered on the channel to its service. */
    private void takeRecords(int channel) {
        while (state != CLOSED) {
            byte[] buffered = channels[channel].toByteArray();
            if (buffered.length < 3) {
                return;
            }
            int total = Wire.u16(buffered, 1);
            if ((buffered[0] & 0xFF) != 39 || total < 7) {
                server.log("session " + id + ": bad record start on channel " + channel + ", dropped "
                        + buffered.length + " bytes");
                channels[channel].reset();
                return;
            }
            if (buffered.length < total) {
                return;
            }
            channels[channel].reset();
            channels[channel].write(buffered, total, buffered.length - total);
            dispatch(Arrays.copyOf(buffered, total));
        }
    }

    private void dispatch(byte[] bytes) {
        ByteReader reader = new ByteReader(16);
        if (reader.readHeader(bytes, 0, bytes.length) != 7) {
            server.log("session " + id + ": unreadable record header");
            return;
        }
        int marker = reader.readMarker(bytes, 7) & 0xFF;
        int tag = reader.tag;
        TaggedRecord record = new TaggedRecord(Math.max(reader.length, TaggedRecord.defaultCapacity));
        try {
            record.load(reader, reader.length);
        } catch (RuntimeException e) {
            server.log("session " + id + ": unreadable record (" + marker + "," + tag + "): " + e);
            return;
        }
        server.log("session " + id + ": got record (" + marker + "," + tag + ") " + bytes.length + " bytes");
        if (marker != 0 && account == null) {
            server.log("session " + id + ": not logged in, record (" + marker + "," + tag + ") ignored");
            return;
        }
        Service service = server.service(marker);
        if (service == null) {
            server.log("session " + id + ": no service for marker " + marker + ", record ignored");
            return;
        }
        try {
            service.handle(this, record, marker, tag);
        } catch (Exception e) {
            server.log("session " + id + ": service " + marker + " failed on (" + marker + "," + tag + "): " + e);
            e.printStackTrace();
        }
    }

    // ---- outgoing data: codec.Connection, laid out like DatagramSession.sendPacket ----

    /**
     * Writes the record into datagrams: 8-byte header, 2-byte fragment header
     * ((len & 0xF) << 4 | channel, len >> 4; len = bytes that follow in this datagram), then the
     * record: its 7-byte header (RecordBuffer.writeHeader: 39, u16 total length, marker, tag, u16
     * entry count) and entries (RecordBuffer.writeTo), continuing in further datagrams when longer.
     * Use send(record, marker, tag), which sets the marker and tag this method writes.
     */
    public synchronized void sendPacket(RecordBuffer record, boolean now) {
        frames.clear();
        frameLengths.clear();
        outBuffer = new byte[Wire.MAX_DATAGRAM];
        outPosition = Wire.HEADER + 2 + 7;
        record.writeTo(this); // calls flushBuffer whenever a datagram is full
        finishFrame();
        int total = 0;
        for (Integer length : frameLengths) {
            total += length.intValue() - Wire.HEADER - 2;
        }
        byte[] first = frames.get(0);
        outBuffer = first;
        outPosition = Wire.HEADER + 2;
        record.writeHeader(this, total);
        first[Wire.HEADER + 2 + 3] = (byte) sendMarker; // writeHeader writes RecordBuffer's own marker
        first[Wire.HEADER + 2 + 4] = (byte) sendTag;    // and tag, which only its send/flush set
        outBuffer = null;
        long sentAt = System.currentTimeMillis();
        for (int i = 0; i < frames.size(); i++) {
            byte[] data = frames.get(i);
            int length = frameLengths.get(i).intValue();
            if (cipher != null) {
                cipher.encrypt(data, Wire.HEADER, length); // bytes 8 .. length-1
            }
            Wire.header(data, 0, Wire.H_DATA | PEER_FLAGS, id, sendSeq, 0);
            Wire.encode(data);
            byte[] wire = Arrays.copyOf(data, length);
            unacked.put(Integer.valueOf(sendSeq), new Outgoing(wire, sentAt));
            sendSeq = (sendSeq + 1) & 0xFFFF;
            transmit(wire);
        }
    }

    /** The current datagram is full: close it and continue in a new one. */
    public void flushBuffer() {
        finishFrame();
        outBuffer = new byte[Wire.MAX_DATAGRAM];
        outPosition = Wire.HEADER + 2;
    }

    private void finishFrame() {
        int count = outPosition - Wire.HEADER - 2;
        outBuffer[Wire.HEADER] = (byte) ((count & 0xF) << 4 | sendChannel);
        outBuffer[Wire.HEADER + 1] = (byte) (count >> 4);
        frames.add(outBuffer);
        frameLengths.add(Integer.valueOf(outPosition));
    }

    // the client-side parts of Connection have no meaning here
    public void disconnect() {
        end();
    }

    public boolean open(ProtocolHandler handler, int reconnectAttempts, char[] host, char[] port) {
        throw new UnsupportedOperationException("server side");
    }

    public int processPacket(byte[] inputBuffer) {
        throw new UnsupportedOperationException("server side");
    }

    public void setIdle(boolean idle) {
    }

    public String toString() {
        return "session " + id + " " + address + (account == null ? "" : " user " + account.user)
                + (wagers == null ? "" : " wagers " + wagers.user) + " unacked " + unacked.size();
    }

    /** For StubServer's log of pending work. */
    synchronized int unackedCount() {
        return unacked.size();
    }
}
