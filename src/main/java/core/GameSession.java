package core;

import codec.BlowfishCipher;
import codec.ByteReader;
import codec.Connection;
import codec.ProtocolHandler;
import codec.RecordBuffer;
import codec.Sha1Digest;
import codec.TaggedRecord;

/**
 * The session with the server: logs in over the connection, reassembles the records that arrive
 * and hands each one to the service registered under its marker.
 *
 * Marker 0 is the session itself: tag 1 login (key 1 user, key 2 password digest), tag 2 accepted,
 * tag 3 refused (key 23 reason), tag 4 alert (key 24 text), tag 5 closed and tag 6 update (key 4).
 */
public final class GameSession implements Runnable {

	public static boolean sessionFlag ;
	public static String commErrorMessage ;
	public static String inactivityMessage ;
	public static String hideLostMessage ;
	public static String versionMessage ;
	public static String badCredentialsMessage ;
	public static String accountMessage ;
	public static String serverMessage ;
	public static String patchMessage ;
	public static String closedText = "The Northwind server has closed the session" ;
	public static int setupKey ;
	public static int updateCode = -1 ;

	public volatile boolean connected ;
	public volatile boolean alertPending ;
	public String alertText ;
	public Thread worker ;

	private Connection connection ;
	private ByteReader[] packets ;
	private int[] filled ;
	private TaggedRecord record ;
	private byte[] secret ;
	private int attempts ;
	private SceneHost[] screens ;
	private ProtocolHandler display ;
	private Handler handler ;

	private volatile boolean running ;
	private volatile boolean loggedIn ;
	private byte[] loginUser ;
	private byte[] loginDigest ;
	private volatile int idleTicks ;
	private MidletHost openCallback ;
	private int openId = -1 ;

	public void configure(Connection connection, RecordBuffer records, ByteReader[] packets, byte[] secret, int capacity, int attempts) {
		this.connection = connection ;
		this.packets = packets ;
		this.filled = new int[packets.length] ;
		this.record = new TaggedRecord(capacity) ;
		this.secret = secret ;
		this.attempts = attempts ;
	}

	public void setScreens(SceneHost[] screens, ProtocolHandler display) {
		this.screens = screens ;
		this.display = display ;
	}

	public void setHandler(Handler handler) {
		this.handler = handler ;
	}

	public void authenticate(byte[] user, byte[] password, char[] host, char[] port) {
		loginUser = user ;
		loginDigest = digest(password) ;
		connected = false ;
		loggedIn = false ;
		idleTicks = 0 ;
		// -1 means the channel is waiting for a record header.
		for (int i = 0 ; i < packets.length ; i++) {
			if (packets[i] != null) packets[i].reset() ;
			filled[i] = -1 ;
		}
		// Once loggedIn is set, run keeps looping only on this thread. A new one per login makes a
		// thread from an earlier login leave.
		worker = new Thread(this) ;
		running = connection.open(display, attempts, host, port) ;
		if (running) {
			// the login conversation runs on its own thread; worker takes over once logged in
			new Thread(this).start() ;
		}
		else {
			display.onNotice(Connection.statusText, false, true) ;
		}
	}

	public void open(byte[] user, byte[] pin, MidletHost callback, Integer serviceId) {
		openCallback = callback ;
		openId = serviceId.intValue() ;
		// The reply under serviceId goes to callback only once, because dispatch clears
		// openCallback first. It calls onSoftKey on tag 2, otherwise onCommand with reason key 23.
		RecordBuffer.write(1, (short) 1, new String(user).toCharArray()) ;
		RecordBuffer.write(7, (short) 2, digest(pin)) ;
		RecordBuffer.write(openId, (short) 1) ;
	}

	public boolean isActive() {
		// Any query counts as activity and stops the idle countdown.
		if (running && idleTicks > 0) {
			wakeUp() ;
		}
		return running && loggedIn ;
	}

	public void setIdleTimeout(int timeout) {
		startIdle(timeout) ;
	}

	// A session that was logged in stays connected, so the screen keeps its closing message.
	public void shutdown(boolean end) {
		// running goes false first so that run, seeing the link drop, does not post
		// disconnectReason.
		running = false ;
		idleTicks = 0 ;
		if (loggedIn) {
			loggedIn = false ;
			for (int i = 0 ; i < screens.length ; i++) {
				if (screens[i] != null) screens[i].onPause() ;
			}
		}
		else {
			connected = false ;
		}
		connection.disconnect() ;
	}

	// Called once a UI cycle: drives the link's tick and returns its state.
	public int getState() {
		int state = connection.getState() ;
		// The login goes out on the first tick the link state reaches 2; connected keeps it from
		// being sent twice.
		if (!connected && running && state >= 2) {
			connected = true ;
			RecordBuffer.write(1, (short) 1, new String(loginUser).toCharArray()) ;
			RecordBuffer.write(7, (short) 2, loginDigest) ;
			RecordBuffer.write(0, (short) 1) ;
		}
		// Counts down once per call; 0 means no countdown.
		if (idleTicks > 0 && --idleTicks == 0) {
			display.onNotice(inactivityMessage, true, true) ;
		}
		return state ;
	}

	public void startIdle(int limit) {
		idleTicks = limit ;
		connection.setIdle(true) ;
	}

	public void wakeUp() {
		idleTicks = 0 ;
		connection.setIdle(false) ;
	}

	// The receive loop: the login thread runs it until the login is accepted, worker after that.
	public void run() {
		byte[] data = new byte[412] ;
		while (running) {
			if (loggedIn && Thread.currentThread() != worker) {
				return ;
			}
			int length = connection.processPacket(data) ;
			if (length < 0) {
				if (running) {
					display.onNotice(connection.disconnectReason, true, true) ;
				}
				return ;
			}
			// Two bytes or fewer is a header alone and is dropped.
			if (length > 2) {
				// Channel in the low two bits, count from the high nibble of byte 0 plus byte 1.
				// Example: 0x33, 0x12 gives channel 3 and count 0x123 (291). The count is clipped
				// to the bytes that came.
				int count = (data[0] >> 4 & 0xF | (data[1] & 0xFF) << 4) ;
				if (count > length - 2) count = length - 2 ;
				receive(data[0] & 3, data, 2, count) ;
			}
		}
	}

	// Feeds one fragment to its channel's reader; a record may span several fragments.
	private void receive(int channel, byte[] data, int offset, int count) {
		ByteReader reader = packets[channel] ;
		if (reader == null) return ;
		while (count > 0) {
			if (filled[channel] < 0) {
				int used = reader.readHeader(data, offset, count) ;
				// 0 used drops the record and the rest of this fragment.
				if (used == 0) {
					reader.reset() ;
					return ;
				}
				offset += used ;
				count -= used ;
				// Header not yet complete: filled stays -1, so the next fragment goes to
				// readHeader again.
				if (reader.cursor < 0) return ;
				filled[channel] = 0 ;
			}
			int rest = reader.getLimit() - filled[channel] ;
			// Record not complete: keep this part and wait for the next fragment.
			if (count < rest) {
				System.arraycopy(data, offset, reader.buffer, filled[channel], count) ;
				filled[channel] += count ;
				reader.cursor = filled[channel] ;
				return ;
			}
			reader.cursor = filled[channel] ;
			reader.bodyLength = rest ;
			int marker = reader.readMarker(data, offset) & 0xFF ;
			offset += rest ;
			count -= rest ;
			// Reset before dispatch, so the next bytes start a new header even if dispatch throws.
			filled[channel] = -1 ;
			try {
				record.load(reader, reader.length) ;
				dispatch(marker, reader.tag) ;
			}
			catch (RuntimeException e) {
				display.onNotice(commErrorMessage, false, true) ;
			}
			reader.reset() ;
		}
	}

	private void dispatch(int marker, short tag) {
		if (marker == 0) {
			onSessionRecord(tag) ;
		}
		else if (marker == openId && openCallback != null) {
			MidletHost callback = openCallback ;
			openCallback = null ;
			if (tag == 2) {
				callback.onSoftKey(marker, false) ;
			}
			else {
				callback.onCommand(record.getIntByKey((short) 23)) ;
			}
		}
		else if (screens[marker] != null) {
			screens[marker].handle(record, (byte) marker, tag) ;
		}
	}

	private void onSessionRecord(short tag) {
		switch (tag) {
		case 2:
			Object[] seeds = display.getValues() ;
			// Both ciphers come from the same secret and seeds. loggedIn is set before the screens
			// resume, so the login thread leaves run at its next turn.
			if (secret != null && seeds != null) {
				connection.setCiphers(new BlowfishCipher(secret, seeds), new BlowfishCipher(secret, seeds), null) ;
			}
			loggedIn = true ;
			display.onMessage(record) ;
			for (int i = 0 ; i < screens.length ; i++) {
				if (screens[i] != null) screens[i].onResume() ;
			}
			display.onConnected() ;
			break ;
		case 3:
			int reason = record.getIntByKey((short) 23) ;
			// 1 bad credentials, 2 account, 3 version; anything else is a server error.
			display.onNotice(reason == 1 ? badCredentialsMessage
					: reason == 2 ? accountMessage
					: reason == 3 ? versionMessage
					: serverMessage, true, true) ;
			break ;
		case 4:
			alertText = new String((char[]) record.getValue(1, 24, null)) ;
			alertPending = true ;
			break ;
		case 5:
		case 6:
			ByteReader text = (ByteReader) record.getValue(2, 4, null) ;
			// Tag 6 keeps the blob's length as updateCode, not its content. Tag 5 clears
			// updateCode and takes the blob's chars as closedText.
			if (tag == 6) {
				updateCode = text.getLimit() ;
			}
			else {
				updateCode = -1 ;
				closedText = new String(text.readCharArray(text.getLimit())) ;
			}
			display.onReply(record) ;
			break ;
		}
	}

	/**
	 * Only this SHA-1 digest of the password or pin is sent.
	 */
	private static byte[] digest(byte[] data) {
		Sha1Digest sha1 = new Sha1Digest() ;
		sha1.update(data) ;
		return sha1.finishDigest(null) ;
	}
}
