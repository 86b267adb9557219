/*
 * Acts as the game's full-screen MIDP canvas and holds shared static screen metrics and settings.
 * Key events become bit flags in mapKeyCode and go to GameState. paint chooses the race scene, the
 * menu or the loading screen from GameState.view. Sound and platform requests arrive as integer
 * tags through runCommand and handlePlatformCommand. The fill helpers draw polygons and trapezoids
 * for the renderers; the trapezoid fillers clip against screenHeight or screenWidth, so the
 * constructor must have set those first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen game canvas: screen metrics, key mapping, sound and platform
 * command dispatch, and span-based polygon fill helpers.
 */
public class GameCanvas extends Canvas {
    /**
     * These defaults hold until a GameCanvas is built; the constructor then replaces the width,
     * the height and both centres with the real full-screen size.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX;
    public static int centerY;
    public static boolean expired = false;
    public static int timer = 23;
    public static int phase = 0;
    public static int frameCount = 0;
    public static boolean running = true;
    public static int counter = 0;
    public static boolean validated;
    public static int titleBarHeight = 0;
    public static boolean highDetail = true;
    public static int detailOffsetY = 0;
    public static boolean nativeFont = true;
    public static int statSpacing = 0;
    public static int carRowSpacing = 0;
    public static final int[] directions = {1, 1, 0, 0};
    public static final Font[] fonts = {Font.getFont(0, 0, 8), Font.getFont(0, 0, 0)};
    public static final int[] iconLayout = {9, 2, 1, -1, 12, 3, 1, 0};
    public static final int[] colors = {1, 16777215, 0, 16777215, 1, 16777215, 1, 16777215};
    public static final String[] fontNames = {"font_block", "font_small", "font_small_numbers", "font_result_numbers"};
    public static final int[] buttonMap = {0, -1, 1, -1, 2, -1, 3, -1};
    public static final Font boldFont = Font.getFont(0, 1, 0);
    /**
     * Static initialisers run in textual order, and boldFont is declared above this line, so it
     * already exists when its height is read here.
     */
    public static final int fontHeight = GameCanvas.boldFont.getHeight();
    /**
     * This instance serves the two commands that need one, ensurePlaying and playSound; every
     * other sound command calls a static SoundManager method.
     */
    private static SoundManager soundManager = new SoundManager();
    public static final String[] keyLabels = {"2", "8", "4", "6", "1", "3", "7", "9"};

    public GameCanvas() {
        // Full-screen mode is set before getWidth and getHeight are read, so the metrics cover the
        // whole display. The centres are halved by shifting: a width of 240 gives centerX 120.
        this.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public static int handleCommand(int tag) {
        return runCommand(tag, 0);
    }

    /**
     * Dispatches a sound command by tag. Tag 0 sets up the players, 1 and 6 both stop sound, and
     * 3, 4 and 5 play, load and unload the sound numbered by data. Only tag 2 can return a
     * non-zero value, giving 1 when ensurePlaying succeeds; unknown tags return 0.
     */
    public static int runCommand(int tag, int data) {
        switch (tag) {
            case 0: {
                SoundManager.initPlayers();
                return 0;
            }
            case 1:
            case 6: {
                SoundManager.stopSound();
                return 0;
            }
            case 2: {
                return soundManager.ensurePlaying() ? 1 : 0;
            }
            case 3: {
                soundManager.playSound(data);
                return 0;
            }
            case 4: {
                SoundManager.loadSound(data);
                return 0;
            }
            case 5: {
                SoundManager.unloadSound(data);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Command 0 passes value to MIDlet.platformRequest, and its exceptions propagate to the
     * caller. Command 1 treats exactly the string "1" as valid; any other string marks the game
     * expired and sets timer to 6, and a null value throws. Other commands do nothing, and the
     * result is 0 in every case.
     */
    public static int handlePlatformCommand(final int command, final String value) throws Exception {
        switch (command) {
            case 0: {
                ((MIDlet)GameState.midlet).platformRequest(value);
                break;
            }
            case 1: {
                GameCanvas.validated = value.equals("1");
                if (!GameCanvas.validated) {
                    GameCanvas.expired = true;
                    GameCanvas.timer = 6;
                    break;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Both flags are set here, but showNotify clears only suspended and leaves hidden as it is.
     */
    public void hideNotify() {
        GameState.hidden = true;
        GameState.suspended = true;
    }

    public void showNotify() {
        GameState.resumeCounter = System.currentTimeMillis();
        GameState.suspended = false;
    }

    /**
     * Returns one bit per key so that held keys can be combined in a mask. Digit keys are matched
     * by their MIDP key codes (53 is KEY_NUM5, 50 is KEY_NUM2 and so on) before getGameAction is
     * asked. As a result a digit always yields its own bit, even on devices that also map it to a
     * game action. Key 5 shares bit 16 with FIRE, and any unrecognised key gives 32768.
     */
    public final int mapKeyCode(final int keyCode) {
        if (keyCode == 53) {
            return 16;
        }
        // The two negative codes give bits 64 and 128, exchanged when GameState.swapSoftKeys is
        // set.
        if (keyCode == -6) {
            if (!GameState.swapSoftKeys) {
                return 64;
            }
            return 128;
        }
        else if (keyCode == -7) {
            if (!GameState.swapSoftKeys) {
                return 128;
            }
            return 64;
        }
        else {
            if (keyCode == 50) {
                return 1;
            }
            if (keyCode == 56) {
                return 2;
            }
            if (keyCode == 52) {
                return 4;
            }
            if (keyCode == 54) {
                return 8;
            }
            if (keyCode == 49) {
                return 256;
            }
            if (keyCode == 51) {
                return 512;
            }
            if (keyCode == 55) {
                return 1024;
            }
            if (keyCode == 57) {
                return 2048;
            }
            if (keyCode == 42) {
                return 4096;
            }
            if (keyCode == 35) {
                return 8192;
            }
            if (keyCode == 48) {
                return 16384;
            }
            // Keys that match no code above fall back to the MIDP game actions UP, DOWN, LEFT,
            // RIGHT and FIRE. These get the same bits as the digits 2, 8, 4, 6 and 5.
            switch (this.getGameAction(keyCode)) {
                case 1: {
                    return 1;
                }
                case 6: {
                    return 2;
                }
                case 2: {
                    return 4;
                }
                case 5: {
                    return 8;
                }
                case 8: {
                    return 16;
                }
                default: {
                    return 32768;
                }
            }
        }
    }

    public void keyPressed(final int keyCode) {
        // Key presses forward the raw code along with the mapped bit; key releases forward only
        // the bit.
        GameState.keyPressed(this.mapKeyCode(keyCode), keyCode);
    }

    public void keyReleased(final int keyCode) {
        GameState.keyReleased(this.mapKeyCode(keyCode));
    }

    public void paint(final Graphics graphics) {
        if (GameState.view == GameState.VIEW_RACE) {
            RaceGame.drawScene(graphics);
        } else if (GameState.view == GameState.VIEW_MENU) {
            MenuScreen.paint(graphics);
        } else {
            MenuScreen.paintLoading(graphics);
        }
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the new frame is on screen when
     * refresh returns.
     */
    public static void refresh() {
        ((Canvas) GameState.canvas).repaint();
        ((Canvas) GameState.canvas).serviceRepaints();
    }

    public static void fillTriangle(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        PolyFill.fillStrip(graphics, new int[] { x1, x2, x3 }, 0, new int[] { y1, y2, y3 }, 0, 3);
    }

    public static void fillQuad(final Graphics graphics, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        // The vertices go to fillStrip in the order 1, 3, 4, 2, so the outline runs 1 to 3 to 4 to
        // 2. Points 1 and 2 therefore share an edge, as do points 3 and 4.
        PolyFill.fillStrip(graphics, new int[] { x1, x3, x4, x2 }, 0, new int[] { y1, y3, y4, y2 }, 0, 4);
    }

    public static void fillTrapezoidH(final Graphics graphics, int topLeft, int topRight, int topY, int bottomLeft, int bottomRight, int bottomY) {
        // The two horizontal edges are swapped so that topY is the smaller y; each edge keeps its
        // own left and right ends.
        if (topY > bottomY) {
            final int tmpY = bottomY;
            bottomY = topY;
            topY = tmpY;
            final int tmpLeft = bottomLeft;
            bottomLeft = topLeft;
            topLeft = tmpLeft;
            final int tmpRight = bottomRight;
            bottomRight = topRight;
            topRight = tmpRight;
        }
        final int rows = bottomY - topY;
        if (rows == 0) {
            return;
        }
        // A single row is filled directly with width topRight - topLeft. The stepped path below
        // adds one pixel to the right edge, which makes the right end inclusive.
        if (rows == 1) {
            graphics.fillRect(topLeft, topY, topRight - topLeft, rows);
            return;
        }
        // edges are stepped in 16.16 fixed point
        int leftEdge = topLeft << 16;
        int rightEdge = (topRight << 16) + 65536;
        // The difference is shifted before it is divided, so it must fit in 15 bits or the shift
        // overflows. Example: a left edge moving from 0 to 10 over 5 rows gives a step of 2 << 16,
        // which is two pixels per row.
        final int leftStep = (bottomLeft - topLeft << 16) / rows;
        final int rightStep = (bottomRight - topRight << 16) / rows;
        // Clipping is vertical only. Rows above 0 are skipped by advancing both edges by the same
        // number of steps, and rows from screenHeight down are dropped; x is not clipped.
        if (topY < 0) {
            leftEdge += leftStep * -topY;
            rightEdge += rightStep * -topY;
            topY = 0;
        }
        if (bottomY > GameCanvas.screenHeight) {
            bottomY = GameCanvas.screenHeight;
        }
        // consecutive rows with the same span are filled as one rectangle
        int runX = leftEdge >> 16;
        int runWidth = rightEdge - leftEdge >> 16;
        int y = topY;
        int runLength = 0;
        while (y < bottomY) {
            final int x = leftEdge >> 16;
            final int width = rightEdge - leftEdge >> 16;
            if (x == runX && width == runWidth) {
                ++runLength;
            }
            else {
                // A changed span flushes the finished run, which covers the runLength rows just
                // above y, and then starts a new run of one row.
                graphics.fillRect(runX, y - runLength, runWidth, runLength);
                runLength = 1;
                runX = x;
                runWidth = width;
            }
            ++y;
            leftEdge += leftStep;
            rightEdge += rightStep;
        }
        if (runLength > 0) {
            graphics.fillRect(runX, y - runLength, runWidth, runLength);
        }
    }

    /**
     * Works column by column, the mirror of fillTrapezoidH. The vertical edges at leftX and rightX
     * are interpolated across the columns, and only x is clipped, to 0 and screenWidth.
     */
    public static void fillTrapezoidV(final Graphics graphics, int leftX, int leftTop, int leftBottom, int rightX, int rightTop, int rightBottom) {
        if (leftX > rightX) {
            final int tmpX = rightX;
            rightX = leftX;
            leftX = tmpX;
            final int tmpTop = rightTop;
            rightTop = leftTop;
            leftTop = tmpTop;
            final int tmpBottom = rightBottom;
            rightBottom = leftBottom;
            leftBottom = tmpBottom;
        }
        final int columns = rightX - leftX;
        if (columns == 0) {
            return;
        }
        // A single column gets height leftBottom - leftTop; the stepped path adds one pixel so
        // that the bottom end is inclusive.
        if (columns == 1) {
            graphics.fillRect(leftX, leftTop, columns, leftBottom - leftTop);
            return;
        }
        // edges are stepped in 16.16 fixed point
        int topEdge = leftTop << 16;
        int bottomEdge = (leftBottom << 16) + 65536;
        final int topStep = (rightTop - leftTop << 16) / columns;
        final int bottomStep = (rightBottom - leftBottom << 16) / columns;
        if (leftX < 0) {
            topEdge += topStep * -leftX;
            bottomEdge += bottomStep * -leftX;
            leftX = 0;
        }
        if (rightX > GameCanvas.screenWidth) {
            rightX = GameCanvas.screenWidth;
        }
        // consecutive columns with the same span are filled as one rectangle
        int runY = topEdge >> 16;
        int runHeight = bottomEdge - topEdge >> 16;
        int x = leftX;
        int runLength = 0;
        while (x < rightX) {
            final int y = topEdge >> 16;
            final int height = bottomEdge - topEdge >> 16;
            if (y == runY && height == runHeight) {
                ++runLength;
            }
            else {
                graphics.fillRect(x - runLength, runY, runLength, runHeight);
                runLength = 1;
                runY = y;
                runHeight = height;
            }
            ++x;
            topEdge += topStep;
            bottomEdge += bottomStep;
        }
        if (runLength > 0) {
            graphics.fillRect(x - runLength, runY, runLength, runHeight);
        }
    }

    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static void fillBox(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.fillRect(x, y, width, height);
    }
}
