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
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(2, login.state);
    }
}
