/*
 * Drives the login scene with real key presses against a local server process, checking character
 * creation, its validation alerts, deletion with a typed confirmation, entering the game, and the
 * create result codes. press runs one frame per key, and settle/settle(state) wait out server
 * rounds. The assertions read login.state, where 0 is the title menu and 5 is the creation form.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Creating, deleting and entering with a character; leaving character select. */
public class CharacterTest extends GameHarness {

    /**
     * Reads the scene's private slot array by reflection. An empty slot is null.
     */
    CharacterCard[] chars() throws Exception {
        return (CharacterCard[]) field("chars");
    }

    void name(String text) {
        // Menu item 4 is the name field. Setting its text directly skips the native text entry.
        game.menu.find((byte) 4).text = text;
    }

    /** From the focused empty slot: create a character of that name. */
    void create(String text) throws Exception {
        press(FIRE);
        // The first FIRE on an empty slot opens a Request of mode 15, and the second FIRE opens
        // the creation form (state 5).
        assertEquals(15, ((Request) game.menu.current()).mode);
        press(FIRE);
        assertEquals(5, login.state);
        name(text);
        // SOFT_LEFT submits the form, and settle waits for the server's reply.
        press(SOFT_LEFT);
        settle();
    }

    @Test
    public void createsCharacterThenLeaves() throws Exception {
        loginToZones();
        press(FIRE);
        settle(4);
        // An empty name is refused with an alert.
        create("");
        assertEquals("Ten khong duoc trong", alert());
        press(FIRE);
        // A seven-letter name is refused for its length; "Bao" is then accepted.
        name("abcdefg");
        press(SOFT_LEFT);
        assertEquals("Ten chieu dai khong hop le", alert());
        press(FIRE);
        name("Bao");
        CharacterCard card = login.currentChar;
        // DOWN moves to the next option row and RIGHT steps it. One step on the first row sets
        // gender to 1, and later rows take entry [1][1] of their table.
        press(DOWN);
        press(RIGHT);
        assertEquals(1, card.gender);
        press(DOWN);
        // Two RIGHT presses on the hair-style row give hairStyle 2, which is checked after saving.
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        assertEquals(DataUtil.faceTable[1][1], card.faceStyle);
        press(DOWN);
        press(RIGHT);
        assertEquals(DataUtil.colorTable[1][1], card.skinColor);
        press(DOWN);
        press(RIGHT);
        // The last row's single RIGHT changes both bodyStyle and hairColor.
        assertEquals(DataUtil.bodyTable[1][1], card.bodyStyle);
        assertEquals(DataUtil.hairTable[1][1], card.hairColor);
        press(SOFT_LEFT);
        settle(4);
        // Once the server accepts, the same card object fills slot 0 and gets a positive id.
        assertSame(card, chars()[0]);
        assertEquals("Bao", card.name);
        assertEquals(2, card.hairStyle);
        assertTrue(card.id > 0);
        press(DOWN);
        // A second character with the same name in the next slot is refused by the server, and the
        // form stays open.
        create("Bao");
        assertEquals(5, login.state);
        assertEquals("Ten da ton tai", alert());
        press(FIRE);
        // SOFT_RIGHT backs out one screen at a time: from the form to state 4, then to the title
        // menu (state 0) with its 5 items.
        press(SOFT_RIGHT);
        assertEquals(4, login.state);
        press(SOFT_RIGHT);
        assertEquals(0, login.state);
        assertEquals(5, game.menu.count());
        // A round for command 1025 after leaving select leaves slot 0 empty.
        Session.request(1025);
        settle();
        assertNull(chars()[0]);
    }

    @Test
    public void deletesEntersAndReturnsToLogin() throws Exception {
        loginToZones();
        press(FIRE);
        settle(4);
        create("Lan");
        press(FIRE);
        press(DOWN);
        // FIRE on the card, then DOWN and FIRE, opens a confirmation Dialog. SOFT_RIGHT cancels
        // it, which removes menu item 26 and keeps the character.
        press(FIRE);
        assertTrue(game.menu.current() instanceof Dialog);
        press(SOFT_RIGHT);
        assertNull(game.menu.find((byte) 26));
        assertEquals("Lan", chars()[0].name);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        Dialog dialog = (Dialog) game.menu.current();
        // The dialog needs its own id typed back. With id + 1 the dialog stays on top and nothing
        // is deleted.
        dialog.field.text = String.valueOf(dialog.id + 1);
        press(DOWN);
        press(FIRE);
        assertSame(dialog, game.menu.current());
        // Typing the matching id confirms the delete, and slot 0 becomes empty.
        dialog.field.text = String.valueOf(dialog.id);
        press(DOWN);
        press(FIRE);
        settle(4);
        assertNull(chars()[0]);
        Session.request(1025);
        settle();
        assertNull(chars()[0]);
        create("Moc");
        // menuNames is cleared so the loop can tell when entering the game has loaded the quest
        // and menu texts; the loop waits at most 50 rounds.
        DataUtil.menuNames = null;
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < 50 && DataUtil.menuNames == null; ++i) {
            settle();
        }
        assertSame(game.mainScene, game.scene);
        assertEquals("Tim gap truong lang", DataUtil.questTexts[0]);
        assertEquals("Nhiem vu(Click xem)", DataUtil.menuNames[0]);
        // After returning to login and logging in again, the created character is still listed.
        login.returnToLogin();
        settle(6);
        assertSame(login, game.scene);
        press(FIRE);
        settle(4);
        assertEquals("Moc", chars()[0].name);
        // Command 33793 with value 1, handled on the next frame, empties slot 0.
        push(33793, 1);
        game.frame();
        assertNull(chars()[0]);
    }

    @Test
    public void createResultCodesNameTheRefusal() throws Exception {
        // Runs without a server: screen 5 is shown directly, and each loop pass reopens screen 4
        // waiting on command 33794.
        login.showScreen((byte) 5);
        int[] codes = {2, 200, 3};
        String[] messages = {"Ten khong hop le", "Ten da ton tai", "Khong the tao nhan vat"};
        for (int i = 0; i < codes.length; ++i) {
            login.openScreen((byte) 4, new int[0], new int[]{33794});
            // The pushed result code decides the alert: 2, 200 and 3 each give their own message,
            // and the scene goes back to state 5.
            push(33794, codes[i]);
            game.frame();
            assertEquals(5, login.state);
            assertEquals(messages[i], alert());
            // Dismisses the alert so the next code starts with no alert on top.
            press(FIRE);
        }
    }
}
