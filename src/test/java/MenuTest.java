/*
 * Walks the main menu's own screens: moving the selection and going back, the help and about
 * panels, the music and vibration switches and the exit question. Each test reloads the career and
 * returns to the main menu first; panel text sits in MenuScreen's private textLines, which
 * panelLines reads by reflection, and SoundManager's player fields are read the same way.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.mainMenu();
    }

    private static String[] panelLines() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("textLines");
        f.setAccessible(true);
        return (String[]) f.get(null);
    }

    @Test
    public void upAndDownMoveTheSelectionAndBackReturns() {
        MenuScreen.setSelection(0);
        Phone.press(Phone.DOWN);
        assertEquals(1, MenuScreen.selectedIndex);
        Phone.press(Phone.UP);
        assertEquals(0, MenuScreen.selectedIndex);
        Phone.choose(6);
        assertEquals(12, MenuScreen.state);
        // SOFT_RIGHT backs out of the options screen to state 0 and leaves the screen history
        // empty.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen.state);
        assertEquals(0, MenuScreen.historySize);
    }

    @Test
    public void helpShowsTheTipsOfTheLimitedVersion() throws Exception {
        Phone.choose(7);
        assertEquals(54, MenuScreen.state);
        // Lines are joined with spaces so a phrase broken across wrapped lines, such as PRIZE
        // MONEY, can still be found.
        String text = "";
        String[] lines = panelLines();
        for (int i = 0; i < lines.length; i++) {
            text += lines[i] + " ";
        }
        assertTrue(text.startsWith("STEER WITH LEFT AND RIGHT"));
        assertTrue(text.indexOf("PRIZE MONEY") > 0);
        // A tip that this version leaves out must not appear anywhere in the text.
        assertEquals(-1, text.indexOf("SKIPS THE COUNTDOWN"));
    }

    @Test
    public void aboutShowsTheVersionOfTheManifest() throws Exception {
        Phone.choose(8);
        assertEquals(38, MenuScreen.state);
        assertEquals("VERSION 1.0.0", panelLines()[0]);
    }

    @Test
    public void optionsSwitchMusicAndVibrationAndKeepTheSelection() {
        boolean music = GameState.musicEnabled;
        Phone.choose(6);
        Phone.press(Phone.FIRE);
        assertEquals(!music, GameState.musicEnabled);
        // The first options item's label flips between 10 and 11 with the music setting.
        assertEquals(music ? 11 : 10, MenuScreen.menuItems[0][0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The second item turns vibration off, showing label 13, and a second FIRE turns it back
        // on.
        assertFalse(GameState.isVibrating());
        assertEquals(13, MenuScreen.menuItems[1][0]);
        Phone.press(Phone.FIRE);
        assertTrue(GameState.isVibrating());
        Phone.press(Phone.SOFT_RIGHT);
        // Re-entering options restores index 1, the item last used, rather than starting at the
        // top.
        Phone.choose(6);
        assertEquals(1, MenuScreen.selectedIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(music, GameState.musicEnabled);
    }

    @Test
    public void theTitleTunePlaysOnTheMenusAndTheMusicSwitchStopsIt() throws Exception {
        Field f = SoundManager.class.getDeclaredField("currentPlayer");
        f.setAccessible(true);
        assertEquals(Player.STARTED, ((Player) f.get(null)).getState());
        Phone.choose(6);
        Phone.pick(0);
        // Switching music off clears currentPlayer; switching it on starts the title tune again as
        // music index 0.
        assertNull(f.get(null));
        Phone.pick(0);
        assertEquals(Player.STARTED, ((Player) f.get(null)).getState());
        assertEquals(0, GameState.currentMusicIndex);
        // the effects have their slots (a phone with no audio line leaves them empty)
        f = SoundManager.class.getDeclaredField("sfxPlayers");
        f.setAccessible(true);
        assertEquals(SoundManager.sfxFiles.length, ((Player[]) f.get(null)).length);
    }

    @Test
    public void exitAsksFirstAndNoStays() {
        Phone.choose(9);
        assertEquals(4, MenuScreen.state);
        // The question opens on index 1, so FIRE alone answers no and returns to the main menu
        // with an empty history.
        assertEquals(1, MenuScreen.selectedIndex);
        Phone.press(Phone.FIRE);
        assertEquals(0, MenuScreen.state);
        assertEquals(0, MenuScreen.historySize);
    }
}
