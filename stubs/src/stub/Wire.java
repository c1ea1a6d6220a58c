// Stand-in for the Northwind Go server (the real one does not exist): the 8-byte datagram header
// of the link layer, exactly as the client's datagram.DatagramSession writes and reads it.
package stub;

/**
 * Datagram header: byte 0 flags, byte 1 flagsHigh, bytes 2-3 session id (high, low), bytes 4-5 seq
 * (u16 LE), bytes 6-7 aux (u16 LE). On the wire bytes 0, 1, 2, 3, 6, 7 are xored with two masks
 * derived from bytes 4-5, and bytes 4-5 are replaced by table entries that let the receiver
 * recover the masks (DatagramSession.encodeHeader / receivePacket).
 *
 * Packets (P = the server's peer flags, Session.PEER_FLAGS = 1; the client echoes P in flagsHigh):
 * <pre>
 * client SYN          flags 0x12 high 0x04     id 0   seq 0     10 bytes, u16 404 at offset 8
 * server SYN-ACK      flags 0x06 high P        id     seq = server port
 * server control      flags 0x02 high P        id     seq 0     aux = interval s (client resend timeout)
 * client ack of it    flags 0x06 high P        id               aux 0
 * client ping         flags 0x12 high 0x04|P   id     seq = client's nextAckSeq
 * server pong         flags 0x04 high 0x04|P   id     seq 0
 * client data         flags 0x10 high 0x60|P   id     seq 0,1,..  payload from byte 8
 * server ack of it    flags 0x04 high P        id     seq 0     aux = the data seq
 * server data         flags 0x00 high 0x20|P   id     seq 0,1,..  payload from byte 8
 * client ack of it    flags 0x04 high 0x20|P   id               aux = the data seq
 * FIN (either side)   flags 0x01 (client 0x11, high 0x04|P)
 * </pre>
 * A data payload is one fragment: byte0 = (len & 0xF) << 4 | channel, byte1 = len >> 4, then len
 * bytes of record stream. After login the payload (bytes 8..end) is Blowfish-encrypted.
 */
final class Wire {

    static final int HEADER = 8;
    /** The client's receive buffer is 2 * 201 + 10 bytes: no datagram may be longer. */
    static final int MAX_DATAGRAM = 412;
    /** The client's first handshake is 10 bytes with this value at offset 8. */
    static final int SYN_MAGIC = 404;

    // byte 0 (flags)
    static final int F_FIN = 0x01;
    static final int F_HELLO = 0x02;
    static final int F_SYNC = 0x04;
    // byte 1 (flagsHigh)
    static final int H_PEER = 0x03;
    static final int H_ACK = 0x04;
    static final int H_DATA = 0x20;
    static final int H_END = 0x80;

    private static final byte[] ENCODE = {
        -41, 34, 114, 27, -60, -112, -63, -100, 48, -70, 65, 106, 32, 25, -49, -6, 4, -11,
        -22, -34, -12, 24, -103, 57, -95, -123, -79, 15, 3, -18, 6, -87, -81, -67, 97, 118,
        -24, 80, -93, -75, 81, 50, -31, -108, 41, -114, 104, 109, 59, -59, 84, 87, -82, 52,
        17, 38, -104, 72, 33, -116, 88, -7, 107, -126, -35, -102, -28, -76, 30, -107, -106,
        -26, -17, -91, -4, -65, -110, 113, -71, 102, 70, -117, 9, 76, -2, 105, -39, -25, 82,
        64, 31, -36, 115, -111, 12, -109, -118, -78, 1, -8, -37, 117, 7, -42, -98, -127, 55,
        -3, -56, -83, -121, -92, -1, -58, 22, -84, 14, 58, -13, -61, 42, -89, 127, -44, -72,
        20, -40, 51, -88, -97, -105, -120, 39, -73, -27, 79, 98, 13, 62, 49, 29, 116, 21,
        -125, -99, 37, 103, -33, 56, 99, -48, -96, 85, 78, 46, 63, 71, -52, 60, 11, -15, 54,
        -46, -30, -94, 89, -51, -90, -16, -68, -29, -85, 28, 122, -43, -74, -55, -86, 90,
        -32, -50, -45, 95, 83, 120, 119, 112, 67, 77, 94, -47, 43, 126, 100, 53, -19, -113,
        -14, 121, 8, 96, 108, -9, -54, 93, 5, -80, 19, 18, -5, -57, -10, 44, 124, 47, -115,
        -101, 86, -128, -77, -38, 40, -69, 61, 35, 111, 68, 74, 73, 23, -124, 2, 10, 125,
        110, -23, 26, 36, 16, 101, 92, 45, -53, -20, -21, 91, -62, -119, -64, -66, 0, -122,
        66, 123, 75, 69 };

    private static final byte[] DECODE = {
        -6, 98, -25, 28, 16, -51, 30, 102, -57, 82, -24, -97, 94, -119, 116, 27, -18, 54, -48,
        -49, 125, -114, 114, -27, 21, 13, -20, 3, -84, -116, 68, 90, 12, 58, 1, -32, -19, -111,
        55, -124, -35, 44, 120, -65, -44, -15, -102, -42, 8, -117, 41, 127, 53, -62, -95, 106,
        -108, 23, 117, 48, -98, -33, -118, -101, 89, 10, -4, -69, -30, -1, 80, -100, 57, -28,
        -29, -2, 83, -68, -103, -121, 37, 40, 88, -73, 50, -104, -39, 51, 60, -91, -78, -11,
        -16, -52, -67, -74, -56, 34, -120, -107, -63, -17, 79, -110, 46, 85, 11, 62, -55, 47,
        -22, -31, -70, 77, 2, 92, -115, 101, 35, -71, -72, -58, -83, -3, -43, -23, -64, 122,
        -38, 105, 63, -113, -26, 25, -5, 110, -125, -9, 96, 81, 59, -41, 45, -60, 5, 93, 76,
        95, 43, 69, 70, -126, 56, 22, 65, -40, 7, -112, 104, -127, -105, 24, -92, 38, 111, 73,
        -89, 121, -128, 31, -79, -85, 115, 109, 52, 32, -50, 26, 97, -37, 67, 39, -81, -123,
        124, 78, 9, -34, -87, 33, -7, 75, -8, 6, -10, 119, 4, 49, 113, -46, 108, -80, -53,
        -14, -99, -90, -76, 14, -106, -66, -94, -75, 123, -82, 103, 0, 126, 86, -36, 100, 91,
        64, 19, -109, -77, 42, -93, -86, 66, -122, 71, 87, 36, -21, 18, -12, -13, -61, 29, 72,
        -88, -96, -59, 118, 20, 17, -45, -54, 99, 61, 15, -47, 74, 107, 84, 112 };

    private Wire() {
    }

    /** Fills in a plain header (bytes 0-7 of data). */
    static void header(byte[] data, int flags, int flagsHigh, int sessionId, int seq, int aux) {
        data[0] = (byte) flags;
        data[1] = (byte) flagsHigh;
        data[2] = (byte) (sessionId >> 8);
        data[3] = (byte) sessionId;
        put16(data, 4, seq);
        put16(data, 6, aux);
    }

    /** Scrambles a plain header in place (DatagramSession.encodeHeader). */
    static void encode(byte[] data) {
        int low = (data[4] ^ 103) & 0xFF;
        int high = (data[5] ^ 201) & 0xFF;
        int oddMask = (high << 4 | low >>> 4) & 0xFF;
        int evenMask = (high & 0xF0 | low & 0xF) & 0xFF;
        data[0] ^= (byte) evenMask;
        data[1] ^= (byte) oddMask;
        data[2] ^= (byte) evenMask;
        data[3] ^= (byte) oddMask;
        data[6] ^= (byte) evenMask;
        data[7] ^= (byte) oddMask;
        data[4] = ENCODE[oddMask];
        data[5] = ENCODE[evenMask];
    }

    /** Recovers the plain header in place (DatagramSession.receivePacket). */
    static void decode(byte[] data) {
        int oddMask = DECODE[data[4] & 0xFF] & 0xFF;
        int evenMask = DECODE[data[5] & 0xFF] & 0xFF;
        data[0] ^= (byte) evenMask;
        data[1] ^= (byte) oddMask;
        data[2] ^= (byte) evenMask;
        data[3] ^= (byte) oddMask;
        data[6] ^= (byte) evenMask;
        data[7] ^= (byte) oddMask;
        data[4] = (byte) ((evenMask & 0xF | oddMask << 4) ^ 103);
        data[5] = (byte) ((evenMask & 0xF0 | oddMask >>> 4) ^ 201);
    }

    /** An 8-byte header-only packet, scrambled and ready to send. */
    static byte[] control(int flags, int flagsHigh, int sessionId, int seq, int aux) {
        byte[] data = new byte[HEADER];
        header(data, flags, flagsHigh, sessionId, seq, aux);
        encode(data);
        return data;
    }

    static int sessionId(byte[] data) {
        return (data[2] & 0xFF) << 8 | data[3] & 0xFF;
    }

    static int u16(byte[] data, int offset) {
        return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
    }

    static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
    }

    /** A short description of a plain header, for the trace log. */
    static String describe(byte[] data, int length) {
        return "flags=0x" + Integer.toHexString(data[0] & 0xFF) + " high=0x" + Integer.toHexString(data[1] & 0xFF)
                + " id=" + sessionId(data) + " seq=" + u16(data, 4) + " aux=" + u16(data, 6) + " len=" + length;
    }
}
