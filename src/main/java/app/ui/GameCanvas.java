/*
 * Hosts the game screen: it switches between item layouts ("scenes"), routes key presses to the
 * focused item or an overlay, and paints items either directly or through an offscreen image. A
 * caller drives update() once per tick; it counts down the idle timer, watches the session state
 * for stalls and pending alerts, and requests repaints. The progress-form helpers set the static
 * loading flag and remember which screen or layout to return to, and showFailure and onNotice
 * handle failures during login and after it. Session callbacks handle connection, setup records,
 * update offers and lazy loading of the cipher tables from a resource.
 */
package app.ui;

import core.GameSession;
import core.MidletHost;
import core.SceneHost;

import app.event.EventListener;

import codec.ByteReader;
import codec.CacheEntry;
import codec.Connection;
import codec.ProtocolHandler;
import codec.TaggedRecord;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements ProtocolHandler, SceneHost {
   public static int loadState;
   public static String loginError;
   public static String infoMessage;
   public static String errorText;
   /**
    * Shown by readSeedFile when the table resource cannot be read.
    */
   public static String seedErrorText = 
      "Failed to fetch encryption seeds, please contact customer services";
   /**
    * True while a progress form is up; keyPressed swallows keys and paint draws through
    * dataSource.paintBackground until showDisplayable, showFailure or onNotice clears it.
    */
   protected static boolean loading;
   /**
    * Both limits are counted in update passes where frameCounter is 0; setTimeouts can override
    * them.
    */
   private int idleLimit = 3600;
   private int stallLimit = 480;
   /**
    * Decremented by update, so it goes negative after passing 0; touchIdle uses a negative value
    * to wake the session.
    */
   public volatile int idleCounter;
   private int frameCounter;
   /**
    * When set, setScreen still records the new screen but does not put it on the display.
    */
   public static boolean displayPaused;
   public MIDlet midlet;
   public FormProvider dataSource;
   /**
    * The screen last given to setScreen; alerts return to it, and update paints only when it is
    * this canvas.
    */
   protected static Displayable returnScreen;
   /**
    * Where hideProgress returns when no form layout is pending.
    */
   protected static Displayable currentScreen;
   /**
    * Layout shown by hideProgress after a form; set by showForm and cleared by swapScene.
    */
   protected volatile ItemLayout formLayout;
   protected int formIndex;
   public static Display midletDisplay;
   /**
    * The most recently constructed canvas, used by the static helpers.
    */
   public static GameCanvas instance;
   public static boolean showPending;
   public Command backCommand;
   public Command menuCommand;
   private String busyText;
   public Command prevCommand;
   protected boolean commandsEnabled;
   protected ItemLayout currentLayout;
   protected volatile ItemLayout scene;
   /**
    * Holds one level only: a second pushScene overwrites it.
    */
   private ItemLayout savedScene;
   protected volatile int focusIndex;
   public Item overlay;
   /**
    * Byte count added up by onStatus and reported in kilobytes by onNotice.
    */
   protected int dataUsed;
   protected boolean shown;
   /**
    * Guards navigate: keyPressed sets it to 1 and each navigate call adds one.
    */
   private volatile int navSteps;
   public GameSession session;
   /**
    * Five int arrays once loaded; null until getValues first needs them.
    */
   private Object[] seedTables = null;
   private boolean loadSeeds;
   /**
    * onMessage writes six bytes into positions 2 to 7, so it needs a length of at least 8.
    */
   public byte[] setupBytes;
   /**
    * Last session state copied in by update; while it is 1 or less and the session is connected,
    * keys are ignored, and -2 marks a stall.
    */
   protected int state;
   private String loginFailMessage;
   /**
    * Limits onNotice to one message until resetState clears it.
    */
   private boolean alertShown;
   /**
    * Set by the first onConnected; before that, failures are treated as login failures.
    */
   public boolean loaded;
   public int serverVersion;
   public boolean loginBlocked;
   /**
    * When present, paint only draws this image and update renders the items into it.
    */
   protected Image buffer;
   protected Graphics bufferGraphics;
   public EventListener listener;
   /**
    * Milliseconds onNotice sleeps so its message stays visible before the next step.
    */
   private int timeoutMs;
   protected boolean dirty;
   public volatile boolean inputEnabled = true;
   private volatile boolean visible = true;

   /**
    * The scene comes later, from initScene and onConnected.
    */
   public GameCanvas(MIDlet midlet, FormProvider dataSource, boolean commandsEnabled, int timeoutMs, String loginFailMessage, boolean loadSeeds) {
      this.busyText = "";
      this.commandsEnabled = commandsEnabled;
      this.timeoutMs = timeoutMs;
      this.loginFailMessage = loginFailMessage;
      this.loadSeeds = loadSeeds;
      this.midlet = midlet;
      this.dataSource = dataSource;
      midletDisplay = Display.getDisplay(midlet);
      instance = this;
   }

   /**
    * The layout is only stored here; onConnected makes it the active scene.
    */
   public final void initScene(ItemLayout layout, boolean buffered) {
      if(this.menuCommand != null) {
         this.addCommand(this.menuCommand);
      }

      if(this.backCommand != null) {
         this.addCommand(this.backCommand);
      }

      this.currentLayout = layout;
      if(buffered) {
         // Sized to the canvas at this moment; sizeChanged relayouts but does not resize the
         // image.
         this.buffer = Image.createImage(this.getWidth(), this.getHeight());
         this.bufferGraphics = this.buffer.getGraphics();
      }

   }

   /**
    * A state of 3 is above 1, so keys pass the gate in keyPressed before the session reports its
    * own state.
    */
   public final void resetState() {
      this.state = 3;
      this.alertShown = false;
      this.loaded = false;
   }

   /**
    * Items are notified from the last to the first.
    */
   public final void hideNotify() {
      this.shown = false;
      if(this.scene != null) {
         Item[] items = this.scene.items;

         int i;
         for(i = items.length; --i >= 0; items[i].onHide()) {
            ;
         }
      }

   }

   public final void showNotify() {
      // Showing the canvas without a session ends the MIDlet.
      if(this.session == null) {
         this.midlet.notifyDestroyed();
      } else {
         if(this.scene != null) {
            this.shown = true;
            Item[] items = this.scene.items;
            // Without an offscreen image the items are invalidated so that the next direct paint
            // redraws them all.
            if(this.bufferGraphics == null) {
               int i = items.length;

               while(true) {
                  --i;
                  if(i < 0) {
                     break;
                  }

                  items[i].invalidate();
               }
            }

            for(int j = items.length; --j >= 0; items[j].onShow()) {
               ;
            }
         }

      }
   }

   public final void markDirty() {
      if(this.scene != null) {
         this.scene.layout(this.getWidth());
         this.dirty = true;
      }
   }

   /**
    * Returns the layout that was active, or next itself when it is already active, in which case
    * nothing changes.
    */
   public final ItemLayout swapScene(ItemLayout next) {
      // Any pending form layout is dropped, so hideProgress falls back to currentScreen.
      this.formLayout = null;
      if(this.scene != next) {
         ItemLayout previous = this.scene;
         if(previous != null) {
            boolean[] flags = previous.focusFlags;
            Item[] oldItems = previous.items;

            // Each outgoing item gets the focus flag its layout holds at the same index.
            for(int i = oldItems.length; --i >= 0; oldItems[i].onFocusChanged(flags[i])) {
               ;
            }
         }

         this.scene = next;
         Item[] items = next.items;
         next.layout(this.getWidth());
         this.dirty = true;
         this.focusIndex = 0;
         // initialFocus is used as the number of forward steps from item 0. When it is 0, item 0
         // is selected directly, so the layout must have at least one item.
         int steps = next.initialFocus;
         if(steps != 0) {
            // advance focus to the layout's initial item
            for(int remaining = steps; --remaining >= 0; this.navigate(false, false)) {
               ;
            }
         } else {
            this.focusIndex = steps;
            // The true flag is also passed by navigate when focus enters an item.
            items[steps].moveDown(false, true);
         }

         return previous;
      } else {
         return next;
      }
   }

   public final void restoreScene() {
      // Needs an earlier pushScene, because swapScene reads the items of the layout it is given.
      this.swapScene(this.savedScene);
   }

   public final void pushScene(ItemLayout layout) {
      this.savedScene = this.scene;
      this.swapScene(layout);
   }

   /**
    * With 3 items the guard stops at the sixth call since the last key press, which bounds focus
    * passes when items hand focus on.
    */
   public final void navigate(boolean horizontal, boolean backward) {
      Item[] items = this.scene.items;
      this.navSteps++;
      // stop once focus has cycled through every item twice
      if(this.navSteps == items.length << 1) {
         return;
      }

      // At either end of the item list focus does not move.
      if(backward && this.focusIndex > 0 || !backward && this.focusIndex < items.length - 1) {
         items[this.focusIndex].onFocusChanged(false);
         if(backward) {
            --this.focusIndex;
            items[this.focusIndex].moveUp(horizontal, true);
            // MIDP's removeCommand(null) does nothing; MicroEmulator's throws, and prevCommand is set nowhere.
            if(this.focusIndex == 0 && this.prevCommand != null) {
               this.removeCommand(this.prevCommand);
            }
         } else {
            ++this.focusIndex;
            items[this.focusIndex].moveDown(horizontal, true);
         }
      }

   }

   protected final void sizeChanged(int width, int height) {
      this.markDirty();
   }

   /**
    * Uses the same state gate as keyPressed but ignores loading and does not reset the idle timer;
    * an unmapped key reaches the item with game action 0.
    */
   protected final synchronized void keyRepeated(int keyCode) {
      if(this.state > 1 || !this.session.connected) {
         Item[] items = this.scene.items;
         int gameAction = 0;

         try {
            gameAction = this.getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            ;
         }

         items[this.focusIndex].handleKeyRepeat(keyCode, gameAction);
      }
   }

   protected final synchronized void keyPressed(int keyCode) {
      try {
         this.touchIdle();
         if(loading) {
            // Key code 42 is the MIDP star key, which turns input back on while loading.
            if(!this.inputEnabled && keyCode == 42) {
               this.inputEnabled = true;
            }

            return;
         }

         if(this.state <= 1 && this.session.connected) {
            return;
         }

         // Resets the navigate guard for this key press.
         this.navSteps = 1;
         Item[] items = this.scene.items;
         // The overlay and then the focused item may consume the key; game-action navigation runs
         // only when both decline.
         if((this.overlay == null || !this.overlay.handleKey(keyCode)) && !items[this.focusIndex].handleKey(keyCode)) {
            boolean horizontal = false;
            int gameAction = 0;

            try {
               gameAction = this.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
               return;
            }

            // MIDP game actions: 1 up, 2 left, 5 right, 6 down, 8 fire; a move callback returning
            // true lets focus leave the item.
            switch(gameAction) {
            case 1:
               if(items[this.focusIndex].moveUp(horizontal, false)) {
                  this.navigate(horizontal, true);
               }
               break;
            case 2:
               horizontal = true;
               if(items[this.focusIndex].moveUp(horizontal, false)) {
                  this.navigate(horizontal, true);
                  return;
               }
               break;
            // Right falls through to the down case with horizontal set.
            case 5:
               horizontal = true;
            case 6:
               if(items[this.focusIndex].moveDown(horizontal, false)) {
                  this.navigate(horizontal, false);
               }
               break;
            case 8:
               items[this.focusIndex].onFire();
            }

            return;
         }
      } catch (Exception e) {
         // Any exception while handling a key ends the session with errorText.
         this.onNotice(errorText, true, true);
      }

   }

   protected final void paint(Graphics g) {
      if(this.bufferGraphics != null) {
         // Anchor 20 is TOP | LEFT, so the buffer covers the canvas from its corner.
         g.drawImage(this.buffer, 0, 0, 20);
      } else if(loading) {
         // A true result reports a failure; state -2 is passed as a stall.
         if(this.dataSource.paintBackground(g)) {
            this.showFailure(this.state == -2);
         }
      } else {
         this.paintItems(g);
      }

   }

   protected final synchronized void paintItems(Graphics g) {
      // Items paint from the last to the first and receive the current state.
      for(int i = this.scene.items.length; --i >= 0; this.scene.items[i].paint(g, this.state)) {
         ;
      }

   }

   public final void addCommand(Command command) {
      // Without commandsEnabled every command is dropped, including the ones from initScene.
      if(this.commandsEnabled) {
         super.addCommand(command);
      }

   }

   public final void clipToBounds(Graphics g) {
      g.setClip(0, 0, this.getWidth(), this.getHeight());
   }

   public static final void showAlert(String text, Image image, AlertType type) {
      Alert alert = new Alert((String)null, text, image, type);
      // When the alert closes, the display goes back to returnScreen.
      midletDisplay.setCurrent(alert, returnScreen);
   }

   private void showWarning(String text) {
      Alert alert = new Alert((String)null, text, (Image)null, AlertType.WARNING);
      // A timeout of -2 is Alert.FOREVER, so the user must dismiss the warning.
      alert.setTimeout(-2);
      midletDisplay.setCurrent(alert, returnScreen);
   }

   public static final void showCurrent() {
      setScreen(instance);
   }

   public static final void setScreen(Displayable screen) {
      // Asking for the current returnScreen again does nothing.
      if(returnScreen != screen) {
         returnScreen = screen;
         currentScreen = screen;
         if(!displayPaused) {
            midletDisplay.setCurrent(returnScreen);
         }
      }

   }

   public final void onStatus(int amount) {
      this.dataUsed += amount;
   }

   /**
    * Before loading completes, it shows one message through the MIDlet host and shuts the session
    * without ending it. After loading, it shows a warning with the data used; for example, 25600
    * bytes become "Data used: 25kb". The division changes dataUsed itself, but alertShown keeps it
    * to one pass.
    */
   public final void onNotice(String message, boolean endSession, boolean showMessage) {
      if(!this.loaded) {
         if(!this.alertShown) {
            this.alertShown = true;
            ((MidletHost)this.midlet).showScreen(message, true, false, false);
            if(this.session != null) {
               this.session.shutdown(false);
            }
         }

      } else {
         if(!this.alertShown && showMessage && null != message && this.session != null) {
            this.alertShown = true;
            this.dataUsed /= 1000;
            StringBuffer text = new StringBuffer(message);
            text.append("\nData used: ");
            text.append(this.dataUsed);
            text.append("kb");
            this.showWarning(text.toString());
            // Without ending the session, it waits timeoutMs so the warning is seen before the
            // MIDlet is destroyed below.
            if(!endSession) {
               try {
                  Thread.sleep((long)this.timeoutMs);
               } catch (Exception e) {
                  ;
               }
            }
         }

         if(this.session == null) {
            try {
               Thread.sleep((long)this.timeoutMs);
            } catch (Exception e) {
               ;
            }
         }

         if(endSession && this.session != null) {
            loading = false;
            this.shown = false;
            // The session field is cleared before shutdown, so later callbacks see no session;
            // this path returns without destroying the MIDlet.
            if(this.session.connected) {
               GameSession closing = this.session;
               this.session = null;
               closing.shutdown(endSession);
               this.loaded = false;
               return;
            }

            try {
               Thread.sleep((long)this.timeoutMs);
            } catch (Exception e) {
               ;
            }
         }

         this.midlet.notifyDestroyed();
      }
   }

   public final void onMessage(TaggedRecord record) {
      // Stores the integer held under key 217 of the record.
      this.serverVersion = record.getIntByKey((short)217);
      if(this.setupBytes != null) {
         CacheEntry entry = new CacheEntry();
         if(null != record.getValue(2, GameSession.setupKey, entry)) {
            ByteReader reader = (ByteReader)entry.value;
            // Copies six bytes from the reader's cursor into setupBytes starting at index 2.
            System.arraycopy(reader.source, reader.cursor, this.setupBytes, 2, 6);
         }
      }

      this.showProgress("Loading Set-up Details");
      System.gc();
   }

   /**
    * Makes the stored layout the active scene; only the first call starts the session worker and
    * marks loading as done.
    */
   public final void onConnected() {
      this.currentLayout.dirty = true;
      this.shown = true;
      this.swapScene(this.currentLayout);
      if(!this.loaded) {
         this.session.worker.start();
         this.loaded = true;
         System.gc();
      }

      if(showPending) {
         this.hideProgress();
      }

   }

   public final void showProgress(String message) {
      // The canvas itself is passed as the screen to come back to.
      this.showForm(this, message, (ItemLayout)null);
   }

   public final void hideProgress() {
      if(this.formLayout != null) {
         this.showScene(this.formLayout);
      } else {
         showDisplayable(currentScreen);
      }

   }

   public final void showScene(ItemLayout layout) {
      this.swapScene(layout);
      this.shown = true;
      showDisplayable(this);
   }

   /**
    * formIndex chooses which item of the form layout showFailure notifies.
    */
   public final void openForm(ItemLayout layout, String message, int index) {
      this.formIndex = index;
      instance.showForm((Displayable)null, message, layout);
   }

   /**
    * Ends loading, invalidates the canvas items if the canvas is the shown screen, and lets the
    * overlay know it is shown before switching.
    */
   public static final void showDisplayable(Displayable screen) {
      loading = false;
      currentScreen = screen;
      if(instance == returnScreen && instance.scene != null) {
         Item[] items = instance.scene.items;

         int i;
         for(i = items.length; --i >= 0; items[i].invalidate()) {
            ;
         }
      }

      if(instance.overlay != null) {
         instance.overlay.onShow();
      }

      setScreen(screen);
   }

   /**
    * Only the call that starts loading changes the display; later calls during loading just update
    * the return screen and the pending layout. If no form is created, the canvas stays current and
    * paint draws through paintBackground.
    */
   private void showForm(Displayable screen, String message, ItemLayout layout) {
      Form form = this.dataSource.createForm(message);
      if(!loading) {
         loading = true;
         if(null != form) {
            setScreen(form);
         } else {
            setScreen(this);
         }
      }

      currentScreen = screen;
      // Laid out now, so hideProgress can show it at the current width.
      this.formLayout = layout;
      if(this.formLayout != null) {
         (this.formLayout).layout(this.getWidth());
      }

      if(this.overlay != null) {
         this.overlay.onHide();
      }

   }

   /**
    * After loading, it notifies the failing item and shows infoMessage over the current screen.
    * During login, a connected session ends with loginError, while a session that is not connected
    * reports Connection.statusText without ending the session.
    */
   private void showFailure(boolean stalled) {
      loading = false;
      if(this.loaded) {
         if(this.formLayout != null) {
            this.formLayout.items[this.formIndex].onFailure();
         } else if(this.scene != null && currentScreen == this) {
            this.scene.items[this.focusIndex].onFailure();
         }

         // Alerts need a screen to return to, so the canvas is used when none is recorded.
         returnScreen = currentScreen;
         if(returnScreen == null) {
            returnScreen = this;
         }

         showAlert(infoMessage, (Image)null, AlertType.INFO);
      } else {
         if(this.session.connected) {
            this.onNotice(loginError, true, true);
            return;
         }

         this.onNotice(Connection.statusText, false, true);
      }

   }

   // Runs one frame tick; returns the milliseconds left until the next frame is due.
   public final synchronized int update() {
      if(this.session == null) {
         // A negative result tells the caller no session is running.
         return -1;
      } else {
         int now = (int)System.currentTimeMillis();
         // One tick lasts currentInterval / ticksPerInterval ms. For example, an interval of 200
         // with 4 ticks per interval gives 50 ms ticks.
         int deadline = now + Connection.currentInterval / Connection.ticksPerInterval;
         // State checks run only on the first of every ticksPerInterval ticks. With 4 that
         // is once in every four ticks, or every 200 ms in the example above.
         if(this.frameCounter == 0) {
            --this.idleCounter;
            if(this.idleCounter == 0) {
               // Fires when the counter reaches exactly 0; further passes take it negative until
               // touchIdle resets it.
               this.session.startIdle(this.stallLimit);
            }

            int sessionState = this.session.getState();
            boolean stalled = sessionState == -2;
            // Storing -2 below takes state under 2, so a stall is handled once until the state
            // recovers.
            if(stalled && this.state >= 2) {
               if(this.loaded) {
                  if(loading) {
                     this.showFailure(stalled);
                  } else if(this.loginFailMessage != null) {
                     showAlert(this.loginFailMessage, (Image)null, AlertType.WARNING);
                  }

                  this.state = sessionState;
               } else {
                  this.onNotice("stall during login", false, true);
               }
            }

            if(this.session.alertPending) {
               this.session.alertPending = false;
               loading = false;
               returnScreen = this;
               this.showWarning(this.session.alertText);
               // Skips painting for this pass and asks for one full tick.
               return Connection.currentInterval / Connection.ticksPerInterval;
            }

            // While loading with a buffer, the progress view is drawn into the offscreen image
            // instead of the items.
            if(this.bufferGraphics != null && loading) {
               if(this.dataSource.paintBackground(this.bufferGraphics)) {
                  this.showFailure(stalled);
               }
            } else if(returnScreen == this) {
               // A state change marks the scene dirty before the buffered items are repainted with
               // it.
               if(this.state != sessionState) {
                  this.dirty = true;
                  this.state = sessionState;
               }

               if(this.bufferGraphics != null && this.shown && this.visible) {
                  this.clipToBounds(this.bufferGraphics);
                  this.paintItems(this.bufferGraphics);
               }
            }
         }

         ++this.frameCounter;
         // Keeps frameCounter in 0 .. ticksPerInterval-1.
         if(this.frameCounter >= Connection.ticksPerInterval) {
            this.frameCounter = 0;
         }

         // Every tick requests a repaint; with a buffer, paint only copies the image.
         if(returnScreen == this && this.visible) {
            this.repaint();
         }

         // Can be negative when the pass overran: with a 50 ms deadline and 60 ms of work the
         // result is -10.
         return deadline - (int)System.currentTimeMillis();
      }
   }

   /**
    * A value of -1 keeps the current limit; a new idle limit also restarts the countdown.
    */
   public final void setTimeouts(int idle, int stall) {
      if(idle != -1) {
         this.idleCounter = this.idleLimit = idle;
      }

      if(stall != -1) {
         this.stallLimit = stall;
      }

   }

   public final void disableIdle() {
      // The counter starts so high that update's decrement will not reach 0 in practice.
      this.idleCounter = Integer.MAX_VALUE;
   }

   public final void resetIdle() {
      this.idleCounter = this.idleLimit;
   }

   public final void touchIdle() {
      // A negative counter means the idle countdown passed 0, so the session is woken before the
      // counter is reset.
      if(this.idleCounter < 0 && this.session != null) {
         this.session.wakeUp();
      }

      this.idleCounter = this.idleLimit;
   }

   /**
    * Accepts every record without acting on it.
    */
   public final boolean handle(TaggedRecord record, byte flags, short key) {
      return true;
   }

   public final int getCode(GameSession session) {
      return 0;
   }

   public final void onPause() {
   }

   public final void onResume() {
   }

   public final boolean onRequest(TaggedRecord record, short key) {
      switch(key) {
      default:
         return true;
      }
   }

   /**
    * The session is shut first. If the reader's limit equals GameSession.updateCode, that many
    * characters are read as an address and an update screen is shown; any other reply ends the
    * session with the closed text.
    */
   public final void onReply(TaggedRecord record) {
      this.session.shutdown(false);
      ByteReader reader = (ByteReader)record.getValue(2, 4, (CacheEntry)null);
      if(reader.getLimit() == GameSession.updateCode) {
         String url = new String(reader.readCharArray(reader.getLimit()));
         Form form = new Form("Software update");
         form.append(new StringItem("A newer version of the application is available; this will be downloaded and installed automatically.\n\n", (String)null));
         setScreen(form);

         try {
            if(this.dataSource.confirm(url, true)) {
               // When the platform accepts the request, the application exits so the update can
               // install.
               System.exit(-1);
            }
         } catch (Exception e) {
            // On failure, the address is shown for the user to enter by hand.
            form.append(new StringItem("Automatic update of the application failed; Please enter the following address in your phone\'s browser to upgrade:\n\n", url, 1));
            setScreen(form);
         }

      } else {
         this.onNotice(GameSession.closedText, true, true);
      }
   }

   /**
    * Loads the tables on first use; returns null when loadSeeds is false.
    */
   public final Object[] getValues() {
      if(this.loadSeeds && this.seedTables == null) {
         this.readSeedFile();
      }

      return this.seedTables;
   }

   private void readSeedFile() {
      try {
         InputStream resource = this.getClass().getResourceAsStream("/blowfish.dat");
         DataInputStream input = new DataInputStream(resource);
         this.readSeedTables(input);
         input.close();
      } catch (IOException e) {
         // A read error is reported without ending the session.
         this.onNotice(seedErrorText, false, true);
      }

   }

   // Reads the Blowfish P-array (18 ints) followed by the four 256-entry S-boxes.
   private void readSeedTables(DataInputStream input) throws IOException {
      // Each readInt reads four bytes big-endian, so the resource must hold 18 + 4 × 256 = 1042
      // ints, or 4168 bytes.
      int[] sizes = new int[]{18, 256, 256, 256, 256};
      Object[] tables = new Object[sizes.length];

      for(int i = 0; i < sizes.length; ++i) {
         int[] table = new int[sizes[i]];

         for(int j = 0; j < sizes[i]; ++j) {
            table[j] = input.readInt();
         }

         tables[i] = table;
      }

      this.seedTables = tables;
   }
}
