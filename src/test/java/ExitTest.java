/*
 * Answers yes, one step up from the default, on the exit question and expects the game loop
 * stopped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void yesOnTheExitQuestionEndsTheGame() throws Exception {
        Phone.start();
        Phone.choose(9);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.running);
    }
}
