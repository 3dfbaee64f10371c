/*
 * Bridges a native Form back to the game. On the OK command, each TextField's string is copied
 * into the InputField at the same index. Any command, OK or not, then puts the game canvas back on
 * the display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** On OK copies the native Form's text into the game's fields; either way shows the game again. */
public class LoginCommandListener implements CommandListener {

    private final Command ok;
    private final InputField[] fields;
    private final TextField[] inputs;

    protected LoginCommandListener(Command ok, InputField[] fields, TextField[] inputs) {
        this.ok = ok;
        this.fields = fields;
        this.inputs = inputs;
    }

    /**
     * The screen and back arguments are not kept; any command other than ok returns without
     * copying.
     */
    public LoginCommandListener(GameScreen screen, Command ok, InputField nameField, TextField nameInput,
            InputField passwordField, TextField passwordInput, Command back) {
        this(ok, new InputField[]{nameField, passwordField}, new TextField[]{nameInput, passwordInput});
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            // fields and inputs are paired by index and must have the same length.
            for (int i = 0; i < fields.length; ++i) {
                fields[i].text = inputs[i].getString();
            }
        }
        GameScreen.game.midlet.display.setCurrent(GameScreen.game);
    }
}
