/*
 * Checks small GameState and ResourceLoader rules without racing: a press versus a held key, the
 * clip stack, random ranges, text wrapping, message placeholders, palette merging and a missing
 * resource. @BeforeClass starts the game once for the whole class, so all tests share one career
 * and one canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aPressIsReadOnceAndHeldKeysLastUntilRelease() {
        Phone.mainMenu();
        Phone.choose(6);
        // One update handles SOFT_RIGHT once, leaving options for state 0; pendingKey keeps the
        // code, the press flag for 128 is already cleared and the held flag lasts until release.
        GameState.canvas.keyPressed(Phone.SOFT_RIGHT);
        GameState.update();
        assertEquals(0, MenuScreen.state);
        assertEquals(Phone.SOFT_RIGHT, GameState.pendingKey);
        assertFalse(GameState.isKeyPressed(128));
        assertTrue(GameState.isKeyHeld(128));
        GameState.canvas.keyReleased(Phone.SOFT_RIGHT);
        assertFalse(GameState.isKeyHeld(128));
    }

    @Test
    public void clipsNestAndRestoreTheEnclosingClip() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameState.drawBackground(g);
        // Clips stack: the inner full-screen clip is undone by popClip back to the 100-wide one,
        // and resetClip restores the whole 240 by 320 screen.
        GameState.setClip(g, 10, 10, 100, 100);
        GameState.setClip(g, 0, 0, 240, 320);
        assertEquals(240, g.getClipWidth());
        GameState.popClip();
        assertEquals(100, g.getClipWidth());
        GameState.resetClip(g);
        assertEquals(240, g.getClipWidth());
        assertEquals(320, g.getClipHeight());
    }

    @Test
    public void randomNumbersStayInTheirRanges() {
        // 2000 draws per call: randomInt(6) in 0..5, randomIndex(9) in -8..8 and randomBits(3) in
        // 0..7; randomInt(0) gives 0.
        for (int i = 0; i < 2000; i++) {
            int n = GameState.randomInt(6);
            assertTrue(n >= 0 && n < 6);
            int s = GameState.randomIndex(9);
            assertTrue(s > -9 && s < 9);
            int b = GameState.randomBits(3);
            assertTrue(b >= 0 && b < 8);
        }
        assertEquals(0, GameState.randomInt(0));
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtEveryNewLine() {
        // With the width of ONE TWO, THREE moves to the next line, the double new line leaves one
        // empty line, and an empty string still gives one line.
        String[] lines = GameState.wrapText("ONE TWO THREE\n\nFOUR", BitmapFont.stringWidth(1, "ONE TWO"), 1);
        assertArrayEquals(new String[] {"ONE TWO", "THREE", "", "FOUR"}, lines);
        assertEquals(1, GameState.wrapText("", 10, 1).length);
    }

    @Test
    public void messagesFillTheirPlaceholders() {
        assertEquals("VERSION 2.1", GameState.fillMessage(236, "2.1"));
        assertEquals("YOU BOUGHT THE GT. PICK IT BEFORE A RACE.", GameState.formatMessage(27, new String[] {"GT"}));
    }

    @Test
    public void mergedPaletteGivesALoadableImageOfTheSameSize() throws Exception {
        byte[] png = ResourceLoader.readBytes("coin_0.png");
        // Merging the palette from the .plte entry must change the bytes while the result still
        // loads as a 64 by 16 image.
        byte[] merged = GameState.mergePalette(png, ResourceLoader.readBytes("coin_2.plte"));
        assertFalse(java.util.Arrays.equals(png, merged));
        Image image = Image.createImage(merged, 0, merged.length);
        assertEquals(64, image.getWidth());
        assertEquals(16, image.getHeight());
    }

    @Test(expected = java.io.IOException.class)
    public void aMissingEntryThrows() throws Exception {
        ResourceLoader.readBytes("no_such_entry.png");
    }
}
