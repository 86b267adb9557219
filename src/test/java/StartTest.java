/*
 * After one start, checks that the MIDlet exists, the display shows the game canvas, the main menu
 * is at state 0 and the string table is loaded.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void midletStartsTheCanvasAndReachesTheMainMenu() {
        assertNotNull(GameState.midlet);
        assertSame(GameState.canvas, javax.microedition.lcdui.Display.getDisplay(GameState.midlet).getCurrent());
        assertEquals(GameState.VIEW_MENU, GameState.view);
        assertEquals(0, MenuScreen.state);
        assertEquals("LOADING", GameState.strings[251]);
    }
}
