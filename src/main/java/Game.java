/*
 * Runs the game: a 40 ms loop that enters any queued scene, drains the network through
 * GameScreen.dispatch and paints, while key and pointer events update bit masks and the widget
 * menu. Scenes draw into an offscreen 176x208 panel image, which prepare(Graphics, int) copies to
 * (32, 58) of the canvas. Scene switches are queued by changeScene and applied at the start of the
 * next frame, releasing the old scene before the new one loads. editField hands input to a native
 * Form and clears the key state.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The canvas: holds the widgets, the scenes and the images they share, and runs the frame loop.
 * Screens are laid out for a 176x208 panel, drawn at (32, 58) of the 240x320 canvas.
 */
public final class Game extends GameCanvas implements Runnable {

    /**
     * pointerPressed hit-tests these widgets and the dialogs draw from it.
     */
    public final MenuManager menu = new MenuManager();
    public GameScreen loginScene;
    public GameScreen mainScene;
    public GameScreen textPanel;
    public GameScreen scene;
    public Table logoImage;
    public Table frameImage;
    public Table selectImage;
    public Font fonts = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public boolean interactive;
    public GameMidlet midlet;
    /**
     * Bits of keys held down: set in keyPressed and cleared in keyReleased.
     */
    int keys;
    /**
     * Bits pressed since the last paint; frame() clears them after painting, so justPressed
     * reports a press for exactly one frame.
     */
    int edges;
    /**
     * Cleared by GameMidlet.destroyApp; the loop stops after its current frame.
     */
    boolean running = true;

    private final Image panel = Image.createImage(176, 208);
    private GameScreen nextScene;
    private byte nextState;
    private byte nextKind;

    public Game(GameMidlet midlet) {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        GameScreen.game = this;
        ResourceCache cache = ResourceCache.getInstance();
        DataUtil.resources = cache;
        loginScene = new LoginScreen(cache);
        mainScene = new GameScreen(cache);
        textPanel = new GameScreen(cache);
        DataUtil.startScreen = loginScene;
        DataUtil.screenHeight = getHeight();
    }

    public void run() {
        while (running) {
            frame();
            try {
                // At most 25 frames per second, fewer when a frame takes time.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // An interrupt ends the loop without clearing running.
                return;
            }
        }
    }

    /** One frame: enter a pending scene, read the network, then paint the scene (or the loading box). */
    public void frame() {
        if (nextScene != null) {
            if (scene != null) {
                // The old scene is released with the new kind before the new scene loads, so both
                // are never loaded together.
                scene.releaseResources(nextKind);
            }
            scene = nextScene;
            nextScene = null;
            scene.loadSavedData(nextKind);
            scene.showScreen(nextState);
        }
        // Responses are handled before painting, so a frame shows their effect immediately.
        GameScreen.dispatch();
        // super is needed because this class overrides getGraphics to return the panel's; this one
        // draws on the canvas buffer.
        Graphics g = super.getGraphics();
        if (Session.pendingData != null) {
            // While a request round awaits responses, the scene draws its loading view instead of
            // itself.
            scene.drawLoading(g, (byte) 0);
        } else {
            scene.paintScreen(g);
        }
        // Cleared after painting so presses from this frame were visible to the scene first.
        edges = 0;
        flushGraphics();
    }

    public Graphics getGraphics() {
        // Screens drawing through this draw offscreen into the panel, not the canvas.
        return panel.getGraphics();
    }

    public Graphics prepare(int color) {
        Graphics g = panel.getGraphics();
        g.setColor(color);
        // Clears the whole panel to the colour before a screen draws.
        g.fillRect(0, 0, 176, 208);
        return g;
    }

    public void prepare(Graphics g, int color) {
        g.setColor(color);
        // Only the canvas from y = 58 down is filled; the top 58 rows keep what was there.
        g.fillRect(0, 58, 240, 262);
        g.drawImage(panel, 32, 58, Graphics.TOP | Graphics.LEFT);
    }

    public void refresh() {
        flushGraphics();
    }

    /** Draws a framed box of the given height, centred in rect; returns its centre x and text top. */
    public int[] layoutBox(Graphics g, int style, int[] rect, int height) {
        // Centres the box vertically: rect height 100 and box height 40 at rect y 10 give y = 10 +
        // 30 = 40.
        int y = rect[1] + ((rect[3] - height) >> 1);
        g.setColor(255, 243, 225);
        g.fillRect(rect[0], y, rect[2], height);
        g.setColor(61, 7, 6);
        g.drawRect(rect[0], y, rect[2] - 1, height - 1);
        // Returns four values: centre x, the top at which one line of text is vertically centred,
        // then the width and box height.
        return new int[]{rect[0] + (rect[2] >> 1), y + ((height - ResourceCache.font.getHeight()) >> 1), rect[2], height};
    }

    public void drawOverlay(Graphics g) {
        DataUtil.drawDialogs(g);
    }

    public void goTo(byte target) {
        scene.showScreen(target);
    }

    /** Switches to the scene at the start of the next frame, so its caller can finish first. */
    public void changeScene(GameScreen scene, byte state, byte kind) {
        nextScene = scene;
        nextState = state;
        nextKind = kind;
    }

    public void changeScreen(GameScreen screen) {
        // Kind -1 is passed to both releaseResources and loadSavedData.
        changeScene(screen, (byte) 0, (byte) -1);
    }

    public void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // Shows the URL itself as the error text.
            DataUtil.showError(url);
        }
    }

    /** Leaves the login screens: no widgets, no keys, a cleared canvas. */
    public void reset() {
        GameScreen.clearScreen();
        GameScreen.closeForm();
        // Clears the real canvas through super, not the panel.
        Graphics g = super.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void editField(InputField field) {
        // Clears held and pressed keys so nothing stays pressed while the Form is showing.
        GameScreen.closeForm();
        Form form = new Form(field.label);
        Command ok = new Command("Chon", Command.OK, 0);
        Command back = new Command("Back", Command.BACK, 1);
        // TextField throws IllegalArgumentException when the current text is longer than
        // maxLength.
        TextField input = new TextField(field.label, field.text, field.maxLength, TextField.ANY);
        form.addCommand(ok);
        form.addCommand(back);
        form.append(input);
        // The listener gets both commands, the field and the current scene, so it can write the
        // text back and return.
        form.setCommandListener(new NameCommandListener(scene, ok, input, field, back));
        midlet.display.setCurrent(form);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keys |= bit;
        edges |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Only the held bit is cleared; the edge bit stays until the frame ends, so a quick tap
        // between frames still registers.
        keys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            // Key 5 and raw codes -6 and -7 are matched on the key code first; all other keys go
            // through getGameAction.
            case Canvas.KEY_NUM5:
                return 16384;
            case -6:
                return 131072;
            case -7:
                return 262144;
            default:
                break;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return ResourceCache.keyUp;
            case Canvas.DOWN:
                return ResourceCache.keyDown;
            case Canvas.LEFT:
                return ResourceCache.keyLeft;
            case Canvas.RIGHT:
                return ResourceCache.keyRight;
            case Canvas.FIRE:
                return 32;
            default:
                // Unmapped keys give 0, so they change no state.
                return 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        // Searching from the last widget down means the one added latest wins where widgets
        // overlap.
        for (int i = menu.count() - 1; i >= 0; --i) {
            short[] f = menu.items[i].frames[0];
            // frames[0] holds x, y, width, height; the test is half-open, so a point on the right
            // or bottom edge misses.
            if (x >= f[0] && y >= f[1] && x < f[0] + f[2] && y < f[1] + f[3]) {
                byte type = menu.items[i].type;
                menu.setFocus(i);
                scene.handleNavigation(type);
                // Types 21 and 127 also get handleCommand with key 15 after the navigation.
                if (type == 21 || type == 127) {
                    scene.handleCommand(type, (byte) 15);
                }
                // Only the first hit is handled.
                return;
            }
        }
    }
}
