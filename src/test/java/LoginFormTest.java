/*
 * Checks the title screen's login and register forms: text typed into the native Form and copied
 * back or discarded, validation alerts in a fixed order, the forgot-password link, and refusing
 * passwords that don't match. The display switches screens on its own thread, so shown polls
 * before answerForm touches the Form. submit dismisses any alert, so checks can run one after
 * another.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class LoginFormTest extends GameHarness {

    private void openForm(int downs) {
        // DOWN is pressed downs times on the title menu before FIRE: 0 opens login (state 1) and 1
        // opens register (state 2).
        for (int i = 0; i < downs; ++i) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the display to show a screen of that class (it shows them on its own thread). */
    private Displayable shown(Class<?> kind) throws InterruptedException {
        // Polls every 20 ms, up to 100 times, about two seconds.
        for (int i = 0; i < 100 && !kind.isInstance(midlet.display.getCurrent()); ++i) {
            Thread.sleep(20);
        }
        return midlet.display.getCurrent();
    }

    /** Types into the native Form's fields, then fires its command of the given type. */
    private void answerForm(int commandType, String... texts) throws Exception {
        Form form = (Form) shown(Form.class);
        for (int i = 0; i < texts.length; ++i) {
            ((TextField) form.get(i)).setString(texts[i]);
        }
        // getCommands and getCommandListener are not public, so reflection fires the command as if
        // the user had chosen it. Only commands of the matching type are invoked.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == commandType) {
                ((CommandListener) listener.invoke(form)).commandAction((Command) c, form);
            }
        }
    }

    private String submit(String name, String password) {
        game.menu.find((byte) 4).text = name;
        game.menu.find((byte) 5).text = password;
        press(FIRE);
        // If an alert came up, FIRE dismisses it and the check confirms none remains, so the next
        // submit starts clean. The method returns the alert text, or null.
        String text = alert();
        if (text != null) {
            press(FIRE);
            assertNull(alert());
        }
        return text;
    }

    @Test
    public void loginFormTakesTypedTextAndChecksIt() throws Exception {
        openForm(0);
        assertEquals(1, login.state);
        assertEquals("Dang nhap", game.menu.current().text);
        press(UP);
        // UP then FIRE opens the native Form for the name and password fields.
        press(FIRE);
        answerForm(Command.OK, "hero", "secret");
        // OK returns the display to the game canvas and copies the typed texts into fields 4 and
        // 5.
        assertSame(game, shown(Game.class));
        assertEquals("hero", game.menu.find((byte) 4).text);
        assertEquals("secret", game.menu.find((byte) 5).text);
        press(FIRE);
        // BACK discards the new texts, so the password stays "secret".
        answerForm(Command.BACK, "other", "other");
        assertEquals("secret", game.menu.find((byte) 5).text);
        press(DOWN);
        // Checks run in this order: empty id, an id with a space, empty password, then no server
        // chosen.
        assertEquals("ID khong duoc trong", submit("", "x"));
        assertEquals("Nguoi su dung bat hop phap", submit("he ro", "x"));
        assertEquals("MK khong duoc trong", submit("hero", ""));
        assertEquals("Chua chon Server", submit("hero", "secret"));
    }

    @Test
    public void forgotPasswordOpensItsPageAndBackLeaves() {
        openForm(0);
        for (int i = 0; i < 4; ++i) {
            press(DOWN);
        }
        press(FIRE);
        // The fourth row below opens the forgot-password page through platformRequest. SOFT_RIGHT
        // then returns to the title menu (state 0).
        assertEquals("http://account.example/findpsw.php", lastUrl);
        press(SOFT_RIGHT);
        assertEquals(0, login.state);
    }

    @Test
    public void registerRefusesDifferentPasswords() {
        openForm(1);
        assertEquals(2, login.state);
        game.menu.find((byte) 4).text = "hero";
        game.menu.find((byte) 5).text = "one";
        // Field 14 is the password confirmation. A value different from field 5 is refused with an
        // alert.
        game.menu.find((byte) 14).text = "two";
        press(UP);
        press(FIRE);
        assertEquals("MK khong phu hop", alert());
    }
}
