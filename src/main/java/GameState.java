/*
 * Runs each frame and the screen flow between loading, menus and races. update() takes the key
 * presses latched by keyPressed, switches to the screen asked for in pendingState and then
 * advances the current view: the loading ticker, the menu or RaceGame.current. showScreen turns a
 * screen id into the params, item rows and enabled flags that MenuScreen.open draws, and
 * selectItem maps a chosen row through actionCode to a screen or a command. A race starts in
 * loadRace, which fills the RaceGame settings from CarTable and hands over to the loading view,
 * and ends in enterState, which scores it into CarTable. All state is static and shared with
 * MenuScreen, RaceGame and GameCanvas.
 */
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Game controller: input, clipping, random numbers, the string table, images, sound, the menu
 * screens and the frame update of the current view (loading screen, menus or race).
 */
public final class GameState {
    /**
     * update() dispatches on these: VIEW_LOADING runs the ticker, VIEW_RACE the race, and any
     * other value the menu.
     */
    public static final int VIEW_LOADING = 0, VIEW_MENU = 1, VIEW_RACE = 2;

    public static GameMIDlet midlet;
    public static GameCanvas canvas;
    public static boolean hidden;
    public static boolean suspended;
    public static long resumeCounter;
    public static int view = VIEW_LOADING;
    // what the loading screen works on: 0 start-up, 1 a race
    private static int loadTask;
    /**
     * Counts the steps of the current load task; advanceTicker raises it after each step and
     * loadRace sets it back to 0.
     */
    private static int loadStep;

    // ---- options and flags ----
    public static boolean musicEnabled = true;
    private static boolean vibrationEnabled = true;
    public static int currentMusicIndex = -1;
    public static boolean fullVersion;
    public static boolean fullScreen;
    public static boolean hideStatus;
    public static boolean tickerEnabled = true;
    public static boolean mirrorHud;
    public static boolean swapSoftKeys;
    public static ImageSheet[] softKeyIcons;
    public static int gameMode;
    /**
     * -1 means no request; update() opens the requested screen after MenuScreen.update, in the
     * same frame, and clears it first so it opens only once.
     */
    public static int pendingState = -1;
    public static int pendingAction = -1;
    /**
     * Set when the game becomes visible again; isQuitting returns it once and clears it.
     */
    private static boolean refresh;

    // ---- input: keysHeld holds the keys held down, the pressed bits are read once a frame ----
    public static int keysHeld;
    public static int pendingKey;
    /**
     * Presses gathered by keyPressed between frames; update() moves them into keysPressed, which
     * isKeyPressed then consumes.
     */
    private static int keyLatch;
    private static int keysPressed;

    // ---- text ----
    public static String[] strings;
    public static String[] secondaryNames;
    public static String selectedCarName;
    public static String playerName;

    private static Random random = new Random();
    private static Graphics clipGraphics;
    /**
     * Four ints per saved clip (x, y, width, height), so eight setClip calls can be nested before
     * the array is full.
     */
    private static int[] clipStack = new int[32];
    private static int clipDepth;

    // ---- start-up and frame update ----

    public static void update() {
        // The copy and clear share keyPressed's lock, so a press that arrives meanwhile lands
        // either in this frame or in the next one, never in both and never in neither.
        synchronized (GameState.class) {
            keysPressed = keyLatch;
            keyLatch = 0;
        }
        // Runs once when the canvas is marked hidden and is no longer suspended: hidden is cleared
        // so the block does not repeat.
        if (hidden && !suspended) {
            hidden = false;
            refresh = true;
            GameCanvas.runCommand(2, 0);
        }
        if (view == VIEW_LOADING) {
            MenuScreen.updateTicker();
        } else if (view == VIEW_RACE) {
            RaceGame.current.updateRace();
        } else {
            MenuScreen.update();
            if (pendingState != -1) {
                int screen = pendingState;
                pendingState = -1;
                showScreen(screen);
            }
        }
    }

    /**
     * One step of the current load for each ticker step, so the loading screen is painted
     * between the steps.
     */
    public static void advanceTicker() {
        // Loader calls throw checked exceptions; they are rethrown as a RuntimeException that
        // carries only the message text, so this method needs no throws clause.
        try {
            // Start-up: step 0 loads the pak, the string table, the four fonts and MenuScreen,
            // step 1 loads the main menu's assets, and every later step opens the main menu, which
            // leaves the loading view.
            if (loadTask == 0) {
                if (loadStep == 0) {
                    GameCanvas.runCommand(0, 0);
                    ResourceLoader.loadPak("/res_0.pak");
                    loadStrings();
                    for (int i = 0; i < 4; i++) {
                        BitmapFont.loadFont(i);
                    }
                    MenuScreen.init();
                } else if (loadStep == 1) {
                    MenuScreen.requestAssets(true, 0);
                    MenuScreen.loadAssets();
                } else {
                    showMenu(0);
                }
            } else if (loadStep == 1) {
                if (RaceGame.current == null) {
                    // skipMenu is called on RaceGame.current next, so the new instance must set
                    // RaceGame.current; later races reuse that same instance.
                    new RaceGame();
                }
                RaceGame.current.skipMenu();
                CarTable.currentTrack = RaceGame.selectedTrack;
            } else if (loadStep > 1) {
                MenuScreen.prepareLoadingTip(false);
                // From the next frame update() runs updateRace; the input is cleared so keys
                // pressed while loading do not act in the race.
                view = VIEW_RACE;
                clearInput();
                // the location's tune, loaded with the track
                GameCanvas.runCommand(3, 1 + RaceGame.environment);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // Reached only when the step succeeded: a step that throws is not counted.
        loadStep++;
    }

    private static void showMenu(int screen) {
        view = VIEW_MENU;
        showScreen(screen);
        GameCanvas.runCommand(3, 0);
    }

    /**
     * destroyApp clears GameCanvas.running, which ends the loop in GameMIDlet.run, and
     * notifyDestroyed then ends the MIDlet.
     */
    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public static String getAttribute(String name) {
        return midlet.getAppProperty(name);
    }

    // ---- input ----

    public static void keyPressed(int bit, int keyCode) {
        synchronized (GameState.class) {
            keyLatch |= bit;
            keysHeld |= bit;
            pendingKey = keyCode;
        }
    }

    /**
     * Only keysHeld is cleared; a press already latched still shows in the next frame, so a tap
     * shorter than a frame is not lost.
     */
    public static void keyReleased(int bit) {
        keysHeld &= ~bit;
    }

    /** True once for a key pressed since the last frame: the first reader takes the press. */
    public static boolean isKeyPressed(int mask) {
        // A mask of several bits reports a press of any of them and consumes all of them.
        boolean pressed = (keysPressed & mask) != 0;
        keysPressed &= ~mask;
        return pressed;
    }

    public static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    /**
     * keysHeld is kept, so a key still held down goes on counting as held.
     */
    public static void clearInput() {
        keysPressed = 0;
        keyLatch = 0;
        pendingKey = 0;
    }

    // ---- clipping: each set is closed by one reset or pop ----

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        // Saves the current clip first, so the matching popClip can restore it.
        clipStack[clipDepth++] = g.getClipX();
        clipStack[clipDepth++] = g.getClipY();
        clipStack[clipDepth++] = g.getClipWidth();
        clipStack[clipDepth++] = g.getClipHeight();
        // Only the last Graphics is remembered, and popClip restores onto it.
        clipGraphics = g;
        g.setClip(x, y, w, h);
    }

    public static void popClip() {
        if (clipDepth > 0) {
            clipDepth -= 4;
            // With depth 8 (two saved clips), the depth drops to 4 and the clip saved by the
            // second setClip comes back.
            clipGraphics.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
        }
    }

    public static void resetClip(Graphics g) {
        // Restores the clip saved by the matching setClip, exactly as popClip does.
        popClip();
    }

    public static void drawBackground(Graphics g) {
        // Drops every saved clip, so a set still open when the frame is drawn is forgotten, and
        // clips to the whole screen.
        clipDepth = 0;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void fillScreen(Graphics g, int rgb) {
        drawBackground(g);
        g.setColor(rgb);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    // ---- random numbers ----

    /** 0..n-1, or 0 when n is not positive. */
    public static int randomInt(int n) {
        // The unsigned shift clears the sign bit before the remainder, so the result is never
        // negative; for n = 5 it lies in 0..4.
        return n > 0 ? (random.nextInt() >>> 1) % n : 0;
    }

    /** -(n-1)..n-1. */
    public static int randomIndex(int n) {
        // The remainder keeps the sign of nextInt, so n = 3 gives -2..2; n must not be 0, because
        // a remainder by zero throws.
        return random.nextInt() % n;
    }

    public static int randomBits(int bits) {
        // Keeps the top bits: bits = 3 gives 0..7. Java uses only the low five bits of a shift
        // count, so bits = 0 shifts by 0 and returns the whole int.
        return random.nextInt() >>> (32 - bits);
    }

    // ---- text ----

    /** The table is UTF-8 text, one "id=text" line a string, with \n for a line break. */
    private static void loadStrings() throws Exception {
        String text = new String(ResourceLoader.readBytes("strings.txt"), "UTF-8");
        // Ids 0..286 fit; an id the file does not list stays null, and a larger id throws.
        String[] table = new String[287];
        int start = 0;
        while (start < text.length()) {
            // The last line needs no trailing newline. A carriage return before the newline stays
            // at the end of the text, since only the id is trimmed.
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            // Lines with no '=' or starting with '=' are skipped; the text runs from the first '='
            // on, so it may itself contain '='.
            if (eq > 0) {
                // An id that is not a number throws NumberFormatException, which advanceTicker
                // rethrows.
                table[Integer.parseInt(line.substring(0, eq).trim())] = replace(line.substring(eq + 1), "\\n", "\n");
            }
            start = end + 1;
        }
        strings = table;
    }

    private static String replace(String text, String from, String to) {
        int i;
        // Every pass searches the whole string again, so to must not contain from, or the loop
        // never ends.
        while ((i = text.indexOf(from)) >= 0) {
            text = text.substring(0, i) + to + text.substring(i + from.length());
        }
        return text;
    }

    /** Fills {0}, {1}, ... of string id with args. */
    public static String formatMessage(int id, String[] args) {
        // For a text "Won {0} of {1}" with args {"3", "5"} the result is "Won 3 of 5"; every copy
        // of each placeholder is filled.
        String text = strings[id];
        for (int i = 0; i < args.length; i++) {
            text = replace(text, "{" + i + "}", args[i]);
        }
        return text;
    }

    public static String fillMessage(int id, String arg) {
        return formatMessage(id, new String[] {arg});
    }

    /** The upper-case partner from a table of (lower, upper) pairs, or -1. */
    public static int mapChar(char[] table, char c) {
        // The table alternates lower and upper forms, so the search steps by two and returns the
        // partner as an int.
        for (int i = 0; i < table.length; i += 2) {
            if (table[i] == c) {
                return table[i + 1];
            }
        }
        return -1;
    }

    /** Lines no wider than width in the given font, breaking at spaces and at every \n. */
    public static String[] wrapText(String text, int width, int font) {
        // Each \n starts a paragraph; words are split at single spaces and a line grows while it
        // fits. If "ab cd" fits but "ab cd ef" does not, the result is "ab cd" and "ef".
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String part = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int pos = 0;
            while (pos < part.length()) {
                int space = part.indexOf(' ', pos);
                String word = part.substring(pos, space < 0 ? part.length() : space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // An empty line takes its first word even when that word is too wide, so a long
                // word is never split and no empty line is emitted for it.
                if (line.length() > 0 && BitmapFont.stringWidth(font, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                pos = space < 0 ? part.length() : space + 1;
            }
            // Each paragraph adds its last line even when it is empty, so "a\n\nb" gives three
            // lines with an empty one in the middle.
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- images ----

    public static ImageSheet loadImage(String name) throws Exception {
        return new ImageSheet(name);
    }

    public static AnimSprite loadAnimSprite(String name) throws Exception {
        return new AnimSprite(name);
    }

    /** The PNG with its PLTE chunk replaced by the palette, itself a whole PLTE chunk. */
    public static byte[] mergePalette(byte[] png, byte[] palette) {
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, so it takes 12 + length bytes.
        int pos = 8;
        while (pos < png.length) {
            int length = (png[pos] & 0xff) << 24 | (png[pos + 1] & 0xff) << 16 | (png[pos + 2] & 0xff) << 8 | png[pos + 3] & 0xff;
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies what comes before the PLTE chunk, then the new palette chunk, then
                // everything after the old chunk's CRC. For a PLTE at offset 33 with length 48,
                // the rest starts at 93.
                out.write(png, 0, pos);
                out.write(palette, 0, palette.length);
                out.write(png, pos + 12 + length, png.length - pos - 12 - length);
                return out.toByteArray();
            }
            pos += 12 + length;
        }
        // A PNG without a PLTE chunk comes back unchanged.
        return png;
    }

    // ---- sound and vibration ----

    public static boolean isVibrating() {
        return vibrationEnabled;
    }

    public static boolean vibrate(int ms) {
        // Returns what Display.vibrate reports; the vibration option is read through isVibrating,
        // and this call does not consult it.
        return Display.getDisplay(midlet).vibrate(ms);
    }

    public static boolean isFinished() {
        return GameCanvas.expired;
    }

    // ---- screens ----

    public static void showScreen(int screen) {
        // The screen's assets are requested and loaded before its rows are built and handed to
        // MenuScreen.open.
        MenuScreen.requestAssets(false, screen);
        MenuScreen.loadAssets();
        int[] params = null;
        int[][] menu = null;
        boolean[] enabled = null;
        int cup = CarTable.currentCup;
        switch (screen) {
        case 0:
            params = new int[] {0};
            // These nine rows line up with the nine targets of actionCode(0): row 0 opens screen
            // 1, row 8 opens screen 4.
            menu = new int[][] {{1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}};
            break;
        case 1:
            menu = new int[CarTable.raceTracks.length][];
            enabled = new boolean[menu.length];
            for (int i = 0; i < menu.length; i++) {
                // One row per cup: {name id, number of challenges, cup index}. A cup row is
                // enabled when isOpen finds the cup open.
                menu[i] = new int[] {CarTable.locationNames[i], CarTable.raceTracks[i].length, i};
                enabled[i] = isOpen(i, 0);
            }
            break;
        case 2:
            menu = new int[CarTable.challenges[cup].length][];
            enabled = new boolean[menu.length];
            for (int i = 0; i < menu.length; i++) {
                int[] challenge = CarTable.challenges[cup][i];
                int coin = CarTable.results[cup][i];
                // Row {description id, title id, coin tier or -1, 0, mode}; the "none" tier 5 is
                // shown as -1.
                menu[i] = new int[] {challenge[3], challenge[2], coin < 5 ? coin : -1, 0, challenge[0]};
                enabled[i] = isOpen(cup, i);
            }
            break;
        // One row per level: {50 + level, target, prize}. In mode 1, level 2 gives {52, 62000,
        // 1000}.
        case 5: {
            int[] challenge = CarTable.challenges[cup][CarTable.currentRace];
            int[] targets = CarTable.targets[challenge[0]];
            params = new int[] {55, challenge[2]};
            menu = new int[targets.length][];
            for (int i = 0; i < menu.length; i++) {
                menu[i] = new int[] {50 + i, targets[i], CarTable.prizes[i]};
            }
            break;
        }
        // Screen 3 buys cars and enables those not owned whose price the credits cover; screen 14
        // picks a car and enables only owned ones. Stats go out as speed, grip, acceleration and
        // handling, and the last field is -1 for an owned car.
        case 3:
        case 14:
            menu = new int[CarTable.carIds.length][];
            enabled = new boolean[menu.length];
            for (int i = 0; i < menu.length; i++) {
                int[] stats = CarTable.stats[i];
                boolean owned = CarTable.cars[i];
                menu[i] = new int[] {i, stats[0], stats[2], stats[1], stats[3], 0, 0, 0, 0, 0, 0, i, owned ? -1 : 0};
                enabled[i] = screen == 14 ? owned : !owned && CarTable.money[0] >= CarTable.prices[i];
            }
            break;
        case 16:
            params = new int[] {5};
            menu = new int[8][];
            NameEntry.setName(playerName);
            String name = NameEntry.getName();
            for (int i = 0; i < menu.length; i++) {
                // Eight slots padded with spaces; a longer name shows only its first eight
                // characters.
                menu[i] = new int[] {i < name.length() ? name.charAt(i) : ' '};
            }
            break;
        case 17:
        case 31: {
            // Screen 17 lists the kudos records and screen 31 the times; scoreFormat tells
            // MenuScreen which of the two it is drawing.
            int[][] records = screen == 17 ? CarTable.scoreRecords : CarTable.timeRecords;
            MenuScreen.scoreFormat = screen == 17 ? 0 : 1;
            menu = new int[records.length][];
            CarTable.positions = new int[records.length];
            for (int i = 0; i < menu.length; i++) {
                menu[i] = new int[] {i + 1, records[i][0], records[i][2]};
                CarTable.positions[i] = records[i][1];
            }
            break;
        }
        case 23:
            params = new int[] {4};
            break;
        case 55:
            params = new int[] {5};
            menu = new int[][] {{280}};
            break;
        case 10:
            params = new int[] {56};
            menu = new int[][] {{57}};
            break;
        case 4:
        case 20:
            params = new int[] {screen == 4 ? 14 : 21};
            menu = new int[][] {{15}, {16}};
            break;
        case 6:
        case 7:
        case 8:
            // These screens show the arrays that enterState built: screen 7 the prize and kudos
            // details, screens 6 and 8 the target against the result.
            params = screen == 7 ? resultDetails : result;
            break;
        case 12:
            params = new int[] {6};
            // Each row's label id follows the current setting, so the screen is rebuilt after a
            // toggle.
            menu = new int[][] {{musicEnabled ? 10 : 11}, {vibrationEnabled ? 12 : 13}};
            break;
        case 18:
            params = new int[] {17};
            menu = new int[][] {{18}, {19}, {20}};
            break;
        case 38:
            params = new int[] {8};
            menu = new int[][] {{236}};
            break;
        case 54:
            params = new int[] {7};
            menu = new int[][] {{237}};
            break;
        }
        MenuScreen.open(screen, params, menu, enabled);
    }

    /** A cup is open when every challenge of the cup before it has a coin, a challenge when the one before it has. */
    static boolean isOpen(int cup, int race) {
        // A challenge is open only when every challenge before it in the cup has a coin and the
        // cup is open. Cup 1, race 1 needs results[1][0] < 5, and cup 1 in turn needs both results
        // of cup 0 below 5.
        if (race > 0) {
            return isOpen(cup, race - 1) && CarTable.results[cup][race - 1] < 5;
        }
        if (cup > 0) {
            int[] results = CarTable.results[cup - 1];
            for (int i = 0; i < results.length; i++) {
                if (results[i] == 5) {
                    return false;
                }
            }
            return isOpen(cup - 1, 0);
        }
        return true;
    }

    /**
     * What an item does: a screen id to open, or a command: -1 exit, -2 back to the screen before,
     * -3 music, -4 vibration, -5 start the race, -6 resume it, -7 restart it, -8 quit it, -9 back
     * to the challenges, -10 buy the car, -11 take the name; -22 does nothing.
     */
    public static int actionCode(int screen, int index) {
        switch (screen) {
        case 0:
            // Maps the main menu row to the screen it opens.
            return new int[] {1, 3, 17, 23, 16, 12, 54, 38, 4}[index];
        case 3:
            return -10;
        case 16:
            return -11;
        case 50:
        case 55:
            return -2;
        case 1:
            return 2;
        case 2:
            return 5;
        case 4:
            return index == 0 ? -1 : -2;
        case 5:
            return 14;
        case 6:
        case 8:
            return 7;
        case 7:
            return -9;
        case 10:
            return -5;
        case 12:
            return index == 0 ? -3 : -4;
        case 14:
            return 10;
        case 18:
            return new int[] {-6, -7, 20}[index];
        case 20:
            return index == 0 ? -8 : 18;
        }
        return -22;
    }

    public static void selectItem(int screen, int index) {
        int action = actionCode(screen, index);
        // The cup or challenge is stored before the action runs, because screens 2 and 5 read it
        // while they are built.
        if (screen == 1) {
            CarTable.currentCup = (byte) index;
        } else if (screen == 2) {
            CarTable.currentRace = (byte) index;
        }
        if (action >= 0) {
            showScreen(action);
        } else if (action == -1) {
            quit();
        } else if (action == -2) {
            if (MenuScreen.recordHistory) {
                MenuScreen.popHistory(1);
            }
            MenuScreen.goBack();
        } else if (action == -10) {
            // Affordability and ownership were settled by the enabled flags of screen 3; this step
            // deducts the price, marks the car owned and opens screen 50.
            CarTable.money[0] -= CarTable.prices[index];
            CarTable.cars[index] = true;
            showScreen(50);
        } else if (action == -11) {
            // The name typed on screen 16 becomes the player name.
            playerName = NameEntry.getName();
            MenuScreen.popHistory(1);
            showScreen(55);
        } else if (action == -5 || action == -7) {
            loadRace();
        } else if (action == -6) {
            view = VIEW_RACE;
            clearInput();
        } else if (action == -8) {
            // A ghost trial is scored through enterState when it is quit; any other race is left
            // without scoring.
            if (RaceGame.mode == 8) {
                enterState(-4);
            } else {
                leaveRace();
                toChallenges();
            }
        } else if (action == -9) {
            toChallenges();
        } else {
            // Only the options screen sends -3 and -4; after the toggle that screen is rebuilt so
            // its labels show the new state.
            if (action == -3) {
                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    // Turning music on sends the same command that showMenu sends; turning it off
                    // sends the command that loadRace sends before a load.
                    GameCanvas.runCommand(3, 0);
                } else {
                    GameCanvas.runCommand(1, 0);
                }
            } else {
                vibrationEnabled = !vibrationEnabled;
            }
            MenuScreen.popHistory(1);
            showScreen(screen);
        }
    }

    public static boolean isQuitting(int arg) {
        boolean quitting = refresh;
        refresh = false;
        return quitting;
    }

    public static void resetMode(int m) {
        gameMode = m;
    }

    /** -27: the other records screen. */
    public static void pushScreen(int code) {
        // Switches between the two records screens: kudos (17) and times (31).
        showScreen(MenuScreen.state == 17 ? 31 : 17);
    }

    // ---- races ----

    private static int[] result;
    private static int[] resultDetails;
    private static int ghostBest;

    /** Sets up the race of the chosen challenge, level and car and loads it behind the loading screen. */
    private static void loadRace() {
        // Slots 5 and 14 of savedSelection hold the level and the car used here.
        int level = MenuScreen.savedSelection[5];
        int[] challenge = CarTable.challenges[CarTable.currentCup][CarTable.currentRace];
        int mode = challenge[0];
        int target = CarTable.targets[mode][level];
        RaceGame.mode = mode;
        RaceGame.selectedTrack = CarTable.raceTracks[CarTable.currentCup][CarTable.currentRace];
        RaceGame.environment = CarTable.currentCup;
        RaceGame.difficulty = level;
        // Position modes 0 and 4 pass the target position as the level. Mode 3 passes its target
        // as laps and mode 7 as the opponent count; other modes get 0.
        RaceGame.level = mode == 0 || mode == 4 ? target : 1;
        RaceGame.laps = mode == 3 ? target : 0;
        RaceGame.opponentCount = mode == 7 ? target : 0;
        // The challenge's own limit wins: cup 1, race 1 ({3, 60000, ...}) always races for 60000
        // ms, and its target goes into laps.
        RaceGame.timeLimit = challenge[1] > 0 ? challenge[1] : target;
        RaceGame.playerIndex = MenuScreen.savedSelection[14];
        // The best ghost lap kept from earlier trials, 0 until one is set.
        RaceGame.bestTicks = ghostBest;
        CarTable.groupIndex = 0;
        GameCanvas.runCommand(1, 0);
        MenuScreen.markReleasable();
        MenuScreen.prepareLoadingTip(true);
        view = VIEW_LOADING;
        // Task 1 from step 0, so advanceTicker now carries out the race load one step per ticker
        // step.
        loadTask = 1;
        loadStep = 0;
    }

    private static void leaveRace() {
        view = VIEW_MENU;
        RaceGame.current.unloadTrack(true);
    }

    private static void toChallenges() {
        MenuScreen.resetHistoryTwo();
        showMenu(2);
    }

    /** The race soft key: the pause menu. */
    public static void sendCommand(int cmd) {
        // cmd is the screen to show; the history is emptied first, so the pause menu starts a
        // fresh history.
        view = VIEW_MENU;
        MenuScreen.clearHistory();
        showScreen(cmd);
    }

    /**
     * The race is over: a met target gives the level's coin if it is better, the prize, the kudos
     * and the track record; the result screens follow.
     */
    public static void enterState(int code) {
        int cup = CarTable.currentCup;
        int race = CarTable.currentRace;
        int level = MenuScreen.savedSelection[5];
        int mode = RaceGame.mode;
        if (mode == 8) {
            // the ghost trial is only quit, without finishRace, and scores no kudos
            RaceGame.finalCoins = 0;
            RaceGame.finalPosition = RaceGame.current.player.rank;
        }
        int target = CarTable.targets[mode][level];
        int time = mode == 8 ? RaceGame.lapTime : RaceGame.finalTime;
        // A ghost trial needs a lap time above 0 and no greater than the target. Other modes need
        // a race not lost and, in modes 0 and 4, a finish no worse than the target position: with
        // target 3, third place meets it and fourth does not.
        boolean met = mode == 8 ? time > 0 && time <= target
                : !RaceGame.lost && (mode != 0 && mode != 4 || RaceGame.finalPosition <= RaceGame.level);
        int prize = 0;
        int kudos = 0;
        int unlocked = -1;
        if (met) {
            // Both flags are taken before the coin is stored, so an unlock message appears only
            // when this result opened the next cup or challenge.
            boolean nextCup = cup + 1 < CarTable.results.length && !isOpen(cup + 1, 0);
            boolean nextRace = race + 1 < CarTable.results[cup].length && !isOpen(cup, race + 1);
            // Level 4 of five gives tier 0, the best coin, and level 0 gives tier 4; min keeps the
            // better of the old and new coin.
            int tier = CarTable.targets[mode].length - 1 - level;
            CarTable.results[cup][race] = Math.min(CarTable.results[cup][race], tier);
            prize = CarTable.prizes[level];
            kudos = RaceGame.finalCoins;
            CarTable.money[0] += prize;
            CarTable.money[1] += kudos;
            CarTable.points[cup][race] = Math.max(CarTable.points[cup][race], kudos);
            int track = RaceGame.selectedTrack;
            // The first time stored on a track, or any faster one, becomes the record, together
            // with the car that set it.
            if (CarTable.recordTimes[track] == -1 || time < CarTable.recordTimes[track]) {
                CarTable.recordTimes[track] = time;
                CarTable.recordHolders[track] = RaceGame.playerIndex;
            }
            // A newly opened cup (message 61) takes precedence over a newly opened challenge
            // (message 60).
            if (nextCup && isOpen(cup + 1, 0)) {
                unlocked = 61;
            } else if (nextRace && isOpen(cup, race + 1)) {
                unlocked = 60;
            }
        }
        if (mode == 8) {
            result = new int[] {target, time, met ? 58 : 59, unlocked};
            if (time > 0) {
                ghostBest = time;
            }
        } else {
            // The value compared with the target: the position, kudos, overtakes or time,
            // depending on the mode.
            int value = mode == 0 || mode == 4 ? RaceGame.finalPosition
                    : mode == 3 ? RaceGame.finalCoins : mode == 7 ? RaceGame.finalOvertakes : time;
            result = new int[] {target, value, met ? 58 : 59, unlocked};
        }
        // The records are updated after every race, whether its target was met or not.
        CarTable.addRecord(RaceGame.finalCoins, time, RaceGame.finalPosition, RaceGame.playerIndex);
        resultDetails = new int[] {prize, CarTable.money[0], kudos, CarTable.money[1], met ? 58 : 59};
        CarTable.resultCup = cup;
        CarTable.resultRace = race;
        leaveRace();
        // Ghost trials show screen 8 and other races screen 6; both read the result array built
        // above.
        showScreen(mode == 8 ? 8 : 6);
    }

    /** Leaves the race for a screen. */
    public static void goTo(int code) {
        // Unloads the track and resets the menu history before the chosen screen opens.
        leaveRace();
        MenuScreen.resetHistoryOne();
        showMenu(code);
    }
}
