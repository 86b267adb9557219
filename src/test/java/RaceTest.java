/*
 * Plays races through the championship menus in the emulator: the path from cup to car, key
 * handling, drifting, the car's movement against the track, drawing, the pause menu, results and
 * records, cup unlocking and how each race mode ends. Phone.race walks the menus to a loaded race
 * and Phone.drive lets the race's own driver steer the player's car for at most the given frames,
 * so 15 * 300 frames is the cap for a race to end. The career is reloaded before each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    /**
     * Writes 4, the value a met target leaves in results, into every entry, which opens every cup
     * and challenge for picking.
     */
    private static void openEverything() {
        for (int cup = 0; cup < CarTable.results.length; cup++) {
            for (int race = 0; race < CarTable.results[cup].length; race++) {
                CarTable.results[cup][race] = 4;
            }
        }
    }

    @Test
    public void theChampionshipLeadsFromACupToAChallengeALevelAndAnOwnedCar() {
        Phone.mainMenu();
        Phone.choose(1);
        assertEquals(1, MenuScreen.state);
        assertArrayEquals(new int[] {100, 2, 0}, MenuScreen.menuItems[0]);
        // Cup 0 leads to the challenge list; challenge 1 is still closed, so picking it keeps
        // state 2.
        Phone.pick(0);
        assertEquals(2, MenuScreen.state);
        assertEquals(-1, MenuScreen.menuItems[0][2]);
        Phone.pick(1);
        assertEquals(2, MenuScreen.state);
        Phone.pick(0);
        // The level screen opens with index 2 preselected, and the race later reports level 3.
        assertEquals(5, MenuScreen.state);
        assertEquals(2, MenuScreen.selectedIndex);
        assertEquals(3, MenuScreen.menuItems[2][1]);
        assertEquals("3RD", CarTable.formatRecord(0, 0, 3));
        Phone.press(Phone.FIRE);
        assertEquals(14, MenuScreen.state);
        // Car 1 is not owned in a fresh career, so picking it keeps the car list; car 0 leads to
        // state 10 and FIRE starts the race.
        Phone.pick(1);
        assertEquals(14, MenuScreen.state);
        Phone.pick(0);
        assertEquals(10, MenuScreen.state);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(GameState.VIEW_RACE, GameState.view);
        assertEquals(3, RaceGame.level);
        assertEquals(0, RaceGame.playerIndex);
    }

    @Test
    public void aRaceIsLoadedAndAnswersTheKeys() {
        Phone.race(0, 0, 0, 0);
        assertEquals(GameState.VIEW_RACE, GameState.view);
        assertEquals(0, RaceGame.mode);
        assertEquals(6, RaceGame.current.cars.length);
        // The race waits in phase 1 until FIRE; the tune index is 1 plus the track environment,
        // where the menus use 0.
        assertEquals(1, RaceGame.current.phase);
        assertEquals(1 + RaceGame.environment, GameState.currentMusicIndex);
        Phone.press(Phone.FIRE);
        assertEquals(0, RaceGame.current.phase);
        int x = RaceGame.current.player.worldX;
        // Holding LEFT for 40 frames must steer the desired angle negative and move the car
        // sideways.
        GameState.canvas.keyPressed(Phone.LEFT);
        Phone.frames(40);
        assertTrue(RaceGame.current.player.desiredAngle < 0);
        GameState.canvas.keyReleased(Phone.LEFT);
        assertTrue(RaceGame.current.player.worldX != x);
    }

    @Test
    public void aDriftPaysAFewKudosAFrameLikeTheOtherSources() {
        openEverything();
        Phone.race(1, 1, 0, 0);
        // Lets the built-in driver reach speed 0x1400 within 300 frames before testing the drift.
        for (int i = 0; i < 300 && RaceGame.current.player.curSpeed < 0x1400; i++) {
            Phone.drive(1);
        }
        // drive sets this flag on every frame, so clearing it before holding 7 lets the key act on
        // the player's car.
        RaceGame.current.showIntro = false;
        GameState.canvas.keyPressed('7');
        Phone.frames(1);
        assertTrue(RaceGame.current.player.drifting);
        int before = RaceGame.scoreByType[4];
        Phone.frames(10);
        GameState.canvas.keyReleased('7');
        // in 10-bit units: the air time bonus pays 5120 a frame
        int gain = (RaceGame.scoreByType[4] - before) / 10;
        assertTrue(gain > 0 && gain <= 5120);
    }

    @Test
    public void aCarMovesAlongItsHeadingThroughBendsAndMeasuresItsOffsetFromTheCentreLine() {
        Phone.race(0, 0, 0, 0);
        Phone.press(Phone.FIRE);
        RaceCar p = RaceGame.current.player;
        int[][] points = RaceGame.current.trackPoints;
        int bends = 0;
        for (int i = 0; i < 300; i++) {
            // Position, heading and the change of bearing are taken before the frame, so each step
            // is compared with the state that produced it.
            int x = p.worldX, y = p.worldY, heading = p.heading, bend = p.bearing - p.lastBearing;
            Phone.drive(1);
            // Frames with a collision or a drift are skipped, since the car does not then move
            // straight along its heading.
            if (p.hitFlags != 0 || p.drifting) {
                continue;
            }
            if (bend != 0) {
                bends++;
                // atan2 of the x step against the negated y step gives the direction moved in
                // degrees, 0 pointing up and growing clockwise.
                double moved = Math.toDegrees(Math.atan2(p.worldX - x, y - p.worldY));
                // Normalises the difference to -180..179; +720 keeps the operand positive for
                // Java's %, e.g. moved 90 against heading plus angle 450 gives (90 - 450 + 900) %
                // 360 - 180 = 0.
                assertEquals(0, (Math.round(moved) - heading - p.angle + 720 + 180) % 360 - 180);
            }
            int[] a = points[p.trackIndex], b = points[p.nextPoint];
            double dx = b[0] - a[0], dy = b[1] - a[1];
            // Signed distance of the car from the line through the current and next track points:
            // the cross product with the unit normal (-dy, dx), which must stay within 400 of
            // offset.
            double fromLine = ((p.worldX - a[0]) * -dy + (p.worldY - a[1]) * dx) / Math.sqrt(dx * dx + dy * dy);
            assertEquals(fromLine, p.offset, 400);
        }
        assertTrue(bends > 100);
    }

    @Test
    public void untaggedCarFramesAndFarDetailDrawWithoutFailing() {
        Phone.race(0, 0, 0, 0);
        Phone.press(Phone.FIRE);
        Graphics g = Image.createImage(240, 320).getGraphics();
        RaceGame.current.player.sprite.frameTags = null;
        Phone.drive(30);
        GameState.canvas.paint(g);
        ImageSheet far = null;
        // Takes the first sprite slot that is set and whose first sheet has frames loaded.
        for (int i = 0; far == null || far.frames == null; i++) {
            far = RaceGame.current.sprites[i] == null ? null : RaceGame.current.sprites[i].frames[0];
        }
        // Frame 50 and anchor 3 are passed as they are; the test only requires drawing without an
        // exception.
        far.selectFrame(50);
        far.drawAligned(g, 120, 100, 3);
    }

    @Test
    public void pauseResumesRestartsAndQuitsAfterAsking() {
        Phone.race(0, 0, 0, 0);
        Phone.frames(100);
        // SOFT_LEFT pauses into menu state 18; item 0 resumes, and item 1 restarts the race back
        // into phase 1.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameState.VIEW_MENU, GameState.view);
        assertEquals(18, MenuScreen.state);
        Phone.pick(0);
        assertEquals(GameState.VIEW_RACE, GameState.view);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pick(1);
        Phone.frames(3);
        assertEquals(GameState.VIEW_RACE, GameState.view);
        assertEquals(1, RaceGame.current.phase);
        Phone.press(Phone.SOFT_LEFT);
        // SOFT_RIGHT on the pause menu asks first, with index 1 preselected, so FIRE returns to
        // 18; item 2 then item 0 quit to the challenges and drop the player car.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(20, MenuScreen.state);
        assertEquals(1, MenuScreen.selectedIndex);
        Phone.press(Phone.FIRE);
        assertEquals(18, MenuScreen.state);
        Phone.pick(2);
        Phone.pick(0);
        assertEquals(2, MenuScreen.state);
        assertNull(RaceGame.current.player);
    }

    @Test
    public void aMetTargetAwardsTheCoinPrizeKudosAndRecordAndOpensTheNextChallenge() {
        Phone.race(0, 0, 0, 0);
        Phone.drive(15 * 300);
        assertEquals(6, MenuScreen.state);
        assertFalse(RaceGame.lost);
        // Money[0] must equal prize 0 exactly and money[1] the final coins, with the final time
        // kept as the challenge's record.
        assertEquals(4, CarTable.results[0][0]);
        assertEquals(CarTable.prizes[0], CarTable.money[0]);
        assertEquals(RaceGame.finalCoins, CarTable.money[1]);
        assertEquals(RaceGame.finalTime, CarTable.recordTimes[0]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(7, MenuScreen.state);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(2, MenuScreen.state);
        // After the result screens the challenge list shows the new result 4, opens challenge 1 of
        // cup 0 and leaves cup 1 closed.
        assertEquals(4, MenuScreen.menuItems[0][2]);
        assertTrue(GameState.isOpen(0, 1));
        assertFalse(GameState.isOpen(1, 0));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, MenuScreen.state);
    }

    @Test
    public void aWorseResultKeepsTheBetterCoin() {
        // The preset 0 must survive a finished race.
        CarTable.results[0][0] = 0;
        Phone.race(0, 0, 0, 0);
        Phone.drive(15 * 300);
        assertEquals(0, CarTable.results[0][0]);
    }

    @Test
    public void quittingTheGhostTrialPaysNoKudosAndRecordsOnlyItsLapTime() {
        openEverything();
        // The 5000 left here must not be paid out, since quitting this trial pays no kudos.
        RaceGame.finalCoins = 5000;
        Phone.race(4, 1, 0, 0);
        Phone.drive(15 * 300);
        // clone copies the outer array so the table can be compared after the quit.
        int[][] scores = (int[][]) CarTable.scoreRecords.clone();
        Phone.quitRace();
        assertEquals(CarTable.prizes[0], CarTable.money[0]);
        assertEquals(0, CarTable.money[1]);
        assertArrayEquals(scores, CarTable.scoreRecords);
        assertEquals(RaceGame.lapTime, CarTable.timeRecords[0][0]);
    }

    @Test
    public void aCupOpensWhenEveryChallengeOfTheCupBeforeHasACoin() {
        CarTable.results[0][0] = 3;
        assertFalse(GameState.isOpen(1, 0));
        // Cup 1 opens only once both challenges of cup 0 hold a result; cup 2 and challenge 1 of
        // cup 1 stay closed.
        CarTable.results[0][1] = 2;
        assertTrue(GameState.isOpen(1, 0));
        assertFalse(GameState.isOpen(1, 1));
        assertFalse(GameState.isOpen(2, 0));
    }

    @Test
    public void everyModeEndsByItsOwnRuleAndTheGhostIsKeptForTheNextTry() {
        openEverything();
        boolean[] ended = new boolean[9];
        for (int cup = 0; cup < CarTable.challenges.length; cup++) {
            for (int race = 0; race < CarTable.challenges[cup].length; race++) {
                Phone.race(cup, race, 0, 0);
                Phone.drive(15 * 300);
                int mode = RaceGame.mode;
                // Mode 8 never ends on its own within the cap: it is still racing with a lap time,
                // quitting shows state 8, and the next try starts with that lap as bestTicks and a
                // stored replay.
                if (mode == 8) {
                    assertEquals(GameState.VIEW_RACE, GameState.view);
                    assertTrue(RaceGame.lapTime > 0);
                    Phone.quitRace();
                    assertEquals(8, MenuScreen.state);
                    int best = RaceGame.lapTime;
                    Phone.race(cup, race, 0, 0);
                    assertEquals(best, RaceGame.bestTicks);
                    assertNotNull(RaceGame.getReplayData());
                } else {
                    assertEquals(6, MenuScreen.state);
                }
                ended[mode] = true;
            }
        }
        // Every mode from 0 to 8 must be met by some challenge.
        for (int mode = 0; mode < 9; mode++) {
            assertTrue("mode " + mode, ended[mode]);
        }
    }
}
