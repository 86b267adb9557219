import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the canvas and runs the game loop, 15 updates a second.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    protected void startApp() {
        if (GameState.canvas == null) {
            // The canvas comes first: MenuScreen and RaceGame read the screen size when loaded.
            GameState.canvas = new GameCanvas();
            GameState.midlet = this;
            Display.getDisplay(this).setCurrent(GameState.canvas);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The loop ends after the frame it is running.
        GameCanvas.running = false;
    }

    public void run() {
        while (GameCanvas.running) {
            long start = System.currentTimeMillis();
            if (!GameState.suspended) {
                GameState.update();
                GameCanvas.refresh();
            }
            // The budget is 1000 / 15 = 66 ms a frame, minus the time the update took.
            long wait = 1000 / 15 - (System.currentTimeMillis() - start);
            try {
                // Sleeps at least 1 ms even when the frame ran over, so the loop always yields.
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }
}
