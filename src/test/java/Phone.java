import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, as a player would, waits for the main menu, then stops
 * the loop's updates so that each test steps the frames itself.
 */
final class Phone {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
                "target/racer-1.0.0.jad", "GameMIDlet"});
        for (int i = 0; i < 600 && GameState.view != GameState.VIEW_MENU; i++) {
            Thread.sleep(50);
        }
        // hidden, the game loop stops updating
        GameState.suspended = true;
        Thread.sleep(300);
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

    static void mainMenu() {
        while (MenuScreen.historySize > 0) {
            press(SOFT_RIGHT);
        }
    }
}
