import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/** The listener of a one-field Form (the character name, the delete code). */
public final class NameCommandListener extends LoginCommandListener {

    /**
     * One pair: on OK, input's text goes into field. screen and back are not used.
     */
    public NameCommandListener(GameScreen screen, Command ok, TextField input, InputField field, Command back) {
        super(ok, new InputField[]{field}, new TextField[]{input});
    }
}
