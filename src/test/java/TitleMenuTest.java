/*
 * Presses keys on the five-entry title menu and checks which login state or scene each choice
 * leads to, including exiting the midlet and scrolling the help panel.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest extends GameHarness {

    @Test
    public void carouselRotatesAndPicks() {
        assertEquals(0, login.state);
        assertEquals(5, game.menu.count());
        for (int i = 0; i < 3; ++i) {
            press(DOWN);
        }
        // Three steps down and two up leave a net step of one, which is the register entry (state
        // 2).
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(2, login.state);
    }

    @Test
    public void exitEndsTheMidlet() {
        destroyed = false;
        // UP from the first entry wraps round to the exit entry.
        press(UP);
        press(SOFT_LEFT);
        assertTrue(destroyed);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        for (int i = 0; i < 4; ++i) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(10, login.state);
        game.keyPressed(UP);
        game.frame();
        game.frame();
        // The help panel scrolls 8 pixels per frame while UP is held, so two frames give -16.
        assertEquals(-16, DataUtil.panelScroll);
        game.keyReleased(UP);
        press(DOWN);
        game.frame();
        assertEquals(-8, DataUtil.panelScroll);
        press(SOFT_RIGHT);
        assertEquals(0, login.state);
    }

    @Test
    public void homePageEntersTheStartScreenAnew() {
        for (int i = 0; i < 3; ++i) {
            press(DOWN);
        }
        press(FIRE);
        game.frame();
        assertSame(DataUtil.startScreen, game.scene);
        press(FIRE);
        assertEquals(1, login.state);
    }
}
