package harness;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts CSkyMidlet in-process the way org.microemu.app.Headless does (MicroEmulator's Common, its
 * default device, memory RMS) with the JAD's properties, so tests drive the MIDlet as a phone does.
 */
public final class MidletHarness implements AutoCloseable {
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final EmulatorContext context = new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        // Nothing is opened; the URL is kept in lastRequest for tests to check.
        public boolean platformRequest(String url) { lastRequest = url; return false; }
    };
    private final MIDlet midlet;
    public volatile String lastRequest;
    /**
     * Static so restart can hand the same in-memory record stores to the next instance; start
     * clears it for fresh ones.
     */
    private static RecordStoreManager records;

    /** Starts the MIDlet from a JAD that points it at 127.0.0.1:port. */
    public static MidletHarness start(int port) throws Exception {
        records = null;
        return restart(port);
    }

    /** Starts the MIDlet again on the record stores of the previous start, as a phone keeps them. */
    public static MidletHarness restart(int port) throws Exception {
        File jad = File.createTempFile("northwind", ".jad");
        jad.deleteOnExit();
        // The trailing empty string ends the file with a newline.
        Files.write(jad.toPath(), String.join("\n", "MIDlet-1: Northwind Go,,CSkyMidlet",
                "MIDlet-Name: Northwind Go", "MIDlet-Vendor: Northwind Media", "MIDlet-Version: 4.0",
                "primary_login_url: 127.0.0.1", "primary_login_port: " + port, "").getBytes(StandardCharsets.UTF_8));
        return new MidletHarness(jad.getPath());
    }

    private MidletHarness(String jadPath) {
        Common common = new Common(context);
        // Null after start; otherwise the stores of the previous instance.
        common.setRecordStoreManager(records);
        // Memory RMS keeps record stores out of the file system; CSkyMidlet is loaded from the
        // test class path.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "CSkyMidlet", "--propertiesjad", jadPath)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Kept for the next restart.
        records = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null) throw new IllegalStateException("MIDlet did not start");
    }

    public MIDlet midlet() { return midlet; }

    public Display display() { return Display.getDisplay(midlet); }

    /** The current Displayable once the events queued before this call have run. */
    public Displayable current() { flush(); return display().getCurrent(); }

    /**
     * callSerially runs after the events already queued, so the latch opens once they have run.
     * After 10 s it returns anyway.
     */
    public void flush() {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(done::countDown);
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's sleep or await still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /** A key press and release with a MIDP key code (-6/-7 soft keys, -1..-5 arrows and fire, '0'..'9', '*', '#'). */
    public void key(int keyCode) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Press and release both, then a flush, so the key's handling has run before the caller's
        // next step.
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        flush();
    }

    /** Waits up to the given seconds for the condition; false when it never held. */
    public boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // 1000L keeps the millisecond sum in long arithmetic. A condition that already holds
        // returns at once; otherwise it is polled every 50 ms with a flush between.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
            flush();
        }
        return true;
    }

    @Override
    public void close() throws Exception {
        // destroyApp is called only while MIDletBridge still has a context for this MIDlet.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }
}
