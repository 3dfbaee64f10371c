/*
 * Passes three pairs to the shared listener, so OK copies name, password and confirmation in that
 * order; screen and back are not kept.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/** The register form's listener: three fields. */
public final class RegisterCommandListener extends LoginCommandListener {

    public RegisterCommandListener(GameScreen screen, Command ok, InputField nameField, TextField nameInput,
            InputField passwordField, TextField passwordInput, InputField confirmField, TextField confirmInput,
            Command back) {
        super(ok, new InputField[]{nameField, passwordField, confirmField},
                new TextField[]{nameInput, passwordInput, confirmInput});
    }
}
