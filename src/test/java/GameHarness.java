import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the game in-process: a MIDP device, a memory RecordStore, the real MIDlet and canvas. */
public abstract class GameHarness {

    static String lastUrl;
    static boolean destroyed;
    /**
     * Shared by every test; startGame empties it so saved settings can't carry over.
     */
    static final RecordStoreManager STORES = new MemoryRecordStoreManager();
    static {
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            // The display takes the context being built.
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return getClass().getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        try {
            // This static block runs once per JVM, so all test classes share one device.
            DeviceFactory.setDevice(DeviceImpl.create(ctx, GameHarness.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return STORES; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            // Recorded rather than exiting the JVM.
            public void notifyDestroyed(MIDletContext c) { destroyed = true; }
            public void destroyMIDletContext(MIDletContext c) { }
            // Every permission check is granted.
            public int checkPermission(String p) { return 1; }
            // The URL is kept for assertions, and false tells the game nothing was launched.
            public boolean platformRequest(String url) { lastUrl = url; return false; }
        });
    }

    Game game;
    LoginScreen login;
    GameMidlet midlet;
    private Process server;

    /** A new game on the title menu, as the MIDlet starts it (without its thread). */
    @Before
    public void startGame() {
        STORES.deleteStores();
        DataUtil.connection = new Session();
        // The field is static; a leftover value would make settle wait out its full timeout.
        Session.pendingData = null;
        midlet = new GameMidlet();
        // The MIDlet is never started, so its display is set here.
        midlet.display = javax.microedition.lcdui.Display.getDisplay(midlet);
        game = new Game(midlet);
        login = (LoginScreen) game.loginScene;
        game.changeScene(login, (byte) 0, (byte) 0);
        game.frame();
    }

    @After
    public void stopServer() {
        // Closed even when no server was started.
        DataUtil.connection.close();
        if (server != null) {
            server.destroy();
        }
    }

    /** Starts the stubs/ stand-in on a free loopback port and points the session at it. */
    void startServer(String... settings) throws Exception {
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        // This maps the probe's port into 20000 to 31999; for example, 54321 becomes 26321.
        int port = 20000 + probe.getLocalPort() % 12000;
        probe.close();
        java.util.List<String> cmd = new java.util.ArrayList<String>();
        cmd.add("java");
        // Settings come before the source file, so they act as JVM options such as -Dversion=26.
        cmd.addAll(java.util.Arrays.asList(settings));
        cmd.add("stubs/GameServer.java");
        cmd.add(String.valueOf(port));
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which marks it as ready to accept
        // connections.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Session.host = "127.0.0.1";
        Session.port = String.valueOf(port);
    }

    /** Presses and releases a key (MIDP key code), running a frame in between. */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        // A frame between press and release lets the game see the key held.
        game.frame();
        game.keyReleased(keyCode);
    }

    /** Runs frames until no request round is outstanding and the packets are read. */
    void settle() throws InterruptedException {
        // Polls every 20 ms for at most 10 s. The final pause and frame handle replies that arrive
        // late.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            game.frame();
        } while ((Session.pendingData != null || DataUtil.connection.inbox.size() > 0)
                && System.currentTimeMillis() < end);
        Thread.sleep(100);
        game.frame();
    }

    /** The text of the alert on top of the menu, or null. */
    String alert() {
        Sprite top = game.menu.current();
        // Type 15 marks an alert; an empty menu gives null.
        return game.menu.size() > 0 && top.type == 15 ? top.text : null;
    }

    /** Runs rounds until the login scene rests in state. */
    void settle(int state) throws InterruptedException {
        // At most 30 settle rounds.
        for (int i = 0; i < 30 && (login.state != state || Session.pendingData != null); ++i) {
            settle();
        }
    }

    /** A private field of the login scene. */
    Object field(String name) throws Exception {
        java.lang.reflect.Field f = LoginScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(login);
    }

    /** With the stand-in: a quick-registered account, its server chosen, logged in to the zone list. */
    void loginToZones() throws Exception {
        startServer();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        settle(7);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        settle(3);
        press(FIRE);
        press(FIRE);
        settle(6);
    }

    /** A packet body: Integer, Short, Byte, String (UTF) and byte[] values in order. */
    static byte[] body(Object... values) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (Object v : values) {
            // Boxed type picks the width; any other value must be a byte[] or the cast throws.
            if (v instanceof Integer) out.writeInt((Integer) v);
            else if (v instanceof Short) out.writeShort((Short) v);
            else if (v instanceof Byte) out.writeByte((Byte) v);
            else if (v instanceof String) out.writeUTF((String) v);
            else out.write((byte[]) v);
        }
        return bytes.toByteArray();
    }

    /** Puts a packet into the session's inbox, as if received. */
    static void push(int command, Object... values) throws java.io.IOException {
        // An inbox entry is {command, body}; the next frame handles it.
        DataUtil.connection.inbox.addElement(new Object[]{command, body(values)});
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
}
