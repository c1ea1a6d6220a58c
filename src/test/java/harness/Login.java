package harness;

import app.betting.MainScreen;
import app.news.BaseScreen;
import app.ui.GameCanvas;
import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import stub.StubServer;

/**
 * CSkyMidlet logged in to the stand-in server, for tests of what comes after the login.
 * Login.start("demo", "demo123") starts the server in-process (stubs/data, a free port, no log),
 * starts the MIDlet, logs in through the login form and waits for the first page (the home page,
 * or the registration prompt of an unregistered account). restart() starts the MIDlet again on the
 * same record stores and server (it logs in by itself with the name and password it saved).
 * close() ends both. get/set read and write a private or protected field.
 */
public final class Login implements AutoCloseable {

    public final StubServer server;
    public MidletHarness phone;

    private Login(StubServer server) {
        this.server = server;
    }

    public static Login start(String user, String password) throws Exception {
        return start(new File("stubs/data"), user, password);
    }

    /** The same with the server on another data directory (e.g. a copy a test edits). */
    public static Login start(File data, String user, String password) throws Exception {
        // Port 0 takes a free port; the MIDlet is pointed at the one actually bound.
        StubServer server = new StubServer(data, 0).start();
        server.setLog(null);
        Login login = new Login(server);
        try {
            login.phone = MidletHarness.start(server.getPort());
            login.logIn(user, password);
        } catch (Exception | Error e) {
            login.close();
            throw e;
        }
        return login;
    }

    /** Closes the MIDlet and starts it again on the same record stores; waits for the first page. */
    public void restart(String user, String password) throws Exception {
        phone.close();
        phone = MidletHarness.restart(server.getPort());
        logIn(user, password);
    }

    /**
     * pendingText is static and is cleared first, so a page left by an earlier MIDlet does not
     * count as this login's first page.
     */
    private void logIn(String user, String password) throws Exception {
        set(null, BaseScreen.class, "pendingText", null);
        Class<?> base = Class.forName("app.login.BaseMidlet");
        // Either the login form or a page may come first; after restart the MIDlet logs in by
        // itself.
        if (!phone.await(() -> get(phone.midlet(), base, "layout") != null
                && (scene() == get(phone.midlet(), base, "layout") || pageShown()), 20)) {
            throw new AssertionError("no login form");
        }
        // The form is filled only when no page is up and the session is not connected, as on a
        // first start.
        if (!pageShown() && !GameCanvas.instance.session.connected) {
            Object name = get(phone.midlet(), base, "usernameField");
            name.getClass().getField("input").set(name, user.toCharArray());
            Object pin = get(phone.midlet(), base, "passwordField");
            pin.getClass().getField("input").set(pin, password.toCharArray());
            // -6 is the left soft key, which submits the form.
            phone.key(-6);
        }
        if (!phone.await(this::pageShown, 20)) {
            throw new AssertionError("no page after the login of " + user);
        }
    }

    /** The main screen (menus, options, account and guide screens hang off it). */
    public MainScreen screen() {
        return (MainScreen) GameCanvas.instance.listener;
    }

    /** The text of the title bar, its wrapped lines joined by spaces; null when it has none. */
    public String title() {
        // A missing title bar or text throws here and gives null.
        try {
            return new String(MainScreen.titleBar.getText()).replace('\n', ' ');
        } catch (NullPointerException none) {
            return null;
        }
    }

    /** Waits until the canvas is shown with this title and no wait form. */
    public boolean awaitTitle(String title) throws InterruptedException {
        return phone.await(() -> title.equals(title()) && shown(), 20);
    }

    /** The canvas is the current screen and no wait form is up. */
    public boolean shown() {
        return phone.display().getCurrent() == GameCanvas.instance && !(Boolean) get(null, GameCanvas.class, "loading");
    }

    /** The layout (app.ui.ItemLayout) the canvas shows. */
    public Object scene() {
        return get(GameCanvas.instance, GameCanvas.class, "scene");
    }

    private boolean pageShown() {
        Displayable current = phone.display().getCurrent();
        return get(null, BaseScreen.class, "pendingText") != null && current == GameCanvas.instance
                && !(Boolean) get(null, GameCanvas.class, "loading");
    }

    public static Object get(Object target, Class<?> type, String name) {
        try {
            // getDeclaredField finds only fields the given class itself declares, so callers pass
            // the declaring class (BaseScreen for MainScreen's fields). A null target reads a
            // static field.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // The server is stopped even when closing the MIDlet throws.
        try {
            if (phone != null) {
                phone.close();
            }
        } finally {
            server.stop();
        }
    }
}
