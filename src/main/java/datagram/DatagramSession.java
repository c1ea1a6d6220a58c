/*
 * Runs a sequenced message session over a connectionless datagram link, with retransmission,
 * acknowledgements and reconnection. The owner calls open, then calls getState once per poll to
 * advance the shared tick counter and processPacket to pull one payload at a time. A background
 * thread in run resends send-ring buffers whose tick deadline has passed, reports missing
 * unordered sequence numbers, and reopens the connection while the link is stalled. Every datagram
 * carries an 8-byte header whose flag, peer-id and sequence bytes are scrambled with masks taken
 * from bytes 4 and 5. Ordered data is delivered strictly in sequence through a small pending
 * store, while unordered data is tracked in a 32-slot bitmap. Fields shared by both threads are
 * volatile or guarded by the synchronized bitmap and send-ring methods.
 */
package datagram;

import codec.BlowfishCipher;
import codec.Connection;
import codec.ProtocolHandler;
import codec.RecordBuffer;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Extends Connection, which supplies outBuffer, outPosition, linkState and the ciphers used here;
 * the link states are 1 for handshaking, 2 to 4 for connected, -2 for stalled, -3 for idle, -1 for
 * a local disconnect and -5 for a failed reconnect.
 */
public final class DatagramSession extends Connection implements Runnable {

  private final int protocolId;
  private final int packetSizeLimit;
  private final int flagSync;
  private final int flagBusy;
  private final int flagHello;
  private final int flagEnd;
  private final int flagAck;
  private final int flagNack;
  private final int flagReset;
  private final int flagOpenPart;
  private final int flagData;
  private final int flagMask;
  private final int ackDelay;
  private final int flagAckRequest;
  private final int flagWindow;
  private final int headerLength;
  private final int connectOffset;
  private final int windowSize;
  /**
   * Tick at which getState calls backOff; -1 leaves it unarmed until updateTimers runs, because
   * tick starts at 1.
   */
  private volatile int timeoutTick;
  /**
   * Counts run-loop passes down to the next round of acknowledgement or reconnect work; every
   * successful transmit restarts it at currentRto.
   */
  private volatile int resendCountdown;
  /**
   * Remaining reconnect rounds while handshaking or stalled; backOff and run reset it to 30.
   */
  private volatile int reconnectCountdown;
  /**
   * Set by getState and run so that the next run pass sends a handshake packet.
   */
  private volatile boolean pendingFlush;
  private volatile int pingTick;
  private byte headerFlags;
  /**
   * The low two bits of the peer's second flag byte, learned during the handshake; every later
   * packet must carry the same bits.
   */
  private byte peerFlags;
  private byte peerIdHigh;
  private byte peerIdLow;
  /**
   * Holds outgoing control packets: 136 bytes is the 8-byte header plus 64 two-byte sequence
   * entries.
   */
  private byte[] controlBuffer;
  private byte outFlags;
  private byte outFlagsHigh;
  private byte[] receiveBuffer;
  /**
   * Written into bytes 4-5 of every control packet by prepareHeader.
   */
  private int nextAckSeq;
  /**
   * Tick by which a handshake reply is expected (tick + 10 when sent); Integer.MAX_VALUE once a
   * reply has been timed.
   */
  private int ackDeadline;
  private int sendSeq;
  /**
   * Last ordered sequence number delivered; starts at -1, so the first one accepted is 0.
   */
  private int recvSeq;
  private volatile boolean running;
  private boolean finished;
  private boolean closeRequested;
  private DatagramConnection connection;
  private Datagram receiveDatagram;
  private Datagram sendDatagram;
  private String url;
  private char[] host;
  private int port;
  private ProtocolHandler listener;
  /**
   * Current retransmit interval, counted both in run-loop passes and in ticks; baseRto restores it
   * on each received datagram.
   */
  private volatile int currentRto;
  /**
   * Stays at Integer.MAX_VALUE until a busy control packet supplies a real interval in
   * handleControl.
   */
  private int baseRto;
  private int maxRto;
  /**
   * One flag per unordered sequence number received beyond recvBase, indexed by sequence modulo
   * 32.
   */
  private volatile boolean[] sackBitmap;
  /**
   * recvBase is the last unordered sequence number with no gap before it; recvHighest is the
   * largest one accepted so far.
   */
  private volatile int recvBase;
  private volatile int recvHighest;
  private volatile int lastSentHighest;
  /**
   * Sequence of the last send buffer the peer acknowledged; sendCopiedAck echoes it in bytes 4-5.
   */
  private volatile int ackedSeq;
  private boolean autoReconnect;
  public char[] altHost;
  public char[] altPort;
  private int totalBytes;
  private int rttAverage;
  /**
   * Indexed by the masks computed in encodeHeader; the bytes it holds replace header bytes 4 and 5
   * on the wire.
   */
  private final byte[] encodeTable = {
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
  /**
   * Indexed by the received bytes 4 and 5 in receivePacket to recover the two header masks.
   */
  private final byte[] decodeTable = {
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
  private final int noLimit;
  private final int minBurst;
  /**
   * Ring of outgoing packet buffers with parallel arrays for each slot's resend deadline tick,
   * total length and sequence number; empty or acknowledged slots hold Integer.MAX_VALUE as
   * deadline.
   */
  private byte[][] sendBuffers;
  private int[] sendBufferDeadline;
  private int[] sendBufferLen;
  private int[] sendBufferSeq;
  private int sendBufferHead;
  /**
   * Cached earliest deadline in the ring and its slot, read by sendDue so it does not rescan the
   * ring on every pass.
   */
  private int nextDeadline;
  private int nextDeadlineIndex;
  /**
   * Advanced only by getState and reset to 1 by resetBuffers; deadlines, ping and timeout are all
   * compared against it.
   */
  private volatile int tick;
  /**
   * Smallest sequence number held in the pending store and its slot, so takePending checks the
   * next expected packet in one comparison.
   */
  private int pendingMinSeq;
  private int pendingMinIndex;
  /**
   * Index of an empty pending slot (length 0), or -1 when every slot is taken and further early
   * packets are dropped.
   */
  private int freeSlot;
  private int[] pendingSeq;
  private int[] pendingLen;
  private byte[][] pendingBuffers;

  /**
   * sendBufferCount sizes the send ring and pendingCount sizes the store for ordered packets that
   * arrive early; autoReconnect lets the handshake switch to a port named by the peer.
   */
  public DatagramSession(int sendBufferCount, int pendingCount, boolean autoReconnect) {
    this.protocolId = 103;
    this.packetSizeLimit = 201;
    this.flagSync = 4;
    this.flagBusy = 2;
    this.flagHello = 1;
    this.flagEnd = 128;
    this.flagAck = 64;
    this.flagNack = 32;
    this.flagReset = 16;
    this.flagOpenPart = 8;
    this.flagData = 4;
    this.flagMask = 3;
    this.ackDelay = 50;
    this.flagAckRequest = 4;
    this.flagWindow = 6;
    this.headerLength = 8;
    this.connectOffset = 10;
    this.windowSize = 64;
    this.baseRto = Integer.MAX_VALUE;
    this.maxRto = Integer.MAX_VALUE;
    this.sackBitmap = new boolean[32];
    this.noLimit = Integer.MAX_VALUE;
    this.minBurst = 10;
    // 201 * 2 + 10 = 412 bytes for the receive buffer and for each send buffer.
    final int bufferSize = this.packetSizeLimit * 2 + 10;
    this.controlBuffer = new byte[136];
    this.receiveBuffer = new byte[bufferSize];
    this.headerFlags = 16;
    // Clears the low three bits; 16 & ~7 stays 16.
    this.headerFlags &= ~7;
    this.timeoutTick = -1;
    this.autoReconnect = autoReconnect;
    // Must run here because open calls resetState, and resetState walks these arrays.
    this.allocate(bufferSize, sendBufferCount, pendingCount);
  }

  /**
   * Returns false if opening the connection or creating the datagrams throws; a failed handshake
   * send still returns true, because transmit reports failure without throwing.
   */
  private boolean openConnection() {
    try {
      this.connection = (DatagramConnection) Connector.open(this.url);
      this.sendDatagram = this.connection.newDatagram(this.controlBuffer, 8);
      this.receiveDatagram = this.connection.newDatagram(this.receiveBuffer, this.receiveBuffer.length);
      this.sendHandshake();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Parses the port as a decimal int, then builds the URL from the scheme, the host, a colon and
   * the same port text.
   */
  private void setAddress(final char[] port) {
    this.port = Integer.parseInt(new String(port));
    final StringBuffer address = new StringBuffer("datagram://");
    address.append(this.host);
    address.append(':');
    address.append(port);
    this.url = address.toString();
  }

  /**
   * The close result is ignored and a failed reopen is not reported; run closes and reopens the
   * connection again on its next reconnect round anyway.
   */
  private void useAltAddress() {
    this.host = this.altHost;
    this.setAddress(this.altPort);
    try {
      this.connection.close();
      this.connection = null;
    } catch (Exception ignored) {
    }
    this.listener.showProgress(connectingText);
    this.openConnection();
  }

  /**
   * The reader thread starts only after a successful open, so on false nothing runs and the caller
   * may call open again.
   */
  public final boolean open(final ProtocolHandler listener, final int reconnectAttempts, final char[] host, final char[] port) {
    this.host = host;
    this.setAddress(port);
    listener.showProgress(connectingText);
    this.listener = listener;
    this.reconnectCountdown = reconnectAttempts;
    this.resetState();
    if (this.openConnection()) {
      this.running = true;
      new Thread(this).start();
      return true;
    }
    return false;
  }

  /**
   * The payload length leaves out the 8-byte header and the 2-byte length prefix; for example,
   * outPosition 30 gives 20. The full length is saved for the slot, then writeTagged is called
   * with the cursor rewound to offset 8 before the head moves on.
   */
  private void finishBuffer() {
    final int sessionLength = this.outPosition - 8 - 2;
    this.totalBytes += sessionLength;
    this.sendBufferLen[this.sendBufferHead] = this.outPosition;
    this.outPosition = 8;
    this.writeTagged(sessionLength);
    ++this.sendBufferHead;
    this.sendBufferHead %= this.sendBufferDeadline.length;
  }

  /**
   * With no buffer in progress the cursor only goes back to offset 8. Either way, the head slot is
   * then given a resend deadline ten ticks ahead and the current send sequence, and becomes the
   * new output buffer.
   */
  public final void flushBuffer() {
    if (null != this.outBuffer) {
      this.finishBuffer();
    } else {
      this.outPosition = 8;
    }
    final int deadline = this.tick + 10;
    this.sendBufferDeadline[this.sendBufferHead] = deadline;
    this.sendBufferSeq[this.sendBufferHead] = this.sendSeq;
    if (deadline < this.nextDeadline) {
      this.nextDeadline = deadline;
      this.nextDeadlineIndex = this.sendBufferHead;
    }
    this.outBuffer = this.sendBuffers[this.sendBufferHead];
  }

  /**
   * Writes one record across one or more ring slots, gives each slot its own sequence number, and
   * either sends it now or leaves it for run to send on the thread's next pass.
   */
  public final void sendPacket(final RecordBuffer buffer, final boolean forceSend) {
    this.totalBytes = 0;
    final int initialSendBufferHead = this.sendBufferHead;
    this.outBuffer = null;
    // Because outBuffer is null, flushBuffer skips finishBuffer and only prepares the head slot.
    this.flushBuffer();
    this.outPosition += 2;
    // The body starts at 8 + 2 + 7 = 17, leaving room for the header and a length prefix, plus
    // space that writeHeader fills from offset 10 once totalBytes is known.
    this.outPosition += this.headerLength - 1;
    buffer.writeTo(this);
    this.finishBuffer();
    this.outBuffer = this.sendBuffers[initialSendBufferHead];
    this.outPosition = this.connectOffset;
    buffer.writeHeader(this, this.totalBytes);
    int i = initialSendBufferHead;
    // Covers every slot from the first one up to the current head, so a record that filled several
    // slots goes out as consecutive sequence numbers.
    while (i != this.sendBufferHead) {
      final byte[] packet = this.sendBuffers[i];
      final int len = this.sendBufferLen[i];
      this.sendBufferSeq[i] = this.sendSeq;
      ++i;
      i %= this.sendBufferDeadline.length;
      // Encryption starts after the 8-byte header, so the header stays readable for the peer to
      // descramble.
      if (null != this.orderedCipher) {
        this.orderedCipher.encrypt(packet, 8, len);
      }
      this.outFlags = this.headerFlags;
      // 0x20 in the second flag byte marks data, and the missing 0x4 bit marks it as ordered for
      // processPacket on the receiving side.
      this.outFlagsHigh = (byte) (this.peerFlags | 0x20 | 0x40);
      putShort(packet, this.headerLength - 4, this.sendSeq);
      if (forceSend) {
        this.transmit(packet, len);
      } else {
        // The header is scrambled in place now, because sendDue later sends the buffer bytes
        // exactly as stored.
        this.encodeHeader(packet);
        // Setting the cached deadline to the current tick makes the thread's next sendDue pass
        // fire.
        this.nextDeadline = this.tick;
      }
      ++this.sendSeq;
    }
  }

  /**
   * Idle mode, unless the link has already failed, reports unordered gaps once and stretches the
   * retransmit interval fourfold; leaving idle returns to state 2. Either way a handshake follows
   * and the ping and timeout ticks are re-armed.
   */
  public final void setIdle(final boolean idle) {
    this.currentRto = this.baseRto;
    if (idle) {
      if (this.linkState != -5) {
        this.linkState = -3;
        this.sendSelectiveAck();
        this.currentRto <<= 2;
      }
    } else {
      this.linkState = 2;
    }
    this.sendHandshake();
    this.updateTimers();
  }

  public final void requestClose() {
    // Acted on in processPacket, which arms a timeout on the next tick once the link is connected
    // and no datagram is waiting.
    this.closeRequested = true;
  }

  /**
   * The packet carries flag bit 0x1, which processPacket here treats as the peer closing; run
   * sends it once more and closes the connection after the loop ends.
   */
  public final void disconnect() {
    if (this.linkState != -5) {
      this.sendAckPacket();
    }
    this.linkState = -1;
    this.running = false;
  }

  private void resetState() {
    this.peerFlags = 0;
    this.peerIdLow = 0;
    this.peerIdHigh = 0;
    this.orderedCipher = null;
    this.unorderedCipher = null;
    // -1 because processPacket increments before comparing, so the first ordered sequence accepted
    // is 0.
    this.recvSeq = -1;
    this.currentRto = this.baseRto;
    this.nextAckSeq = 0;
    this.sendSeq = 0;
    this.timeoutTick = -1;
    this.pingTick = -1;
    this.resendCountdown = this.currentRto;
    this.resetBuffers();
    // Back to handshaking; processPacket accepts only a handshake reply until state 2.
    this.linkState = 1;
    this.closeRequested = false;
    this.lastSentHighest = 0;
    this.recvHighest = 0;
    this.recvBase = 0;
  }

  /**
   * Returns the payload length copied into buffer, 0 when nothing is delivered, or -1 once the
   * session is closed locally or by the peer. Before reading the network, it first delivers an
   * early packet that has now come next in order.
   */
  public final int processPacket(final byte[] buffer) {
    if (this.linkState == -1) {
      return this.linkState;
    }
    int length;
    if (0 != (length = this.takePending(this.recvSeq, buffer))) {
      ++this.recvSeq;
      return length;
    }
    if ((length = this.receivePacket()) < 0) {
      // A requested close becomes a timeout on the next tick, and getState then hands it to
      // backOff.
      if (this.linkState >= 2 && this.closeRequested) {
        this.timeoutTick = this.tick + 1;
      }
      try {
        Thread.sleep(Connection.currentInterval);
      } catch (Exception ignored) {
      }
      return 0;
    }
    final byte flags = this.receiveBuffer[0];
    final byte flagsHigh = this.receiveBuffer[1];
    final boolean syncFlag = 0x4 == (flags & 0x4);
    final boolean ackFlag = 0x4 == (flagsHigh & 0x4);
    // Any valid datagram ends a stall. During the handshake, only a packet with bits 0x2 and 0x4
    // in the first flag byte is taken as the reply; it fixes the peer id and flags and may move
    // the connection to the port given in bytes 4-5.
    switch (this.linkState) {
      case -2: {
        this.linkState = 3;
        this.currentRto = this.baseRto;
        break;
      }
      case 1: {
        if (0 == (flags & 0x2) || !syncFlag) {
          return 0;
        }
        this.peerFlags = (byte) (flagsHigh & this.flagMask);
        this.peerIdHigh = this.receiveBuffer[2];
        this.peerIdLow = this.receiveBuffer[3];
        final int newPort;
        if (this.port != (newPort = Connection.readShort(this.receiveBuffer, 4)) && this.autoReconnect) {
          this.setAddress(Integer.toString(newPort).toCharArray());
          try {
            this.connection.close();
            this.connection = null;
          } catch (Exception ignored) {
          }
          this.openConnection();
        }
        this.nextAckSeq = 1;
        this.linkState = 2;
        this.sendHandshake();
        return 0;
      }
    }
    // Datagrams from any other peer id or flag set are dropped silently.
    if (this.peerIdHigh != this.receiveBuffer[2] || this.peerIdLow != this.receiveBuffer[3] || this.peerFlags != (byte) (flagsHigh & this.flagMask)) {
      return 0;
    }
    if (0x80 == (flagsHigh & this.flagEnd) || 0x1 == (flags & this.flagHello)) {
      this.sendCopiedAck();
      this.disconnectReason = Connection.peerClosedReason;
      return -1;
    }
    final int seq = Connection.readShort(this.receiveBuffer, 4);
    // Data packets: without the ack bit 0x4 in the second flag byte they are ordered and use an
    // 8-byte header; with it they are unordered and use a 10-byte header.
    if ((flagsHigh & 0x20) == 0x20) {
      if (ackFlag && length < 10) {
        return 0;
      }
      if (!ackFlag) {
        // Incremented on trial so it can be compared with seq, and decremented again on every path
        // that does not deliver.
        ++this.recvSeq;
        if (seq == this.recvSeq) {
          this.sendCopiedAck();
          length -= 8;
          if (null != this.orderedCipher) {
            // The cipher was given receiveBuffer and offset 8 in setCiphers, so this takes the
            // place of the arraycopy below.
            this.orderedCipher.decrypt(buffer, 0, length);
          } else {
            System.arraycopy(this.receiveBuffer, 8, buffer, 0, length);
          }
          return length;
        }
        if (seq < this.recvSeq) {
          this.sendCopiedAck();
          --this.recvSeq;
          return 0;
        }
        length -= 8;
        byte[] pendingBuffer;
        // Early packets are kept only when a cipher is set and a pending slot is free; otherwise
        // they are neither stored nor acknowledged.
        if (null != this.orderedCipher && null != (pendingBuffer = this.storePending(seq, length))) {
          this.sendCopiedAck();
          this.orderedCipher.decrypt(pendingBuffer, 0, length);
        }
        --this.recvSeq;
        return 0;
      } else if (seq == this.recvBase + 1 || 0 == this.recvBase || 0 == seq) {
        this.markReceived(seq);
      } else {
        if (seq < this.recvBase + 1) {
          return 0;
        }
        // For example, with recvBase 5 and seq 9, the slot is (5 + 3) % 32 = 8.
        final int slot = (this.recvBase % this.sackBitmap.length + (seq - (this.recvBase + 1))) % this.sackBitmap.length;
        // a sequence past the bitmap's reach would wrap onto a missing one; dropped ones stay unmarked
        if (seq > this.recvHighest + (this.sackBitmap.length >> 1) || seq > this.recvBase + this.sackBitmap.length) {
          return 0;
        }
        this.sackBitmap[slot] = true;
        if (seq > this.recvHighest) {
          // Locked because the run thread reads recvHighest in sendSelectiveAck.
          synchronized (this) {
            this.recvHighest = seq;
          }
        }
      }
      length -= 10;
      if (null != this.unorderedCipher) {
        this.unorderedCipher.decrypt(buffer, 0, length);
      } else {
        System.arraycopy(this.receiveBuffer, 10, buffer, 0, length);
      }
      return length;
    }
    // Anything else is control traffic; bit 0x4 in the first flag byte or bit 0x8 in the second
    // marks it as a window update or acknowledgement.
    this.handleControl(syncFlag | 0x8 == (flagsHigh & 0x8), ackFlag, flags, seq);
    return 0;
  }

  /**
   * An acknowledged window update times the last handshake. A plain window update acknowledges the
   * send buffer whose sequence is in bytes 6-7. A busy packet sets the retransmit interval from
   * bytes 6-7. Otherwise only nextAckSeq is updated.
   */
  private void handleControl(final boolean windowUpdate, final boolean ackFlag, final byte flags, final int seq) {
    if (windowUpdate) {
      if (ackFlag) {
        this.nextAckSeq = seq + 1;
        if (this.ackDeadline != Integer.MAX_VALUE) {
          // The reply delay is the ticks left before ackDeadline. For example, a handshake sent at
          // tick 100 has a deadline of 110; a reply at tick 103 passes 7.
          this.adjustRate(this.ackDeadline - this.tick);
          this.ackDeadline = Integer.MAX_VALUE;
        }
      } else {
        this.ackSendBuffer(Connection.readShort(this.receiveBuffer, 6));
      }
    } else if (0x2 == (flags & this.flagBusy)) {
      final int interval;
      if (0 != (interval = Connection.readShort(this.receiveBuffer, 6))) {
        // Converts the peer's interval into run passes; for example, 5 with a pollInterval of 100
        // gives 5 * 1000 / 100 - 1 = 49.
        this.maxRto = interval * 1000 / Connection.pollInterval;
        --this.maxRto;
        this.baseRto = this.maxRto;
      }
      if (seq == this.recvBase + 1 || 0 == seq) {
        this.markReceived(seq);
        this.sendCopiedAck();
      }
    } else if (ackFlag) {
      this.nextAckSeq = seq + 1;
    }
  }

  /**
   * Averages this delay with the previous one, (rttAverage + delay) >> 1, then keeps only the new
   * delay. For example, 5 then 7 averages to 6, giving state 3. The state changes only when
   * already connected.
   */
  private void adjustRate(final int delay) {
    final int average = this.rttAverage + delay >> 1;
    this.rttAverage = delay;
    if (this.linkState >= 2) {
      if (average <= 3) {
        this.linkState = 4;
      } else if (average <= 6) {
        this.linkState = 3;
      } else {
        this.linkState = 2;
      }
    }
  }

  // Moves the receive base past the slots already marked in the selective-ack bitmap.
  private synchronized void markReceived(final int seq) {
    // With no gaps open, clears the old base slot and moves both base and highest to seq.
    if (this.recvBase == this.recvHighest) {
      this.sackBitmap[this.recvBase % this.sackBitmap.length] = false;
      this.recvBase = seq;
      this.recvHighest = seq;
    } else {
      final int end = this.recvHighest + 1;
      final int start = this.recvBase + 1;
      final int endSlot = end % this.sackBitmap.length;
      int slot;
      int count = 0;
      // Counts the run of marked slots straight after the base, stopping at the slot past
      // recvHighest, and clears each one so the slot can be reused.
      for (slot = start % this.sackBitmap.length; slot != endSlot && this.sackBitmap[slot]; ++slot, slot %= this.sackBitmap.length) {
        ++count;
        this.sackBitmap[slot] = false;
      }
      final int newBase = seq + count;
      // Once every gap is filled, highest moves down to the new base, so the next call takes the
      // fast path above.
      if (count == this.recvHighest - this.recvBase) {
        this.recvHighest = newBase;
        this.recvBase = newBase;
      } else {
        this.recvBase = newBase;
      }
    }
  }

  /**
   * The two offsets match the ordered and unordered header lengths. When ordered is non-null,
   * unordered must be non-null too.
   */
  public final void setCiphers(final BlowfishCipher ordered, final BlowfishCipher unordered, final byte[] connectionData) {
    if (null != ordered) {
      ordered.setStream(this.receiveBuffer, 8);
      unordered.setStream(this.receiveBuffer, 10);
    }
    this.orderedCipher = ordered;
    this.unorderedCipher = unordered;
  }

  /**
   * Advances tick once per call. On the ping tick it counts as a fast reply and asks for a
   * handshake; on the timeout tick it stalls the link. A failed link reports -2 and stops the
   * tick.
   */
  public final int getState() {
    if (this.linkState != -5) {
      ++this.tick;
      if (this.pingTick == this.tick) {
        this.adjustRate(1);
        this.pendingFlush = true;
      } else if (this.timeoutTick == this.tick) {
        this.backOff();
      }
      return this.linkState;
    }
    return -2;
  }

  /**
   * Halves the retransmit interval, resets the reconnect budget to 30 rounds, and moves
   * timeoutTick one behind the current tick so it cannot match again.
   */
  private void backOff() {
    if (this.linkState != -5) {
      this.linkState = -2;
      this.currentRto >>= 1;
      this.resendCountdown = this.currentRto;
      --this.timeoutTick;
      this.reconnectCountdown = 30;
    }
  }

  /**
   * Each pass waits for resendCountdown to reach zero. When connected, it then reports gaps, a new
   * highest sequence, or just a flush. While handshaking or stalled, it spends a reconnect round
   * and reopens the connection.
   */
  public final void run() {
    while (this.running) {
      final int startTime = (int) System.currentTimeMillis();
      --this.resendCountdown;
      if (this.resendCountdown <= 0) {
        if (this.linkState != 1 && this.linkState != -2) {
          if (this.recvBase < this.recvHighest) {
            this.sendSelectiveAck();
            this.pendingFlush = true;
          } else if (this.lastSentHighest < this.recvBase) {
            this.sendWindowUpdate();
            this.pendingFlush = true;
          } else {
            this.pendingFlush = true;
          }
        } else {
          --this.reconnectCountdown;
          // A stalled link that runs out of rounds fails for good; a handshake that runs out first
          // tries the alternate address, then is treated as stalled.
          if (this.reconnectCountdown == 0) {
            if (this.linkState != 1) {
              this.running = false;
              this.linkState = -5;
              this.listener.onNotice("Timed-out trying to reconnect during a stall", false, true);
              break;
            }
            if (this.altHost != null) {
              this.useAltAddress();
            } else {
              this.linkState = -2;
            }
            this.reconnectCountdown = 30;
          }
          this.resendCountdown = this.currentRto;
          try {
            this.connection.close();
          } catch (Exception ignored) {
          }
          if (this.openConnection()) {
            Connection.currentInterval = Connection.pollInterval;
          }
        }
      }
      // True once a handshake has gone ten ticks without a reply.
      final boolean ackDue = this.ackDeadline <= this.tick;
      boolean sent;
      // Resends every ring buffer due by this tick. Each resend moves that buffer ten ticks ahead,
      // so the loop ends when none is left due.
      while (sent = this.sendDue()) {
      }
      if (!sent && (this.pendingFlush || ackDue)) {
        if (ackDue) {
          this.adjustRate(1);
        }
        this.sendHandshake();
        this.pendingFlush = false;
      }
      // Sleeps out the rest of the poll interval, but only when more than 50 ms remain.
      final int remaining = Connection.currentInterval - ((int) System.currentTimeMillis() - startTime);
      if (remaining > 50) {
        try {
          Thread.sleep(remaining);
        } catch (Exception ignored) {
        }
      }
    }
    if (this.linkState != -5 && this.linkState != -1) {
      this.listener.onNotice("Session closed", false, true);
    }
    // After a local disconnect, the close packet is sent once more before the connection is
    // closed.
    if (this.linkState == -1) {
      this.sendAckPacket();
      try {
        this.connection.close();
        this.connection = null;
      } catch (Exception ignored) {
      }
    }
    this.finished = true;
  }

  /**
   * Bytes 0-3 are only staged here; transmit writes them through encodeHeader, along with the
   * scrambling.
   */
  private void prepareHeader() {
    this.outFlags = this.headerFlags;
    this.outFlagsHigh = this.peerFlags;
    putShort(this.controlBuffer, 4, this.nextAckSeq);
    this.outFlagsHigh |= 0x4;
  }

  private void sendAckPacket() {
    this.prepareHeader();
    this.outFlags |= 0x1;
    this.transmit(this.controlBuffer, 8);
  }

  /**
   * Starts the reply timer used by handleControl. While handshaking, it appends the value 404 as
   * bytes 8-9, making a 10-byte packet.
   */
  private boolean sendHandshake() {
    this.prepareHeader();
    this.outFlags |= 0x2;
    putShort(this.controlBuffer, 6, 0);
    this.ackDeadline = this.tick + 10;
    if (this.linkState == 1) {
      putShort(this.controlBuffer, 8, 404);
      return this.transmit(this.controlBuffer, 10);
    }
    return this.transmit(this.controlBuffer, 8);
  }

  /**
   * Records the reported highest sequence so run sends no further update until recvBase moves past
   * it.
   */
  private synchronized void sendWindowUpdate() {
    this.prepareHeader();
    putShort(this.controlBuffer, 6, this.recvHighest);
    this.outFlagsHigh |= 0x8;
    this.transmit(this.controlBuffer, 8);
    this.lastSentHighest = this.recvHighest;
  }

  // Lists every sequence number still missing between the receive base and the highest one seen.
  private synchronized void sendSelectiveAck() {
    int length = 8;
    int seq = this.recvBase + 1;
    final int endSlot = this.recvHighest % this.sackBitmap.length;
    // Slot recvBase % 32 stands for sequence recvBase + 1. With base 5 and highest 9, if 7 and 9
    // have arrived, sequences 6 and 8 are listed and the packet is 12 bytes long.
    for (int slot = this.recvBase % this.sackBitmap.length; slot != endSlot; ++slot, slot %= this.sackBitmap.length) {
      if (!this.sackBitmap[slot]) {
        putShort(this.controlBuffer, length, seq);
        length += 2;
      }
      ++seq;
    }
    this.prepareHeader();
    putShort(this.controlBuffer, 6, this.recvHighest);
    this.outFlagsHigh |= 0x8;
    this.transmit(this.controlBuffer, length);
    this.lastSentHighest = this.recvHighest;
  }

  /**
   * Echoes the received flags with bit 0x4 set and copies the received sequence into bytes 6-7.
   * For ordered data, the peer's handleControl takes this as a window update without the ack bit
   * and passes bytes 6-7 to ackSendBuffer.
   */
  private void sendCopiedAck() {
    this.outFlags = this.receiveBuffer[0] |= 0x4;
    this.outFlagsHigh = this.receiveBuffer[1];
    this.controlBuffer[6] = this.receiveBuffer[4];
    this.controlBuffer[7] = this.receiveBuffer[5];
    putShort(this.controlBuffer, 4, this.ackedSeq);
    this.transmit(this.controlBuffer, 8);
  }

  /**
   * Returns false only when sending throws; after a failure the link is skipped and reported as
   * sent. A successful send restarts the resend countdown, and the listener is shown the length
   * plus 50.
   */
  private boolean transmit(final byte[] data, final int length) {
    this.encodeHeader(data);
    if (this.linkState != -5) {
      try {
        this.sendDatagram.setData(data, 0, length);
        this.connection.send(this.sendDatagram);
        this.resendCountdown = this.currentRto;
        this.listener.onStatus(length + 50);
      } catch (Exception e) {
        return false;
      }
    }
    return true;
  }

  // Writes the header fields and scrambles them with masks derived from bytes 4 and 5.
  private void encodeHeader(final byte[] data) {
    data[0] = this.outFlags;
    data[1] = this.outFlagsHigh;
    data[2] = this.peerIdHigh;
    data[3] = this.peerIdLow;
    // XORs bytes 4 and 5 with 103 and 201 and mixes their nibbles. For example, low 0x12 and high
    // 0x34 give oddMask 0x41 and evenMask 0x32. Bytes 6-7 must already hold their final values,
    // because they are masked in place.
    final int low = (data[4] ^ 103) & 0xFF;
    final int high = (data[5] ^ 201) & 0xFF;
    final int oddMask = (high << 4 | low >>> 4) & 0xFF;
    final int evenMask = (high & 0xF0 | low & 0xF) & 0xFF;
    data[0] ^= (byte) evenMask;
    data[1] ^= (byte) oddMask;
    data[2] ^= (byte) evenMask;
    data[3] ^= (byte) oddMask;
    data[6] ^= (byte) evenMask;
    data[7] ^= (byte) oddMask;
    data[4] = this.encodeTable[oddMask];
    data[5] = this.encodeTable[evenMask];
  }

  // Receives one datagram and reverses the header scrambling done by the peer.
  private int receivePacket() {
    // Restores the full length first, because each receive shrinks it to the size of the last
    // datagram.
    this.receiveDatagram.setLength(this.receiveBuffer.length);
    try {
      this.connection.receive(this.receiveDatagram);
    } catch (IOException e) {
      return -1;
    }
    final int length = this.receiveDatagram.getLength();
    this.listener.onStatus(length + 50);
    // Runts are counted in the status report but rejected before any header bytes are touched.
    if (length < this.headerLength) {
      return -1;
    }
    final byte[] data = this.receiveBuffer;
    final int oddIndex = data[4] & 0xFF;
    final int evenIndex = data[5] & 0xFF;
    final int oddMask = this.decodeTable[oddIndex] & 0xFF;
    final int evenMask = this.decodeTable[evenIndex] & 0xFF;
    data[0] ^= (byte) evenMask;
    data[1] ^= (byte) oddMask;
    data[2] ^= (byte) evenMask;
    data[3] ^= (byte) oddMask;
    data[6] ^= (byte) evenMask;
    data[7] ^= (byte) oddMask;
    // Undoes the nibble mixing: with evenMask 0x32 and oddMask 0x41, byte 4 becomes 0x12 ^ 103 and
    // byte 5 becomes 0x34 ^ 201.
    data[4] = (byte) ((evenMask & 0xF | oddMask << 4) ^ 103);
    data[5] = (byte) ((evenMask & 0xF0 | oddMask >>> 4) ^ 201);
    // Any datagram proves the link is alive, so the interval returns to base and the ping and
    // timeout ticks are pushed forward.
    this.currentRto = this.baseRto;
    this.updateTimers();
    return length;
  }

  private void updateTimers() {
    // With currentRto 10, the ping fires 40 ticks from now and the timeout 120 ticks from now.
    final int interval = this.currentRto << 2;
    this.pingTick = this.tick + interval;
    this.timeoutTick = this.pingTick + (interval << 1);
  }

  /**
   * Each send buffer gets bufferSize bytes and each pending slot a fixed 404 bytes; resetBuffers
   * must run afterwards to mark the slots empty.
   */
  public final void allocate(final int bufferSize, final int sendBufferCount, final int pendingCount) {
    this.sendBuffers = new byte[sendBufferCount][];
    this.sendBufferDeadline = new int[sendBufferCount];
    this.sendBufferLen = new int[sendBufferCount];
    this.sendBufferSeq = new int[sendBufferCount];
    for (int i = 0; i < sendBufferCount; ++i) {
      this.sendBuffers[i] = new byte[bufferSize];
    }
    this.pendingBuffers = new byte[pendingCount][];
    this.pendingLen = new int[pendingCount];
    this.pendingSeq = new int[pendingCount];
    for (int j = 0; j < pendingCount; ++j) {
      this.pendingBuffers[j] = new byte[404];
    }
  }

  private void resetBuffers() {
    for (int i = 0; i < this.sendBuffers.length; ++i) {
      this.sendBufferDeadline[i] = Integer.MAX_VALUE;
      this.sendBufferLen[i] = 0;
      this.sendBufferSeq[i] = Integer.MAX_VALUE;
    }
    this.nextDeadline = Integer.MAX_VALUE;
    this.sendBufferHead = 0;
    for (int j = 0; j < this.pendingBuffers.length; ++j) {
      this.pendingSeq[j] = Integer.MAX_VALUE;
      this.pendingLen[j] = 0;
    }
    this.pendingMinSeq = Integer.MAX_VALUE;
    this.freeSlot = 0;
    this.tick = 1;
  }

  /**
   * Returns the slot buffer to decrypt into, or null when the store is full. After filling a slot,
   * it rescans for the next one with length 0.
   */
  private byte[] storePending(final int seq, final int length) {
    byte[] buffer = null;
    if (-1 != this.freeSlot) {
      if (seq < this.pendingMinSeq) {
        this.pendingMinSeq = seq;
        this.pendingMinIndex = this.freeSlot;
      }
      this.pendingLen[this.freeSlot] = length;
      this.pendingSeq[this.freeSlot] = seq;
      buffer = this.pendingBuffers[this.freeSlot];
      this.freeSlot = -1;
      for (int i = 0; i < this.pendingLen.length; ++i) {
        if (0 == this.pendingLen[i]) {
          this.freeSlot = i;
          break;
        }
      }
    }
    return buffer;
  }

  /**
   * Delivers only when the smallest stored sequence is seq + 1. For example, with recvSeq 4 and 5
   * and 7 stored, 5 is copied out and the minimum becomes 7.
   */
  private int takePending(int seq, final byte[] buffer) {
    ++seq;
    int length = 0;
    if (this.pendingMinSeq == seq) {
      length = this.pendingLen[this.pendingMinIndex];
      System.arraycopy(this.pendingBuffers[this.pendingMinIndex], 0, buffer, 0, length);
      this.pendingLen[this.pendingMinIndex] = 0;
      this.pendingSeq[this.pendingMinIndex] = Integer.MAX_VALUE;
      this.freeSlot = this.pendingMinIndex;
      this.pendingMinSeq = Integer.MAX_VALUE;
      for (int i = 0; i < this.pendingLen.length; ++i) {
        if (this.pendingSeq[i] < this.pendingMinSeq) {
          this.pendingMinSeq = this.pendingSeq[i];
          this.pendingMinIndex = i;
        }
      }
    }
    return length;
  }

  /**
   * Can only lower nextDeadline, so callers first set it to Integer.MAX_VALUE or a new value.
   */
  private void findNextDeadline() {
    for (int i = 0; i < this.sendBufferDeadline.length; ++i) {
      if (this.sendBufferDeadline[i] < this.nextDeadline) {
        this.nextDeadline = this.sendBufferDeadline[i];
        this.nextDeadlineIndex = i;
      }
    }
  }

  /**
   * Finds the slot as seq modulo the ring size and clears it only if that slot still holds seq, so
   * an ack for an overwritten slot is ignored. For example, with 8 slots, seq 13 maps to slot 5.
   */
  private synchronized void ackSendBuffer(final int seq) {
    final int index = seq % this.sendBufferDeadline.length;
    // Passes the ticks left before the next scheduled resend as the reply delay.
    this.adjustRate(this.nextDeadline - this.tick);
    if (this.sendBufferSeq[index] == seq) {
      this.sendBufferDeadline[index] = Integer.MAX_VALUE;
      this.ackedSeq = seq;
      if (index == this.nextDeadlineIndex) {
        this.nextDeadline = Integer.MAX_VALUE;
        this.findNextDeadline();
      }
    }
  }

  /**
   * Sends the earliest due buffer exactly as stored, because its header was scrambled and its body
   * encrypted before the first send. Send errors are ignored, but the resend countdown still
   * restarts.
   */
  private synchronized boolean sendDue() {
    if (this.tick >= this.nextDeadline) {
      final int index = this.nextDeadlineIndex;
      final byte[] buffer = this.sendBuffers[index];
      this.nextDeadline = this.tick + 10;
      this.sendBufferDeadline[index] = this.nextDeadline;
      final int length = this.sendBufferLen[index];
      this.findNextDeadline();
      if (this.linkState != -5) {
        try {
          this.sendDatagram.setData(buffer, 0, length);
          this.connection.send(this.sendDatagram);
          this.listener.onStatus(length + 50);
        } catch (IOException ignored) {
        }
      }
      this.resendCountdown = this.currentRto;
      return true;
    }
    return false;
  }

}
