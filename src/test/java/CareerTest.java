/*
 * Checks the career screens as a player reaches them from the main menu: buying a car, the record
 * tables, the coin counts and typing a player name. Each test runs after Phone.start has reloaded
 * the career and Phone.mainMenu has backed out to the main menu, so the money, cars, records and
 * results it sets or reads begin alike; keys are sent to the canvas and frames are stepped by
 * calling GameState.update directly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class CareerTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.mainMenu();
    }

    @Test
    public void buyingACarTakesItsPriceAndOffersItForRaces() {
        // 2500 leaves 500 after the purchase, so car 1 costs 2000; the next test sets 1999, one
        // short of that price.
        CarTable.money[0] = 2500;
        Phone.choose(2);
        assertEquals(3, MenuScreen.state);
        // This entry of the shop list reads 0 before the purchase and -1 after it.
        assertEquals(0, MenuScreen.menuItems[1][12]);
        Phone.pick(1);
        assertEquals(50, MenuScreen.state);
        assertEquals(500, CarTable.money[0]);
        assertTrue(CarTable.cars[1]);
        Phone.press(Phone.FIRE);
        assertEquals(3, MenuScreen.state);
        assertEquals(-1, MenuScreen.menuItems[1][12]);
        // Opening screen 14 directly, the bought car 1 can now be picked and leads on to state 10.
        GameState.showScreen(14);
        assertEquals(14, MenuScreen.state);
        Phone.pick(1);
        assertEquals(10, MenuScreen.state);
    }

    @Test
    public void aCarThatCostsTooMuchOrIsOwnedCannotBeBought() {
        CarTable.money[0] = 1999;
        Phone.choose(2);
        // Neither the unaffordable car 1 nor car 0 goes through: the screen stays at 3 and money
        // and ownership are unchanged.
        Phone.pick(1);
        Phone.pick(0);
        assertEquals(3, MenuScreen.state);
        assertEquals(1999, CarTable.money[0]);
        assertFalse(CarTable.cars[1]);
    }

    @Test
    public void recordsKeepTheBestFirstAndTurnToTheOtherTablePastEitherEnd() {
        // A score of 700 goes in at index 2 and the entry with 600 is expected one place lower, so
        // the table stays sorted best first; the time 65000 lands at index 1 and the time table
        // keeps its five rows.
        CarTable.addRecord(700, 65000, 2, 3);
        assertArrayEquals(new int[] {700, 2, 3}, CarTable.scoreRecords[2]);
        assertArrayEquals(new int[] {600, 3, 0}, CarTable.scoreRecords[3]);
        assertArrayEquals(new int[] {65000, 2, 3}, CarTable.timeRecords[1]);
        assertEquals(5, CarTable.timeRecords.length);
        Phone.choose(3);
        assertEquals(17, MenuScreen.state);
        assertEquals(700, MenuScreen.menuItems[2][1]);
        assertEquals(2, CarTable.positions[2]);
        // UP from the first table turns to the other one (state 31, scoreFormat 1), and five DOWN
        // presses run past its end back to state 17.
        Phone.press(Phone.UP);
        assertEquals(31, MenuScreen.state);
        assertEquals(1, MenuScreen.scoreFormat);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(17, MenuScreen.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen.state);
    }

    @Test
    public void theCoinsShowHowManyOfEachTierWereWon() {
        // coinCount(t) is expected to count the results equal to t: the two 2s give 2, the single
        // 0 gives 1, and none is 4.
        CarTable.results[0][0] = 2;
        CarTable.results[0][1] = 2;
        CarTable.results[1][0] = 0;
        Phone.choose(4);
        assertEquals(23, MenuScreen.state);
        assertEquals(2, CarTable.coinCount(2));
        assertEquals(1, CarTable.coinCount(0));
        assertEquals(0, CarTable.coinCount(4));
    }

    /**
     * Waits 20 frames after the release so the keypad entry settles before the next key, unlike
     * the two quick presses of 7 below, which cycle on one key.
     */
    private static void key(int code) {
        GameState.canvas.keyPressed(code);
        Phone.frames(1);
        GameState.canvas.keyReleased(code);
        Phone.frames(20);
    }

    @Test
    public void theKeypadTypesANameBackDeletesAndTheNameIsTaken() throws Exception {
        Phone.choose(5);
        assertEquals(16, MenuScreen.state);
        // Accepting with no name typed leaves the entry screen open.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(16, MenuScreen.state);
        // Two presses of 7 two frames apart cycle to Q, the second letter on that key of a phone
        // keypad; the wait in key then fixes it before 2 gives A and # is typed as itself.
        GameState.canvas.keyPressed('7');
        GameState.canvas.keyReleased('7');
        Phone.frames(2);
        GameState.canvas.keyPressed('7');
        GameState.canvas.keyReleased('7');
        Phone.frames(20);
        key('2');
        key('#');
        assertEquals("QA#", NameEntry.getName());
        // SOFT_RIGHT deletes the last character; SOFT_LEFT then stores the name in playerName and
        // shows state 55 with the greeting in the private textLines, read by reflection.
        key(Phone.SOFT_RIGHT);
        assertEquals(16, MenuScreen.state);
        assertEquals("QA", NameEntry.getName());
        key(Phone.SOFT_LEFT);
        assertEquals(55, MenuScreen.state);
        assertEquals("QA", GameState.playerName);
        Field f = MenuScreen.class.getDeclaredField("textLines");
        f.setAccessible(true);
        assertEquals("WELCOME, QA!", ((String[]) f.get(null))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, MenuScreen.state);
    }
}
