import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, as a player would, waits for the main menu, then ends
 * the game loop so that each test steps the frames itself. Each start begins a new career.
 */
final class Phone {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    static synchronized void start() throws Exception {
        // Both paths clear these, so a repeated start also begins a new career with no ghost best.
        CarTable.money = null;
        // ghostBest is private, so it is reset by reflection.
        Field ghostBest = GameState.class.getDeclaredField("ghostBest");
        ghostBest.setAccessible(true);
        ghostBest.setInt(null, 0);
        if (started) {
            CarTable.load();
            return;
        }
        started = true;
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                "target/racer-1.0.0.jad", "GameMIDlet"});
        // Waits at most 600 × 50 ms = 30 s for the menu.
        for (int i = 0; i < 600 && GameState.view != GameState.VIEW_MENU; i++) {
            Thread.sleep(50);
        }
        // the game loop ends; the MIDlet stays, and sound plays as in the game
        GameCanvas.running = false;
        // This gives the loop thread time to see the cleared flag and stop. The flag is then set
        // back because a false flag means the game has ended.
        Thread.sleep(300);
        GameCanvas.running = true;
        frames(1);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameState.update();
        }
    }

    /** One press and release, each followed by a frame. */
    static void press(int keyCode) {
        GameState.canvas.keyPressed(keyCode);
        frames(1);
        GameState.canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Picks the item with this label on the current screen. */
    static void choose(int label) {
        for (int i = 0; i < MenuScreen.menuItems.length; i++) {
            if (MenuScreen.menuItems[i][0] == label) {
                MenuScreen.setSelection(i);
                press(FIRE);
                return;
            }
        }
        // Fails the test and names the screen, so a wrong screen is easy to spot.
        throw new AssertionError("no item " + label + " on screen " + MenuScreen.state);
    }

    /** From the main menu through the cups, challenges, levels and cars to a loaded race. */
    static void race(int cup, int challenge, int level, int car) {
        mainMenu();
        choose(1);
        pick(cup);
        pick(challenge);
        pick(level);
        pick(car);
        press(FIRE);
        // A race takes a few frames to load; wait at most 10.
        for (int i = 0; i < 10 && GameState.view != GameState.VIEW_RACE; i++) {
            frames(1);
        }
    }

    static void pick(int index) {
        MenuScreen.setSelection(index);
        press(FIRE);
    }

    /** Lets the race's own AI drive the player's car until the race is left, at most n frames. */
    static int drive(int n) {
        int i = 0;
        while (GameState.view == GameState.VIEW_RACE && i++ < n) {
            // The intro flag is set again each frame so the AI keeps the wheel.
            RaceGame.current.showIntro = true;
            frames(1);
        }
        // When the race lasts all n frames the count ends at n + 1, because i++ still runs on the
        // last failing check.
        return i;
    }

    /** Pause, quit, yes. */
    static void quitRace() {
        press(SOFT_LEFT);
        pick(2);
        pick(0);
    }

    static void mainMenu() {
        if (GameState.view == GameState.VIEW_RACE) {
            quitRace();
        }
        while (GameState.view != GameState.VIEW_MENU || MenuScreen.historySize > 0) {
            // Goes back where back is allowed and presses FIRE on screens that have no back.
            press(GameState.view == GameState.VIEW_MENU && MenuScreen.allowBack ? SOFT_RIGHT : FIRE);
        }
    }
}
