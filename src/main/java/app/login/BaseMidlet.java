/*
 * Drives the login front end and lifecycle of a MIDP application whose screens come from a
 * subclass. The constructor builds the canvas, session and banner and prerenders a tiled loading
 * strip. startApp then creates the datagram connection and starts a thread; run calls initialize,
 * which loads saved settings, wires buffers, session and handler, and asks the subclass for
 * screens before entering the frame loop. handleEvent takes login input and either authenticates,
 * opens a session or shows the address form. saveRecords writes a seven-record store that
 * loadSettings reads back.
 */
package app.login;

import app.event.EventListener;
import app.layout.ScrollableText;
import app.layout.TextInputField;
import app.layout.TextRenderer;
import app.news.Banner;
import app.news.BaseScreen;
import app.ui.FormProvider;
import app.ui.GameCanvas;
import app.ui.Item;
import app.ui.ItemLayout;
import app.ui.TextItem;

import core.GameSession;
import core.Handler;
import core.MidletHost;
import core.SceneHost;

import codec.ByteReader;
import codec.Connection;
import codec.RecordBuffer;

import datagram.DatagramSession;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class BaseMidlet 
	extends MIDlet
	implements FormProvider, Runnable, EventListener, MidletHost {
	
	protected String resourceMessage = "Resource problem" ;
	private String title; 
	
	/**
	 * This is the banner title on the logged-out form; the logged-in title comes from getTitle.
	 */
	protected char[] titleChars = new char[0] ;
	// password input
	protected int passwordConstraints = 0x00010000 ;
	protected String passwordLabel = "Password" ;
	protected String loggingInMessage;
	protected String invalidLoginMessage; 
	
	protected String heartbeatError;
	protected String defaultPort = "9031" ;
	protected String defaultHost = "203.0.113.148" ;

	
	// General Strings
	protected String usernameLabel = "Username"; 
	protected String passwordHint = "Password"; 
	protected char[] loginLabel = "Login".toCharArray();
	protected char[] exitLabel = "Exit".toCharArray();
	protected String loginHint = "Please enter Username and Password";
	
	/**
	 * This is compared in onSoftKey and passed to session.open. A subclass must set it, because
	 * onSoftKey unboxes it.
	 */
	protected Integer loginId ; 
	protected int regionIndex = 0;

    protected int whiteColor = 0x00ffffff; // white
    protected int backgroundColor = 0x00ffffff; // white
    protected int blackColor = 0x00000000; // black
  
    protected String waitingMessage = "Please wait" ;
    /**
     * Set to scrollSpeed by createForm and decremented on each paintBackground call.
     */
    protected int countdown;
	
    protected int scrollSpeed = 200 ;
	protected int bannerX ;
	protected int bannerY ; 

	/**
	 * Both animations share this. paintScreen uses it as the strip's pixel shift, and
	 * paintBackground uses it as the radar step; createForm resets it.
	 */
	protected int scrollOffset = 0 ;
	
	
	protected volatile boolean needsRepaint ;

	/**
	 * These are the wrapped lines of the createForm text, with lineX holding their x positions
	 * index for index. A null value selects the radar animation.
	 */
	private char[][] wrappedLines ;
	private int[] lineX;

	
	protected boolean returnToMain ;
	
	protected boolean loggedIn ;
	protected String lastUsername ;	
	
    private final byte[] messageSecret ;
    
    // Variables
    protected GameCanvas display ;
	protected GameSession session ;
	protected Connection connection ;
	protected RecordBuffer recordBuffer ;
	protected TextItem textItem ;
	protected BaseScreen currentScreen ;
	private final String recordStoreName ;
	
	// Form Items
	protected int fontIndex ;
	protected ItemLayout layout ;
	protected TextInputField usernameField ;
	protected TextInputField passwordField ;
	protected ScrollableText messageText ;
	protected ItemLayout confirmForm ;
	protected TextInputField addressField ;
	protected TextInputField portField ;
	
	private int channel0BufferSize ;
	private int channel3BufferSize ;
	private int appFrameTime ;
	
	private boolean confirming = false ;
	/**
	 * Filled by loadSettings and put back into the fields when the address form is confirmed.
	 */
	private char[] savedUsername ;
	private char[] savedPassword ;
	/**
	 * The value is 0 before start or after pause, 1 while starting or after a resume with no
	 * active session, and 2 once running.
	 */
	private int appState;
	
	protected Banner banner ;
	protected int canvasWidth ;
	
	protected Image progressImage ;
	protected Image loadingImage ;
	protected Image scrollBuffer;
	protected Image radarImage ;
	
	protected static final Integer commandCode = new Integer(99) ;

	public BaseMidlet(int channel0BufferSize, int channel3BufferSize, int frameTime, String recordStoreName, boolean sessionFlag, String messageSecret, int timer) {
		this.channel0BufferSize = channel0BufferSize ;
		this.channel3BufferSize = channel3BufferSize ;
		appFrameTime = frameTime ;
		this.recordStoreName = recordStoreName ;
		if (messageSecret != null) {
			this.messageSecret = messageSecret.getBytes() ;
		}
		else this.messageSecret = null ;

		display = new GameCanvas(this, this, false, timer, null, true);
		session = new GameSession() ;
		
		GameSession.sessionFlag = sessionFlag ;

		display.session = session ;

		canvasWidth = display.getWidth() ;
		
		display.setFullScreenMode(true);

		try {
			title = getTitle();
		}
		catch (Exception ignore) { }
		
		banner = new Banner(progressImage, fontIndex, progressImage.getHeight()) ;
		
		// The strip is 80% of the canvas width plus one extra tile. With a 240 px canvas and 20 px
		// tile, bufferWidth is 192, copyCount is 192/20+1 = 10 tiles (200 px), and bannerX is
		// (240-192+20)>>1 = 34. The extra tile lets paintScreen shift the strip by up to one tile.
		int bufferWidth = canvasWidth * 80 / 100 ;
		scrollBuffer = Image.createImage(bufferWidth, loadingImage.getHeight());
		
		int copyCount = bufferWidth / loadingImage.getWidth() + 1 ;
		bannerX = (canvasWidth - bufferWidth + loadingImage.getWidth()) >> 1 ;
		bannerY = banner.getHeight() + (loadingImage.getHeight() << 1);
		Graphics graphics = scrollBuffer.getGraphics();
		int offset = 0;
		for (int i = 0 ; i < copyCount ; i++ ) {
			graphics.drawImage(loadingImage, offset, 0, Graphics.TOP | Graphics.LEFT);
			offset += loadingImage.getWidth() ;
		}
		
		display.showProgress("Loading...");
	}

	protected abstract String getTitle() throws IOException ;
	protected abstract BaseScreen createScreens(SceneHost[] screens, TextItem softkeyBar) throws IOException ;
	
	private boolean initialize() {
		if (banner == null) return false ;
		
		textItem = new TextItem();
		
		// textItem must exist first, because loadSettings builds messageText from it.
		loadSettings() ;
		
		final SceneHost[] screens = new SceneHost[38] ;

		screens[1] = display ;

		// Only channels 0 and 3 get buffers; slots 1 and 2 stay null.
		ByteReader[] packets = new ByteReader[4] ;
		packets[0] = new ByteReader(channel0BufferSize) ;
		packets[3] = new ByteReader(channel3BufferSize) ;		
		
		// startApp assigns connection before starting this thread, so it is set here.
		recordBuffer = RecordBuffer.init(connection, 0x20, 2, 16);
		session.configure(connection, recordBuffer, packets, messageSecret, 60, 10);
		
		
		display.loginError = "The Northwind server is not responding, please try again later" ;
		display.infoMessage = "Wireless request has taken too long, please try again" ;
		display.errorText = "Event problem" ;		
		heartbeatError = "${message.HEARTBEAT_ERROR}" ;
		
		Handler.serverError = "The Northwind server is not responding, please try again later" ;
		GameSession.commErrorMessage = "A communication error has occurred";
		GameSession.inactivityMessage = "Northwind Go has been closed due to inactivity";
		GameSession.hideLostMessage = "Wireless connection lost during hide" ;
		GameSession.versionMessage = "You are using an unknown version of the Northwind Go software, please contact technical support";
		GameSession.badCredentialsMessage = "You have entered invalid login credentials, please check username and password and try again";
		GameSession.accountMessage = "Your user account is invalid, please contact technical support";
		GameSession.serverMessage = "The Northwind server is not responding, please try again later" ;
		GameSession.patchMessage = "Patch file corrupt, please contact the vendor" ;		
		Connection.statusText =  "The data connection has failed, please check the network coverage";
		Connection.noticeText = "You have been disconnected from the Northwind server, if problem persists please contact technical support" ;
		Connection.connectingText = "Connecting";
		
		// This is registered before createScreens so that the subclass fills the same array. The
		// handler needs the screen that createScreens returns, so it comes afterwards.
		session.setScreens(screens, display);
		
		try {
			currentScreen = createScreens(screens, textItem);
		}
		catch (Exception ignore) {
			return false ;
		}
		
		final Handler handler = new Handler(currentScreen, recordBuffer, appFrameTime) ;
		currentScreen.setHandler(handler);
		screens[handler.getId()] = handler ;

		session.setHandler(handler);
		
		// If a property is missing, parseInt fails and both keys fall back to -6 and -7, even when
		// LEFT_KEY alone parsed. menuKey is set only on the success path.
		try {
			textItem.selectKey = Integer.parseInt(getAppProperty("LEFT_KEY"));
			textItem.backKey = Integer.parseInt(getAppProperty("RIGHT_KEY"));
			textItem.menuKey = textItem.backKey;
		}
		catch (Exception ignore) {
			textItem.selectKey = -6 ;
			textItem.backKey = -7 ;
		}

		display.initScene(currentScreen.getHelpCommand(), false);
		
		return true ;
	}

	public final void startApp() {
		// Only state 0 acts. A call made while start-up is running in state 1 is ignored.
		if (appState == 0) {
			appState = 1;
			if (connection == null) {
				int idleTimeout = 0 ;
				connection = new DatagramSession(16, 32, true);
				new Thread(this).start() ;
            	return ;
						
			}
			// On a resume after pauseApp, an active session goes straight back to running;
			// otherwise the login form is shown.
			if (session.isActive() == true) {
				appState = 2;
				display.resetIdle();
				return;
			}
			showScreen(null, true, false, false);
		}
    }

    public final void pauseApp() {
		// Only a running application pauses. Once back in state 0, the next startApp is handled as
		// a resume.
		if (appState == 2) {
			display.disableIdle() ;
			session.setIdleTimeout(500) ;
			appState = 0;
		}
    }

    public final void destroyApp(boolean unconditional) {
		
    }

	public final void run() {

		try {
			
			if (initialize() == false) {
				showScreen(resourceMessage, true, false, false); 
			}
			else {
				appState = 2 ;
				showScreen(null, true, false, false);

				final GameCanvas display = this.display ;
			    int delay = 0;
				// update returns the wait before the next frame, or -1 to stop. A wait of 40
				// sleeps 40 ms, but 20 or less loops on without sleeping.
				while (delay != -1 ) {
					delay = display.update();
					if (delay > 20) {
						Thread.sleep(delay) ;
					}
				}
			}
		}
		catch (Exception ignore) {
			display.onNotice(heartbeatError, true, true) ;
		}
	}
	
	protected final void loadSettings() {
		// Load the properties
		String address = getAppProperty("primary_login_url");
		// Application properties override the subclass defaults only when present.
		if (address == null ) {
			address = defaultHost;
		} 
		
		String port = getAppProperty("primary_login_port");
		if (port == null) {
			port = defaultPort;
		}

		usernameField = new TextInputField(usernameLabel, fontIndex, false, canvasWidth) ;
		passwordField = new TextInputField(passwordHint, fontIndex, false, canvasWidth) ;
		// password input
		passwordField.constraints = 0x00010000 ;
		messageText = new ScrollableText(fontIndex, textItem) ;
		addressField = new TextInputField("Address:", fontIndex, false, canvasWidth);
		portField = new TextInputField("Port:", fontIndex, false, canvasWidth);
		
		boolean[] rotationFlags = new boolean[] { false, true, true, true, true } ;
		int[] paddings = new int[] { 0, 0, 0, 1, 0 } ; 
		// The form order is banner, username, password, message and soft keys; only the message
		// gets padding 1.
		layout = new ItemLayout(new Item[] {banner, usernameField, passwordField, messageText, textItem}, paddings, 1, 1, rotationFlags, rotationFlags) ;
		
		RecordStore rs = null;
		try {
			// Record ids match saveRecords: 1 username, 2 address, 3 port, 5 password and 6 last
			// username.
			rs = RecordStore.openRecordStore(recordStoreName, true);
			usernameField.loadFromRecord(rs, 1);
			addressField.loadFromRecord(rs, 2);		
			portField.loadFromRecord(rs, 3);		
			passwordField.loadFromRecord(rs, 5);
			
			lastUsername = readRecord(rs, 6) ;
			
			savedUsername = usernameField.input ;
			savedPassword = passwordField.input ;
			rs.closeRecordStore();
			rs = null ;
		}
		catch (Exception ignore) {
			// unreadable store: it is closed and deleted below
		}
		
		// rs is still set only if reading failed after the store opened. The store is then
		// deleted, so the next start begins empty.
		if (rs != null)
		{
			try {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreName);
			} 
			catch (RecordStoreException ignore) { }
		}

		if (addressField.input == null || addressField.input.length == 0) {
			addressField.input = address.toCharArray();
		}

		if (portField.input == null || portField.input.length == 0) {
			portField.input = port.toCharArray();
		}						
		
		// Without stored credentials, showScreen skips the automatic login.
		if (usernameField.input == null || usernameField.input.length == 0 || passwordField.input.length == 0) { 
			display.loginBlocked = true;
		}
	}

	protected final String readRecord(RecordStore rs, int recordId) throws RecordStoreException {
		// getRecord gives null for an empty record, and this returns null in that case.
		byte[] data = rs.getRecord(recordId);
		return (data != null)
				? new String(data)
				: null;
	}
	
	/**
	 * There are three outcomes. With a message, the form shows that text. When logged in with no
	 * block, the stored credentials are authenticated and the method returns without the form.
	 * Otherwise, the form is shown.
	 */
	public void showScreen(String msg, boolean loggedIn, boolean searchEnabled, boolean listEnabled) {
		
		this.display.disableIdle() ;
		this.loggedIn = loggedIn ;

		if (msg != null) {
			messageText.setText(msg, null);
		} 
		else if (loggedIn && ! display.loginBlocked) {
			// Setting the block first means a later call with no message shows the form instead of
			// retrying.
			display.loginBlocked = true ;
			char[] address = addressField.input;
			char[] port = portField.input;
			String username = new String(usernameField.input);
			byte[] usernameBytes = username.getBytes();
			
			String pass = new String(passwordField.input);
			byte[] passwordBytes = pass.getBytes();

			display.setTimeouts(BaseScreen.refreshInterval, 500) ;
			display.resetState();
			session.authenticate(usernameBytes, passwordBytes, address, port) ;
			return ;
		}
		textItem.listener = this ;
		// In logged-in mode the form offers Login and Exit. In logged-out mode it clears the
		// password, refills the last username and applies the subclass's password constraints and
		// label.
		if (loggedIn) {
			textItem.setTexts(loginLabel, exitLabel);
		}
		else {
			textItem.setText(loginLabel);
			
			char[] username = null ;
			if (lastUsername != null) {
				username = lastUsername.toCharArray();
			}
			usernameField.input = username ;
			passwordField.input = null ;
			passwordField.constraints = passwordConstraints ;
			passwordField.setText(passwordLabel);
		}
		
		char[] title = loggedIn
			? this.title.toCharArray()
			: titleChars;
			
		banner.setText(title, 0xffffffff);
		
		display.showScene(layout) ;

		returnToMain = searchEnabled ;
	}

	public boolean onSoftKey(int itemId, boolean fromOtherWindowEvent) {
		// Only the loginId item is handled: it hides progress, pauses the current screen and shows
		// the canvas again when returnToMain is set. Any other id returns false.
		if (loginId.intValue() == itemId) {
			
			GameCanvas.instance.hideProgress();
			currentScreen.onPause();
			if (returnToMain) {
				GameCanvas.showDisplayable(display);
			}
			return true ;
		}
		return false ;
	}

	public boolean onCommand(int command) {
		// Every command is treated as a failed login: the form comes back in logged-out mode.
		showScreen(invalidLoginMessage, false, false, false);
		return true ;
	}
	
	public boolean handleEvent(int code, Object source) {
		// The listener defaults to the current screen. Each branch that keeps the login form in
		// use points it back to this object.
		textItem.listener = currentScreen ;
		// select event
		if (code == 10000) {
			
			// Confirming the address form restores the credentials kept by loadSettings and swaps
			// back to the login layout. The edited address and port stay in their fields for the
			// next save.
			if (confirming == true) {
				if (loggedIn) {
					textItem.setTexts(loginLabel, null);
				}
				else {
					textItem.setText(loginLabel);
				}
				confirming = false;
				
				usernameField.input = savedUsername;
				passwordField.input = savedPassword;
				textItem.listener = this;
				display.swapScene(layout) ;
				return true ;
			}
						
			String username = usernameField.isEmpty() ? "" : new String(usernameField.input) ;
			
			// A lone "+" as the username opens the address and port form.
			if (username.equals("+")) {
				showConfirm();
				return true ;
			}

			if (usernameField.isEmpty() || passwordField.isEmpty()) {
				textItem.listener = this ;
				GameCanvas.showAlert(loginHint, null, AlertType.INFO);
				return true ;
			}
			
			char[] address = addressField.input;
			char[] port = portField.input;
			
			String password = new String(passwordField.input);
			byte[] passwordBytes = password.getBytes();

			// In logged-in mode this authenticates against the typed address and port and saves
			// both credentials. In logged-out mode it opens a session with loginId and passes null
			// credentials, which leaves records 1 and 5 unchanged in an existing store.
			if (loggedIn) {
				byte[] usernameBytes = username.getBytes();
				
				display.setTimeouts(BaseScreen.refreshInterval, 500) ;
				display.resetState();
				session.authenticate(usernameBytes, passwordBytes, address, port) ;
				saveRecords(usernameBytes, passwordBytes);
			}
			else {
				lastUsername = new String(usernameField.input);
				byte[] usernameBytes = lastUsername.getBytes();
				session.open(usernameBytes, passwordBytes, this, loginId);
				display.showProgress(loggingInMessage);	
				saveRecords(null, null);
			}            
		}
		else {
			// Any other code is the second soft key. In logged-out mode it resumes the current
			// screen; in logged-in mode, where that key is labelled Exit, it ends the midlet.
			if (!loggedIn) {
				GameCanvas.showCurrent();
				currentScreen.onResume();
			} else {
				notifyDestroyed();
			}
		}

		return true ;
	}

	private void showConfirm() {
		// This form is built once and shares banner, messageText and textItem with the login
		// layout.
		if (confirmForm == null) {
			boolean[] rotationFlags = new boolean[] { false, true, true, true, true } ;
			int[] paddings = new int[] { 0, 0, 0, 1, 0 } ; 
			confirmForm = new ItemLayout(new Item[] {banner, addressField, portField, messageText, textItem}, paddings, 1, 1, rotationFlags, rotationFlags) ;
		}
		textItem.listener = this;
		
		textItem.setTexts("Ok".toCharArray(),null);
		confirming = true;
		
		display.swapScene(confirmForm) ;
	}

	/**
	 * On a new store the adds give ids 1 to 7: username, address, port, password twice, last
	 * username and an empty record, with null arguments stored empty. On an existing store,
	 * records 2, 3, 4 (emptied), 6 and 7 are rewritten, and records 1 and 5 only for non-null
	 * arguments. Errors are swallowed after the store is closed.
	 */
	protected final void saveRecords(byte[] usernameBytes, byte[] passwordBytes) {
		
		RecordStore rs = null;
		try {
			byte[] addressBytes;
			if (addressField.input == null) {
				addressBytes = new byte[0];
			}
			else {
				String address = new String(addressField.input).trim();
				addressBytes = address.getBytes(); 
			}

			byte[] portBytes;
			if (portField.input == null) {
				portBytes = new byte[0];
			}
			else {
				String port = new String(portField.input).trim();
				portBytes = port.getBytes(); 
			}


			byte[] heightBytes = new byte[0];

			byte[] passwordRecord = new byte[0];
			
			byte[] lastUsernameBytes ;
			if (lastUsername != null) {
				lastUsernameBytes = lastUsername.getBytes();
			}
			else {
				lastUsernameBytes = new byte[0];
			}
			
			rs = RecordStore.openRecordStore(recordStoreName, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(usernameBytes, 0, usernameBytes == null ? 0 : usernameBytes.length);
				rs.addRecord(addressBytes, 0, addressBytes.length);				
				rs.addRecord(portBytes, 0, portBytes.length);
				rs.addRecord(passwordBytes, 0, passwordBytes == null ? 0 : passwordBytes.length);
				rs.addRecord(passwordBytes, 0, passwordBytes == null ? 0 : passwordBytes.length);
				rs.addRecord(lastUsernameBytes, 0, lastUsernameBytes.length);
				
				rs.addRecord(passwordRecord, 0, passwordRecord.length);
			} 
			else {
				if (usernameBytes != null) {
					rs.setRecord(1, usernameBytes, 0, usernameBytes.length);
				} 
				rs.setRecord(2, addressBytes, 0, addressBytes.length);				
				rs.setRecord(3, portBytes, 0, portBytes.length);
				rs.setRecord(4, heightBytes, 0, heightBytes.length);

				if (passwordBytes != null) {
					rs.setRecord(5, passwordBytes, 0, passwordBytes.length);
				}
				
				if (lastUsernameBytes != null) {
					rs.setRecord(6, lastUsernameBytes, 0, lastUsernameBytes.length);
				}

				rs.setRecord(7, passwordRecord, 0, passwordRecord.length);
			}
			
			rs.closeRecordStore();
			rs = null ;
		}
		catch (Exception ignore) {}
		
		if (rs != null) {
			try {
				rs.closeRecordStore();
			}
			catch (RecordStoreException ignore) { }
		}
	}

	/**
	 * This always returns null; it prepares the waiting display for paintBackground. Text is
	 * wrapped to the canvas width and centred, while null selects the radar animation.
	 */
	public Form createForm(String txt) {
		Form result = null ;
		if (txt != null) {
			char[] chars = txt.toCharArray() ;
			
			wrappedLines = TextRenderer.wrapChars(chars, chars.length, fontIndex, canvasWidth);
			
			lineX = new int[wrappedLines.length];
	
			int startX = canvasWidth >> 1; 			
			for (int i = lineX.length - 1; i >= 0; i--) {
				// Each line's x is the canvas centre plus the align offset that TextRenderer gives
				// for that line.
				lineX[i] = startX + TextRenderer.getAlignOffset(fontIndex, wrappedLines[i], 0, wrappedLines[i].length, 1);
			}
			banner.setText(waitingMessage.toCharArray(), 0xffffffff);				
		}
		else {
			wrappedLines = null ;
		}

		countdown = scrollSpeed ;
		needsRepaint = true ;
		
		scrollOffset = 0;
		return result ;		
	}

	public boolean paintBackground(Graphics graphics) {
		countdown-- ;
		if (wrappedLines == null) {
			// The radar runs in a six-call cycle, and offset picks one of three 38 px frames.
			// Calls 1 to 3 draw untransformed and calls 4 to 6 use transform 6. For example,
			// scrollOffset 3 gives frame 0 and becomes 4, which selects transform 6; after 6, the
			// value resets to 0.
			int offset = scrollOffset++ % 3 ;
			int rotation = scrollOffset < 4
							? 0
							: 6 ;
			graphics.drawRegion(radarImage, offset * 38, 0, 38, 38, rotation, canvasWidth >> 1, display.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER) ;
			if (scrollOffset > 5) scrollOffset = 0 ;
		}
		else {
			paintScreen(graphics);
		}
		// This becomes true once countdown reaches zero, which is the 200th call when scrollSpeed
		// is 200.
		return countdown <= 0 ;
	}

	public Form openForm(String txt) {
		final Form form = new Form(null);
		if (txt != null) {
			banner.setText(txt.toCharArray(), 0xffffffff) ;
		}
		form.append(new ContentItem(banner));
		return form ;
	}
	
	public boolean confirm(String url, boolean moreWifi) {
		
		boolean result = false;
		
		try {
			result = platformRequest(url);
		}
		catch (Throwable thrown) {
			// platformRequest's checked exception passes through unchanged, although this method
			// declares none.
			throw rethrow(thrown);
		}
		return result;
	}	
	
	protected final void paintScreen(final Graphics g) {
		needsRepaint = true ;

		
	  if (needsRepaint) {
	    int width = canvasWidth ;
		int height = display.getHeight() ;
	    // set the background color
	    g.setColor(backgroundColor);
	    // fill the background
	    g.fillRect(0, 0, width, height);

	    
		int y ;

		
		banner.invalidate();
		banner.paint(g, 0);
		// Text starts three strip heights below the strip top, and each line is spaced by the line
		// height plus 2.
		y = bannerY + scrollBuffer.getHeight() * 3;

	    g.setColor(blackColor); 
	    if (wrappedLines != null) {
	    	int lineHeight = TextRenderer.getLineHeight(fontIndex) + 2 ;
	    	for (int i = 0; i < wrappedLines.length; i++) {
	    		TextRenderer.drawChars(g, fontIndex, wrappedLines[i], 0, wrappedLines[i].length, lineX[i], y);
	    		y += lineHeight ;
	    	}
	    }
	    needsRepaint = false ;
	  }
	  
	  
	  
		// Cut/clip the destination original width
		g.setClip(bannerX, bannerY, 
				  scrollBuffer.getWidth() - loadingImage.getWidth(),
				  scrollBuffer.getHeight());
		
		g.drawImage(scrollBuffer, bannerX - scrollOffset, bannerY,
				Graphics.TOP | Graphics.LEFT);
		
		display.clipToBounds(g);
	
		// The strip moves 2 px per frame and wraps at the tile width, running 0, 2 … 18, 0 for 20
		// px. Because the tiles repeat, the wrap does not show.
		scrollOffset += 2;
		scrollOffset %= loadingImage.getWidth();
  }	

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
