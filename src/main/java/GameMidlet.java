/*
 * Starts the game once: reads server settings, shows the full-screen canvas, queues the login
 * scene and starts the frame thread; destroyApp stops the loop and closes the connection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: reads the server settings, shows the canvas full screen and starts the frame loop. */
public final class GameMidlet extends MIDlet {

    public Display display;
    private Game game;

    protected void startApp() {
        // startApp may be called again after a pause; this guard keeps it to one canvas and one
        // thread.
        if (game == null) {
            String host = getAppProperty("Server-Host");
            String port = getAppProperty("Server-Port");
            // Defaults apply when the application properties are missing.
            Session.host = host == null ? "127.0.0.1" : host;
            Session.port = port == null ? "7070" : port;
            display = Display.getDisplay(this);
            game = new Game(this);
            display.setCurrent(game);
            // Queued before the thread starts, so the first frame enters the login scene.
            game.changeScene(game.loginScene, (byte) 0, (byte) 0);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.running = false;
        DataUtil.connection.close();
    }
}
