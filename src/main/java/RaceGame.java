/*
 * Runs a single race on a track made of segments. loadTrack reads the track points from a resource
 * pack, spawns the player and the opponents for the mode, and loads the images. resetRace then
 * places every car and starts either a countdown (phase 1) or a rolling start (phase 2). Each
 * frame, updateRace ticks and collides every object and re-ranks the cars, then runs the kudos
 * combo logic in updateBonuses and the lap, time and ghost-replay logic in updateRaceProgress;
 * either can call finishRace, which fills the static result fields and enters phase 3. Drawing is
 * split into drawSky, drawTrack (eleven segments projected far to near with a software-textured
 * road) and drawHud, all built on the fixed-point helpers and the sine and angle tables prepared
 * by the static block and the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores the new instance in current and in RaceCar2.game, so the most recently
 * built RaceGame is the one those references reach. Per-race data is released by unloadTrack
 * rather than by building a new object. Settings and results are static so they can be written
 * before a track is loaded and read after finishRace.
 */
public final class RaceGame {
    public static int selectedTrack;
    public static int environment;
    /**
     * Race mode, 0 to 8 going by the sizes of hudLayout and lapLimits. It picks the opponents in
     * loadTrack, the grid in resetRace, the finish rules in updateRaceProgress and the HUD rows in
     * drawHud.
     */
    public static int mode;
    public static int difficulty;
    /**
     * Time allowance in milliseconds. loadTrack converts it at 15 ticks per second, so 90000 gives
     * timeRemaining 1350 ticks.
     */
    public static int timeLimit;
    /**
     * Also used as a coin target. Mode 3 is won at time-out only when bonus plus the open combo
     * sum reaches it, and the forced results in updateRace copy it into bonus.
     */
    public static int laps;
    /**
     * Position to beat. It is shown through levelText; in mode 0 it awards bonus type 6 when the
     * player finishes ranked better than it, and a forced loss sets the player's rank to level +
     * 1.
     */
    public static int level;
    public static int opponentCount;
    /**
     * Best lap in milliseconds for mode 8. resetRace turns it into ghostTicks, and zero or less
     * means there is no best yet.
     */
    public static int bestTicks;
    /**
     * Car model for the player. It is also written as the first byte of each recorded replay lap.
     */
    public static int playerIndex;
    /**
     * finalPosition through noDamage are written only by finishRace, and they hold the summary of
     * the race that just ended.
     */
    public static int finalPosition;
    public static int finalTime;
    public static int finalOvertakes;
    public static int finalCoins;
    public static int lapTime;
    public static int topSpeed;
    public static int averageSpeed;
    public static int distance;
    public static int bestDrift;
    public static boolean noDamage;
    /**
     * Indexed by bonus type 0 to 7. scoreByType sums the 10-bit fixed-point gains and is shifted
     * to whole units at the finish; countByType counts the entries started by addBonus.
     */
    public static int[] scoreByType;
    public static int[] countByType;
    /**
     * Per mode, the label ids stacked down the left of the HUD. Each id selects a label image
     * through labelFrames and a value in the drawHud switch; for example, mode 2 shows ids 11 and
     * 12, the remaining time and the time spent on grace.
     */
    public static final byte[][] hudLayout = {{0, 1}, {10, 3}, {11, 12}, {3, 10}, {0, 1}, {11}, {4, 5}, {8, 9, 10}, {4, 13}};
    /**
     * Maps a label id to the image number in "label<n>.png", so id 10 loads label2.png and id 13
     * loads label1.png.
     */
    public static final byte[] labelFrames = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 3, 1};
    public ImageSheet[] labelImages;
    /**
     * Lap target per mode. A value of zero or less turns off both the lap finish and the lap
     * counter; otherwise the race ends when player.laps reaches the value plus one.
     */
    public static final byte[] lapLimits = {3, 1, 1, -1, 3, 1, 1, -1, -1};
    /**
     * Frames counted toward the race time. Mode 2 pauses it while grace remains, and mode 8
     * restarts it on every lap.
     */
    public int tick;
    public int speed;
    /**
     * Time limit in ticks. The time-limited modes compare timeRemaining - tick with zero, and
     * drawHud shows the same difference clamped at zero.
     */
    public int timeRemaining;
    public String timeText;
    public String levelText;
    public int overtakes;
    public int lapLimit = -1;
    /**
     * Set by finishRace; it chooses the text drawResultBanner shows.
     */
    public static boolean lost;
    /**
     * Running sum and count of the displayed speed, sampled once per phase-0 frame; finishRace
     * divides them to get averageSpeed.
     */
    public int speedSum;
    public int sampleCount;
    /**
     * Last frame's distanceToNext, segment and drift flag. A prevTrackIndex of -1 means there is
     * no previous sample, so the first frame after resetRace adds no distance.
     */
    public int prevDistanceToNext;
    public int prevTrackIndex;
    public boolean prevDrifting;
    public int totalDistance;
    /**
     * The longest drift that has ended, and the drift in progress, both in the same distance units
     * as totalDistance.
     */
    public int maxDrift;
    public int currentDrift;
    /**
     * slideTime counts the mode 2 ticks spent on grace. graceTimer holds the grace left in kudos
     * units, and prevKudos is last frame's sum of open combo values, used to detect gains.
     */
    public int slideTime;
    public int graceTimer;
    public int prevKudos;
    /**
     * Best lap in ticks for mode 8. Zero or less means none, and a finished lap replaces it only
     * if it is faster.
     */
    public int ghostTicks;
    public String bestTimeText;
    /**
     * Lap number at which the current recording began; 0 until the first line crossing is seen.
     */
    public int ghostLapMark;
    /**
     * Best lap as recorded: one byte for the car model, one byte for the sample interval, then a
     * big-endian x and y int per sample. loadTrack preloads the model named by replayData[0].
     */
    public static byte[] replayData;
    /**
     * Ticks between replay samples, read from the replay header; the recorder always writes 5.
     */
    public int ghostRate;
    /**
     * Recording of the lap in progress, reused across races. It is copied into replayData only
     * when the lap beats the best.
     */
    public ByteArrayOutputStream replayBuffer;
    public DataInputStream replayStream;
    /**
     * Ticks since the ghost last took a sample, used as the interpolation fraction over ghostRate.
     */
    public int ghostFrame;
    public Turret ghostCar;
    /**
     * The two replay samples the ghost is interpolated between.
     */
    public int ghostPrevX;
    public int ghostPrevY;
    public int ghostNextX;
    public int ghostNextY;
    /**
     * The bottom 26 pixels form the HUD strip that drawHud fills. With a 208-pixel screen,
     * viewHeight is 182, horizonY 93 and groundY 182, so the road ends where the strip begins.
     */
    public static final int viewHeight = GameCanvas.screenHeight - 26;
    public static final int screenHalfWidth = GameCanvas.screenWidth >> 1;
    /**
     * horizonY keeps 89 rows of road between the horizon and groundY when the view is tall enough.
     * Otherwise it is pinned at 16, and groundY becomes 105 whatever the screen height.
     */
    public static final int horizonY = viewHeight > 65 ? viewHeight - 89 : 16;
    public static final int groundY = horizonY + 89;
    /**
     * Base line for the far backgrounds in drawSky, where the camera height shifts it further.
     */
    public static final int horizonOffset = horizonY + 11;
    /**
     * Eye position written by updateCamera, in 10-bit fixed world units. targetHeight adds
     * cameraOffset to cameraHeight and is the height drawTrack and drawSky project against.
     */
    public int cameraX;
    public int targetHeight;
    public int cameraZ;
    public int cameraHeight;
    /**
     * Heading in degrees, copied from the player. It drives the rotation in drawTrack and the
     * background scroll in drawRepeating and drawAngleImage.
     */
    public int cameraAngle;
    /**
     * Segment one behind the player. It is the nearest segment drawTrack draws, and the base for
     * segment item slots.
     */
    public int firstSegment;
    /**
     * Frames of screen shake left; shakeX flips between 2 and -2 while it runs, and shakeY stays
     * 0.
     */
    public int shakeTimer;
    public int shakeX;
    public int shakeY;
    /**
     * 0 means racing, 1 a countdown with the grid held, 2 a rolling start showing intro text until
     * the first lap is counted, and 3 the result banner until phaseTimer runs out.
     */
    public int phase;
    /**
     * Per side-kind tables from readTrackSegments. sideKinds holds each kind's code, sideData its
     * parameter bytes and sprites its image, with null where none was loaded.
     */
    public byte[] sideKinds;
    public byte[][] sideData;
    public AnimSprite bonfireSmoke;
    public AnimSprite smokeEffect;
    public AnimSprite sparksEffect;
    /**
     * Shared banner sprite for the kind 10 and kind 40 markers; drawRoadSign and drawOverheadSign
     * read frame 0 of it.
     */
    public AnimSprite bannerEffect;
    public AnimSprite[] sprites;
    /**
     * Per car model, whether pickCarIndex has already handed it out this load.
     */
    public boolean[] carUsed;
    public AnimSprite gearIndicator;
    public AnimSprite revMeter;
    public ImageSheet lapImage;
    public ImageSheet comboImage;
    public ImageSheet carShadow;
    public ImageSheet arrowImage;
    public ImageSheet backgroundNear;
    public ImageSheet backgroundFar;
    public ImageSheet backgroundFar2;
    /**
     * Indexed by environment, 0 to 4. It fills the sky, the gaps between road strips and the area
     * below the horizon line in drawSky.
     */
    public static final int[] skyColors = {6908266, 16703660, 6510626, 6452088, 3689027};
    /**
     * Indexed by environment, then wall variant (the second data byte of a wall kind), then colour
     * slot. drawSideWall uses slot 0 for the wall face.
     */
    public static final int[][][] kerbColors;
    public static final int[] groundColors;
    /**
     * Per environment: slot 0 colours the band drawn at the start of a kind-8 run, slot 1 the edge
     * strips, and slot 2 the centre surface in drawRoadMark.
     */
    public static final int[][] roadColors;
    /**
     * World x and y of each segment start, in 10-bit fixed units. The last point closes the loop,
     * so segment indices wrap at length - 1.
     */
    public int[][] trackPoints;
    /**
     * Height and width per segment as read from unsigned bytes; drawTrack shifts both up by 10
     * into world units.
     */
    public short[] segmentHeights;
    public short[] segmentWidths;
    /**
     * The low four bits choose one of the four road textures.
     */
    public byte[] segmentMaterials;
    public byte[] segmentFlags;
    /**
     * Decoration code per segment and side (0 left, 1 right), laid by readTrackSegments and turned
     * into buildings, barriers, rails, lamps and signs by drawTrack.
     */
    public byte[][] sideMarks;
    /**
     * Kind indices of sprites to stand beside each segment, per side, in the order they were read.
     */
    public byte[][][] sideObjects;
    /**
     * Kind index of the wall on each side of a segment, or -1 for none.
     */
    public byte[][] sideSignals;
    /**
     * Ten slots of up to seven objects, one slot per drawn segment counting from firstSegment. The
     * slots are cleared at the start of each updateRace and filled through addSegmentItem.
     */
    private byte[] segmentItemCounts;
    public RaceCar2[][] segmentItems;
    /**
     * Always cars[0] after loadTrack.
     */
    public Turret player;
    /**
     * Set during the rolling start and while the result banner shows; cleared when phase 2 ends.
     */
    public boolean showIntro;
    /**
     * Every racing car, with the player first. Each is also in objects, so it ticks, projects and
     * collides with the rest.
     */
    public Turret[] cars = new Turret[0];
    /**
     * Mode 1 gate sprites as adjacent pairs, left then right, sorted by segment. Sector n uses
     * entries 2n and 2n + 1.
     */
    public RaceCar2[] checkpoints = new RaceCar2[0];
    /**
     * Every track object including the cars; objectCount of the 200 slots are in use.
     */
    public RaceCar2[] objects = new RaceCar2[200];
    public int objectCount;
    /**
     * Up to 30 animations in the order they were added, compacted on removal.
     */
    public AnimSprite[] effects;
    public int effectCount;
    /**
     * Up to four road textures of palette indices with their reduced palettes. Null entries mark
     * textures that failed to load, and drawTrack falls back to texture 0 for them.
     */
    public byte[][] roadBitmaps;
    public int[][] roadPalettes;
    /**
     * Per-segment copy of a road palette shaded for distance, rebuilt before each strip is
     * textured.
     */
    public int[] scratchPalette;
    /**
     * Floor of log2 of each texture's size; the width one sets the row stride of the texture
     * lookup.
     */
    public int[] roadWidthBits;
    public int[] roadHeightBits;
    public int[] roadWidths;
    public int[] roadHeights;
    public AnimSprite countdownStrip;
    /**
     * Height of the countdown strip, or of the plain bar drawn when the strip image is missing.
     */
    public int countdownHeight;
    /**
     * Counts down the countdown and the result banner; drawCountdown shows phaseTimer / 15.
     */
    public int phaseTimer;
    /**
     * heldAtStart keeps updateRevs in launch mode until phase 1 ends; countingDown makes
     * updateRace sound a tick every 15 frames and drawHud show the countdown.
     */
    public boolean heldAtStart;
    public boolean countingDown;
    /**
     * Text id per bonus type for the combo caption; types 6 and 7 have -1 and are shown without a
     * caption.
     */
    public static int[] comboTextIds;
    /**
     * The highlighted combo entry. comboType and comboIndex are -1 when nothing is shown,
     * comboValue is its 10-bit value, and comboTimer counts down to clearing it.
     */
    public byte comboType = -1;
    public int comboValue;
    public int comboIndex;
    public ImageSheet wastedImage;
    public ImageSheet[] kudosImages;
    /**
     * Whole kudos already banked; open combo entries are added in by flushBonus.
     */
    public int bonus;
    public int comboTimer;
    /**
     * Frames left of the crash penalty. While it is positive no bonus can start and
     * drawStatusPanel shows the penalty image.
     */
    public int penaltyTimer;
    /**
     * Parallel lists of the open combo entries: a bonus type and a 10-bit fixed-point value for
     * each.
     */
    public byte[] comboTypes = new byte[0];
    public int[] comboValues = new int[0];
    /**
     * Frames the combo list stays still before scrolling. Below zero it also times the 10-frame
     * pause after the list empties.
     */
    public int bonusAnimTimer;
    /**
     * Scroll of the combo list in pixels, zero or negative; negative means the list is sliding
     * out.
     */
    public int bonusOffsetY;
    /**
     * Number of entries shown on the combo badge; it stays set while the list scrolls away.
     */
    public int bonusCount;
    /**
     * Per car index, set once that car has been overtaken, so each car gives the overtake bonus at
     * most once.
     */
    public boolean[] overtakeUsed;
    public boolean crashed;
    /**
     * Segment indices of the kind-4 markers, kept in ascending order.
     */
    public short[] checkpointDistances = new short[0];
    public int checkpointIndex;
    /**
     * checkpointHit marks a crash since arming; armedCheckpoint alternates between arming and
     * paying out on each checkpoint passed.
     */
    public boolean checkpointHit;
    public boolean armedCheckpoint;
    /**
     * Gate pair the player must pass next, in mode 1.
     */
    public int sectorIndex;
    /**
     * displayedRevs eases toward targetRevs each frame; maxRevs is the player's top speed in the
     * highest gear.
     */
    public int displayedRevs;
    public int maxRevs;
    public int targetRevs;
    public int gearIndex;
    /**
     * True from resetRace until revs first reach 80 percent of maxRevs while moving.
     */
    public boolean launching;
    /**
     * The track and mode now in memory; -1 after unloadTrack. When both match, loadTrack only
     * resets.
     */
    public int loadedTrack = -1;
    public int loadedMode = -1;
    /**
     * Checked before loadTrack issues its command-4 batch, and cleared by unloadTrack(true).
     */
    public boolean achievementsSent;
    /**
     * Open combo total from sumBonus, and the total at the last combo sound.
     */
    public int comboSum;
    public int prevComboSum;
    /**
     * Command id that the next updateRace sends once through runCommand(3, ...); -1 for none.
     */
    public int pendingEvent = -1;
    public static CarRegistry carManager;
    public static RaceGame current;
    /**
     * Vertical camera lag in 10-bit fixed units, kept within plus or minus 2048 outside the
     * countdown.
     */
    public int cameraOffset;
    /**
     * Distance to the car ranked directly ahead when in its slipstream, else -1; it scales the
     * slipstream bonus.
     */
    public int slipstreamDistance;
    /**
     * y just below the last HUD label row; drawStatusPanel keeps the combo caption below it.
     */
    public int hudBottom;
    /**
     * Outputs of decodeBitmap, taken and cleared by loadRoadBitmaps for each texture.
     */
    public static int bitmapWidth;
    public static int bitmapHeight;
    public static byte[] bitmapPixels;
    public static int[] bitmapPalette;
    /**
     * Stripe colour cycle for environment 4 walls, chosen by segment index modulo 4.
     */
    private static final int[] wallStripeColors;
    /**
     * Ten rising heights that drawBarrier climbs and descends across consecutive barrier marks.
     */
    private static final int[] barrierStepHeights;
    /**
     * Five rising heights for the stepped approach drawn by drawBuilding kinds 0 to 4.
     */
    private static final int[] buildingStepHeights;
    /**
     * Number of fraction bits used by the fixed-point helpers. setFixedPoint sets it to 13 in the
     * static block, and the constructor's initAngleTable sets it to 10, where it stays.
     */
    public static int fixedShift;
    private static int fixedMask;
    private static int degreesPerRadian;
    private static int decimalScale;
    /**
     * 1.0 and the scaled constant named fixedPi at the current precision; fixedPi is 3216 at 10
     * bits.
     */
    public static int fixedOne;
    public static int fixedPi;
    /**
     * Polynomial coefficients for fixedAsin, rescaled by setFixedPoint from 16-bit values.
     */
    private static int asinCoefA;
    private static int asinCoefB;
    private static int asinCoefC;
    private static int asinCoefD;
    private static final int[] reciprocalTable;
    private static int[] reciprocalScaled;
    private static final int[] coefTable;
    private static int[] coefScaled;
    /**
     * 20 by 20 table of whole degrees: entry i * 20 + j holds the angle whose tangent is (i + 1) /
     * (j + 1).
     */
    private static byte[] angleTable;
    /**
     * One entry per degree, 0 to 359. Callers multiply by it and shift right by 10, so it acts as
     * a 10-bit fraction.
     */
    private static short[] sinTable;

    static {
        int[][] trimColors = {{5065546, 5065546, 8605504}, {11314568, 11314568, 16703660}, {10582353, 10582353, 8412471},
                {7174778, 7174778, 7174778}, {6187353, 6187353, 6187353}};
        int[] hazeColors = {8227720, 10212585, 13614066, 9428222, 14940159};
        kerbColors = new int[][][]{{{9720130, 2822668}, {7956306, 2498330}}, {{11565662, 15974800}},
                {{11971720, 4467236}, {8027525, 4473421}}, {{8436986, 4218493}, {8811861, 4405802}},
                {{10789794, 5722978}, {7428964, 6044233}}};
        groundColors = new int[]{4933960, 12301207, 9794121, 7376012, 5726546};
        roadColors = new int[][]{{11646383, 9673883, 3623503}, {11646383, 9673883, 3623503}, {11636584, 6509116, 2106136},
                {9214620, 6583683, 2110542}, {8028018, 5002067, 2699827}};
        // Indexed by bonus type 0 to 7.
        comboTextIds = new int[]{257, 258, 259, 260, 261, 262, -1, -1};
        wallStripeColors = new int[]{4553832, 14079931, 14337116, 4086904};
        barrierStepHeights = new int[]{0, 10, 25, 45, 70, 100, 135, 175, 220, 270};
        buildingStepHeights = new int[]{10, 20, 40, 80, 120};
        fixedShift = 0;
        fixedMask = 0;
        reciprocalTable = new int[]{43690, 26214, 18724, 14563, 11916, 10036, 9698};
        reciprocalScaled = new int[reciprocalTable.length];
        coefTable = new int[]{10922, -182, 4};
        coefScaled = new int[coefTable.length];
        decimalScale = 1;
        for (int i = 0; i < 4; i++) {
            decimalScale *= 10;
        }
        // Precision here is 13 bits, but the constructor switches to 10 through initAngleTable,
        // and distanceBetween and fixedSqrt then run at 10 bits.
        setFixedPoint(13);
    }

    public RaceGame() throws Exception {
        byte[][] vertices3d = {{-32, 0, 0}, {32, 0, 0}, {-32, 64, 0}, {32, 64, 0}, {-16, 0, 0}, {16, 0, 0}, {16, 0, 32},
                {-16, 0, 32}, {-16, 32, 0}, {16, 32, 0}, {16, 32, 32}, {-16, 32, 32}};
        int[] colors = {16711680, 43520, 102};
        byte[][] faces = {{2, 0, 4, 0}, {4, 8, 2, 0}, {9, 10, 6, 0}, {6, 5, 9, 0}, {10, 9, 8, 0}, {8, 11, 10, 0},
                {4, 7, 11, 0}, {11, 8, 4, 0}, {5, 1, 3, 0}, {3, 9, 5, 0}, {3, 2, 8, 0}, {8, 9, 3, 0}};
        // The sine table must exist before updateCamera and drawTrack run. initAngleTable also
        // leaves the fixed-point precision at 10 bits.
        initSinTable();
        initAngleTable();
        // Published so RaceCar2 and other callers can reach the live race through static
        // references.
        current = this;
        RaceCar2.game = this;
        carManager = new CarRegistry();
    }

    /**
     * Loads whatever the static selectedTrack and mode hold, reusing the loaded track if it
     * matches.
     */
    public final void skipMenu() throws Exception {
        loadTrack(selectedTrack, mode);
    }

    public static byte[] getReplayData() {
        return replayData;
    }

    public static void setReplayData(byte[] data) {
        replayData = data;
    }

    /**
     * Entry layout: a format byte and a segment count, then for each point two ints and three
     * unsigned bytes, plus a flag byte when the format is 1; CarRegistry.load reads the rest of
     * the entry. Calling again with the same track and mode only runs resetRace; any other track
     * is unloaded first with releaseAll false.
     */
    private void loadTrack(int track, int mode) throws Exception {
        if (loadedTrack == track && loadedMode == mode) {
            resetRace();
            return;
        }
        if (loadedTrack != -1 || loadedMode != -1) {
            unloadTrack(false);
        }
        ResourceLoader.loadPak("/res_1.pak");
        DataInputStream dis = new DataInputStream(ResourceLoader.openEntry("L" + track));
        byte format = dis.readByte();
        short count = dis.readShort();
        trackPoints = new int[count][2];
        segmentHeights = new short[count];
        segmentWidths = new short[count];
        segmentMaterials = new byte[count];
        sideSignals = new byte[count][2];
        checkpoints = new RaceCar2[0];
        checkpointDistances = new short[0];
        // Only format 1 carries a flag byte per point.
        if (format == 1) {
            segmentFlags = new byte[count];
        }
        for (int i = 0; i < count; i++) {
            trackPoints[i][0] = dis.readInt();
            trackPoints[i][1] = dis.readInt();
            // read() returns 0 to 255, so widths and heights are unsigned byte values.
            segmentWidths[i] = (short) dis.read();
            segmentHeights[i] = (short) dis.read();
            segmentMaterials[i] = (byte) dis.read();
            if (format == 1) {
                segmentFlags[i] = (byte) dis.read();
            }
            sideSignals[i][0] = -1;
            sideSignals[i][1] = -1;
        }
        CarRegistry.load(dis);
        dis.close();
        carManager.init(selectedTrack, mode);
        // Example: 60000 ms becomes 900 ticks, and timeText becomes "1:00.00".
        timeRemaining = timeLimit * 15 / 1000;
        timeText = formatTime(timeLimit, true, false);
        // When validated, levelText uses the formatted position string; otherwise it is the plain
        // number.
        if (GameCanvas.validated) {
            levelText = MenuScreen.formatPosition(level);
        } else {
            levelText = "" + level;
        }
        lapLimit = lapLimits[mode];
        // Starts every load with no models used, so pickCarIndex draws from the whole group.
        carUsed = new boolean[CarTable.cars.length];
        for (int i = 0; i < carUsed.length; i++) {
            carUsed[i] = false;
        }
        // The player is added first, so it is cars[0], and resetRace can place opponents at
        // cars[1] onward.
        player = carManager.getCar(playerIndex, true);
        addCar(player);
        // Mode 0 fills a grid of five, mode 7 adds opponentCount, and mode 4 adds one rival, the
        // last car of the current group. Mode 8 adds no opponents and only preloads the replay's
        // model and the player's model for the ghost created later.
        if (mode == 0) {
            for (int i = 0; i < 5; i++) {
                addCar(carManager.getCar(pickCarIndex(), false));
            }
        } else if (mode == 7) {
            for (int i = 0; i < opponentCount; i++) {
                addCar(carManager.getCar(pickCarIndex(), false));
            }
        } else if (mode == 4) {
            int group = CarTable.groupIndex;
            int carIndex = CarTable.groups[group][CarTable.groups[group].length - 1];
            addCar(carManager.getCar(carIndex, false));
        } else if (mode == 8) {
            if (replayData != null) {
                carManager.getCarModel(replayData[0], false);
            }
            carManager.getCarModel(playerIndex, false);
        }
        // Opponents lose engine speed by difficulty: (difficulty + 17) / 22 gives 17/22 at
        // difficulty 0 and 20/22 at difficulty 3, and 4 or more keeps 23/24. Every opponent also
        // takes the player's size, which slipstream and gate checks compare against.
        for (int i = 0; i < cars.length; i++) {
            Turret other = cars[i];
            if (other != player) {
                if (difficulty >= 4) {
                    other.engineSpeed = other.engineSpeed * 23 / 24;
                } else {
                    other.engineSpeed = other.engineSpeed * (difficulty + 17) / 22;
                }
                other.size = player.size;
            }
        }
        System.gc();
        System.gc();
        bonfireSmoke = loadSprite("bonfire_smoke", 0);
        smokeEffect = loadSprite("smoke", 0);
        sparksEffect = loadSprite("slidingsparks", 0);
        revMeter = new AnimSprite("revmeter");
        gearIndicator = GameState.loadAnimSprite("gear_patch");
        lapImage = GameState.loadImage("lap.png");
        arrowImage = new ImageSheet("arrow.png");
        // One label image per HUD row of this mode, so labelImages[i] matches hudLayout[mode][i]
        // in drawHud.
        labelImages = new ImageSheet[hudLayout[mode].length];
        for (int i = 0; i < hudLayout[mode].length; i++) {
            byte label = hudLayout[mode][i];
            labelImages[i] = GameState.loadImage("label" + labelFrames[label] + ".png");
        }
        kudosImages = GameState.loadAnimSprite("kudos").frames;
        wastedImage = GameState.loadImage("wasted.png");
        comboImage = GameState.loadImage("combo.png");
        System.gc();
        // The near background must load, because an exception here propagates. The far layers are
        // optional: a failure leaves them null, and drawSky and drawAngleImage skip null images.
        // Only environments 1 and 2 have a second far layer.
        backgroundNear = new ImageSheet("bg" + environment + "_0.png");
        try {
            backgroundFar = new ImageSheet("bg" + environment + "_1.png");
            if (environment == 1 || environment == 2) {
                backgroundFar2 = new ImageSheet("bg" + environment + "_2.png");
            }
        } catch (Exception ex) {
        }
        // Ten slots of seven, matching the ten segments drawTrack draws behind and ahead of the
        // player.
        segmentItemCounts = new byte[10];
        segmentItems = new RaceCar2[10][7];
        // The revs at top speed in the top gear; updateRevs shifts around this value.
        maxRevs = player.getMaxSpeed() * player.speedMult[player.speedMult.length - 1];
        loadedTrack = track;
        loadedMode = mode;
        // The same seven ids, with 1 + environment first, are issued with command 5 by
        // unloadTrack(true).
        if (!achievementsSent) {
            GameCanvas.runCommand(4, 1 + environment);
            GameCanvas.runCommand(4, 6);
            GameCanvas.runCommand(4, 7);
            GameCanvas.runCommand(4, 10);
            GameCanvas.runCommand(4, 11);
            GameCanvas.runCommand(4, 12);
            GameCanvas.runCommand(4, 13);
        }
        // Also runs one updateRace, so the objects are projected before the first draw.
        resetRace();
    }

    /**
     * Reads the decoration section that follows the segment table. First comes a list of side
     * kinds (a kind byte, a name string for kinds up to 3, then a length-prefixed data block).
     * Then, for each segment, a count and that many items of a kind index and a side byte, plus an
     * offset byte for kind 3. It fills sideKinds, sideData, sprites, sideObjects, sideSignals,
     * sideMarks, checkpointDistances and, in mode 1, the gate pairs in checkpoints.
     */
    public final void readTrackSegments(DataInputStream stream) throws Exception {
        int length = trackPoints.length;
        sideObjects = new byte[length][2][0];
        sideMarks = new byte[length][2];
        Vector gates = new Vector();
        int kindCount = stream.read();
        String[] names = new String[kindCount];
        sprites = new AnimSprite[kindCount];
        sideKinds = new byte[kindCount];
        sideData = new byte[kindCount][];
        for (int i = 0; i < kindCount; i++) {
            byte kind = (byte) stream.read();
            sideKinds[i] = kind;
            // Kinds up to 3 load their named sprite, which is null if loading fails. Kinds 10 and
            // 40 share one banner sprite, also kept in bannerEffect for the sign drawers; every
            // other kind has no sprite.
            if (kind <= 3) {
                names[i] = stream.readUTF();
                sprites[i] = loadSprite(names[i], 1);
            } else if (kind != 40 && kind != 10) {
                sprites[i] = null;
            } else {
                sprites[i] = loadSprite("banner", 1);
                bannerEffect = sprites[i];
            }
            // The data length is one unsigned byte, so a kind carries at most 255 parameter bytes.
            int dataLength = stream.read();
            sideData[i] = new byte[dataLength];
            stream.readFully(sideData[i]);
        }

        // Kinds whose sprite failed to load borrow one from a related kind
        kinds:
        for (int i = 0; i < kindCount; i++) {
            // A kind-1 sprite is borrowed only for the two named right-hand or second variants. A
            // kind-2 wall takes the first other kind-2 sprite, and in environment 3 its data bytes
            // as well. Kinds still null are later skipped when items are read.
            if (sprites[i] == null) {
                if (sideKinds[i] == 1) {
                    if (names[i].equals("shanghai_electricitypole_right")) {
                        for (int j = 0; j < kindCount; j++) {
                            if (names[j] != null && names[j].equals("shanghai_electricitypole")) {
                                sprites[i] = sprites[j];
                                continue kinds;
                            }
                        }
                    } else if (names[i].equals("sanfran_tree2")) {
                        for (int j = 0; j < kindCount; j++) {
                            if (names[j] != null && names[j].equals("sanfran_tree")) {
                                sprites[i] = sprites[j];
                                break;
                            }
                        }
                    }
                    continue;
                }
                if (sideKinds[i] == 2) {
                    for (int j = 0; j < kindCount; j++) {
                        if (sideKinds[j] == 2 && i != j) {
                            sprites[i] = sprites[j];
                            if (environment == 3) {
                                sideData[i] = sideData[j];
                            }
                            break;
                        }
                    }
                }
            }
        }

        for (int seg = 0; seg < length; seg++) {
            int itemCount = stream.read();
            for (int k = 0; k < itemCount; k++) {
                byte kindIndex = (byte) stream.read();
                int side = stream.read();
                byte kind = sideKinds[kindIndex];
                // Kind 1 is appended to this segment side's list, growing the array by one each
                // time; a kind with no sprite is dropped, so drawSideObject never meets a null
                // sprite.
                if (kind == 1) {
                    if (sprites[kindIndex] != null) {
                        byte[] grown = new byte[sideObjects[seg][side].length + 1];
                        System.arraycopy(sideObjects[seg][side], 0, grown, 0, sideObjects[seg][side].length);
                        grown[sideObjects[seg][side].length] = kindIndex;
                        sideObjects[seg][side] = grown;
                    }
                } else if (kind == 2) {
                    if (sprites[kindIndex] != null) {
                        sideSignals[seg][side] = kindIndex;
                    }
                } else if (kind == 3) {
                    // The offset byte is read in every mode to keep the stream aligned, but gates
                    // are built only in mode 1.
                    int offset = stream.read();
                    if (mode == 1) {
                        // Each gate is a pair of objects 17 units left and right of the offset,
                        // and both are added as track objects.
                        RaceCar2 leftGate = new RaceCar2(sprites[kindIndex]);
                        leftGate.placeOnTrack(seg, offset - 17);
                        addObject(leftGate);
                        RaceCar2 rightGate = new RaceCar2(sprites[kindIndex]);
                        rightGate.placeOnTrack(seg, offset + 17);
                        addObject(rightGate);
                        int g;
                        // Pairs are kept sorted by segment: inserting right and then left at g
                        // leaves left at g and right at g + 1. Example: gate segments 5,5,20,20
                        // with a new gate on segment 12 stop at g = 2, giving 5,5,12,12,20,20; a
                        // gate past all others goes on the end.
                        for (g = 0; g < gates.size(); g += 2) {
                            if (seg < ((RaceCar2) gates.elementAt(g)).trackIndex) {
                                gates.insertElementAt(rightGate, g);
                                gates.insertElementAt(leftGate, g);
                                break;
                            }
                        }
                        if (g >= gates.size()) {
                            gates.addElement(leftGate);
                            gates.addElement(rightGate);
                        }
                    }
                } else if (kind == 4) {
                    addCheckpointDistance(seg);
                } else {
                    // Every other kind marks its own side. Kinds 10, 40, 8, 9 and 18 are also
                    // written to side 0, where drawTrack reads them.
                    setSideMark(seg, kind, side);
                    if (kind != 10 && kind != 40 && kind != 8 && kind != 9 && kind != 18) {
                        // Kind 11 lays 15 segments: marks 11 to 16, then eight of 17, then a
                        // closing 16. drawBuilding receives these minus 11, so it draws steps 0 to
                        // 4, a facade, eight wall segments and a second facade.
                        if (kind == 11) {
                            for (int n = 0; n < 15; n++) {
                                if (n < 6) {
                                    setSideMark(seg + n, (byte) (11 + n), 0);
                                } else if (n < 14) {
                                    setSideMark(seg + n, (byte) 17, 0);
                                } else {
                                    setSideMark(seg + n, (byte) 16, 0);
                                }
                            }
                        } else if (kind == 19) {
                            // Two runs of twice the table length minus one steps are laid in a row;
                            // drawBarrier draws each run rising through the table and back down.
                            for (int n = 0; n < barrierStepHeights.length * 4 - 2; n++) {
                                // With ten heights each run is 19 marks, so n from 0 to 18 gives
                                // marks 19 to 37 and n from 19 to 37 gives the same 19 to 37
                                // again.
                                if (n < barrierStepHeights.length * 2 - 1) {
                                    setSideMark(seg + n, (byte) (19 + n), 0);
                                } else {
                                    setSideMark(seg + n, (byte) (19 + n - (barrierStepHeights.length * 2 - 1)), 0);
                                }
                            }
                        }
                    } else {
                        setSideMark(seg, kind, 0);
                    }
                }
            }
        }
        // The pairs become the checkpoints array, which is empty outside mode 1.
        checkpoints = new RaceCar2[gates.size()];
        gates.copyInto(checkpoints);
    }

    /**
     * Decodes up to four road textures named road<environment>_<n>.bmp. A missing or failing one
     * leaves its slot null, and drawTrack then uses texture 0. The static bitmap outputs are
     * cleared after each copy so the next decode starts empty.
     */
    public final void loadRoadBitmaps() throws Exception {
        roadBitmaps = new byte[4][];
        roadPalettes = new int[4][];
        scratchPalette = new int[256];
        roadWidths = new int[4];
        roadHeights = new int[4];
        roadWidthBits = new int[4];
        roadHeightBits = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                decodeBitmap(ResourceLoader.readBytes("road" + environment + "_" + i + ".bmp"));
                roadBitmaps[i] = bitmapPixels;
                bitmapPixels = null;
                roadPalettes[i] = bitmapPalette;
                bitmapPalette = null;
                roadWidths[i] = bitmapWidth;
                roadHeights[i] = bitmapHeight;
                // The texture lookup steps rows by 1 << widthBits, which equals the width only for
                // power-of-two widths: 64 gives 6 bits and a 64-byte stride.
                roadWidthBits[i] = bitLength(roadWidths[i]);
                roadHeightBits[i] = bitLength(roadHeights[i]);
            } catch (Exception ex) {
            }
        }
        carShadow = new ImageSheet("car_shadow.png");
    }

    /**
     * Inserts a segment index in ascending order, before any equal entry. Example: 10,40 plus 25
     * gives 10,25,40, and a value above all others goes on the end.
     */
    private void addCheckpointDistance(int segment) {
        int i;
        for (i = 0; i < checkpointDistances.length; i++) {
            if (segment <= checkpointDistances[i]) {
                short[] grown = new short[checkpointDistances.length + 1];
                System.arraycopy(checkpointDistances, 0, grown, 0, i);
                System.arraycopy(checkpointDistances, i, grown, i + 1, checkpointDistances.length - i);
                grown[i] = (short) segment;
                checkpointDistances = grown;
                break;
            }
        }
        if (i >= checkpointDistances.length) {
            short[] grown = new short[checkpointDistances.length + 1];
            System.arraycopy(checkpointDistances, 0, grown, 0, checkpointDistances.length);
            grown[checkpointDistances.length] = (short) segment;
            checkpointDistances = grown;
        }
    }

    /**
     * Picks a random unused model from the current group and marks it used. When the whole group
     * is used, every flag is cleared and the group starts over. Example: group 3,7,9 with 7 used
     * gives free = 2, and a pick of 1 skips 3 and returns 9. It returns -1 only for an empty
     * group.
     */
    private int pickCarIndex() {
        int group = CarTable.groupIndex;
        int free = 0;
        for (int i = 0; i < CarTable.groups[group].length; i++) {
            int car = CarTable.groups[group][i];
            if (!carUsed[car]) {
                free++;
            }
        }
        if (free == 0) {
            for (int i = 0; i < carUsed.length; i++) {
                carUsed[i] = false;
            }
            free = CarTable.groups[group].length;
        }
        int pick = GameState.randomInt(free);
        for (int i = 0; i < CarTable.groups[group].length; i++) {
            int car = CarTable.groups[group][i];
            if (!carUsed[car]) {
                if (pick == 0) {
                    carUsed[car] = true;
                    return car;
                }
                pick--;
            }
        }
        return -1;
    }

    private void setSideMark(int segment, byte kind, int side) {
        sideMarks[segment][side] = kind;
    }

    private int getSideMark(int segment, int side) {
        return sideMarks[segment][side];
    }

    /**
     * Puts the loaded track back to its start state: counters, bonuses and statistics are cleared
     * and each object is reset. Modes 6 and 8 begin with a rolling start in phase 2; the others
     * hold the grid in phase 1 with phaseTimer at 67. The grid is then placed, one updateRace
     * projects the scene, and the environment sound is queued.
     */
    public final void resetRace() {
        pendingEvent = -1;
        shakeTimer = 0;
        checkpointIndex = 0;
        checkpointHit = false;
        armedCheckpoint = false;
        sectorIndex = 0;
        launching = true;
        targetRevs = 0;
        gearIndex = 0;
        effectCount = 0;
        // A fresh array, so effects left from the previous race are dropped.
        effects = new AnimSprite[30];
        for (int i = 0; i < objectCount; i++) {
            objects[i].reset();
        }
        if (mode != 6 && mode != 8) {
            // Phase 1 ends when updateRace sees phaseTimer at 14 or key 16 is pressed, and
            // drawCountdown shows nothing until phaseTimer / 15 falls to 3.
            phaseTimer = 67;
            heldAtStart = true;
            countingDown = true;
            showIntro = false;
            phase = 1;
        } else {
            cameraOffset = 0;
            heldAtStart = false;
            countingDown = false;
            showIntro = true;
            phase = 2;
        }
        topSpeed = 0;
        scoreByType = new int[8];
        countByType = new int[8];
        speedSum = 0;
        sampleCount = 0;
        prevDistanceToNext = -1;
        prevTrackIndex = -1;
        totalDistance = 0;
        currentDrift = 0;
        maxDrift = 0;
        tick = 0;
        speed = 0;
        overtakes = 0;
        slideTime = 0;
        graceTimer = 0;
        // Mode 8 turns the stored best from milliseconds into ticks, so 45000 gives ghostTicks
        // 675, and it shows "-:--.-" when there is no best.
        if (mode == 8) {
            ghostLapMark = 0;
            lapTime = -1;
            ghostTicks = bestTicks * 15 / 1000;
            if (ghostTicks <= 0) {
                bestTimeText = "-:--.-";
            } else {
                bestTimeText = formatTime(bestTicks, true, false);
            }
            if (replayBuffer == null) {
                replayBuffer = new ByteArrayOutputStream();
            } else {
                replayBuffer.reset();
            }
        }
        // Mode 0 lines up opponents on the five segments before the closing point, alternating
        // sides at -15 and +15, with the player behind them all. With 100 points the opponents sit
        // on 98 down to 94 and the player on 93.
        if (mode == 0) {
            for (int i = 0; i < 5; i++) {
                RaceCar car = cars[i + 1];
                if ((i & 1) == 0) {
                    car.placeOnTrack(trackPoints.length - 2 - i, -15);
                } else {
                    car.placeOnTrack(trackPoints.length - 2 - i, 15);
                }
            }
            player.placeOnTrack(trackPoints.length - 2 - 5, 15);
        } else if (mode == 7) {
            for (int i = 0; i < opponentCount; i++) {
                RaceCar car = cars[i + 1];
                car.placeOnTrack((i + 1) * 4, 0);
                car.laps = 1;
            }
            player.placeOnTrack(trackPoints.length - 2, 0);
        } else if (mode == 4) {
            cars[1].placeOnTrack(trackPoints.length - 2, -15);
            player.placeOnTrack(trackPoints.length - 3, 15);
        } else if (phase == 2) {
            player.placeOnTrack(trackPoints.length - 15, 0);
            player.startAtSpeed();
        } else {
            player.placeOnTrack(trackPoints.length - 2, 0);
        }
        loadCountdownStrip();
        resetBonusState();
        GameState.clearInput();
        // Runs with pendingEvent already -1, so the environment sound set on the next line is sent
        // by the following updateRace.
        updateRace();
        pendingEvent = 1 + environment;
        if (GameState.isVibrating()) {
            GameState.vibrate(60);
        }
    }

    /**
     * Drops every track-specific array, sprite and image and closes the ghost replay. The replay
     * buffer is only emptied, so it can be reused. With releaseAll it also clears achievementsSent
     * and issues command 5 for the ids loadTrack issued with command 4.
     */
    public final void unloadTrack(boolean releaseAll) {
        loadedTrack = -1;
        loadedMode = -1;
        trackPoints = null;
        segmentHeights = null;
        segmentWidths = null;
        segmentMaterials = null;
        sideObjects = null;
        sideSignals = null;
        sideMarks = null;
        checkpoints = null;
        checkpointDistances = null;
        bonfireSmoke = null;
        smokeEffect = null;
        sparksEffect = null;
        bannerEffect = null;
        sprites = null;
        sideKinds = null;
        sideData = null;
        timeText = null;
        levelText = null;
        ghostCar = null;
        if (replayStream != null) {
            try {
                replayStream.close();
            } catch (Exception ex) {
            }
            replayStream = null;
        }
        if (replayBuffer != null) {
            replayBuffer.reset();
        }
        player = null;
        cars = new Turret[0];
        checkpoints = new RaceCar2[0];
        // Only the filled object slots are nulled, since objectCount marks the end of the used
        // part.
        for (int i = 0; i < objectCount; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        effects = null;
        effectCount = 0;
        roadBitmaps = null;
        roadWidths = null;
        roadHeights = null;
        roadWidthBits = null;
        roadHeightBits = null;
        carShadow = null;
        revMeter = null;
        gearIndicator = null;
        lapImage = null;
        arrowImage = null;
        labelImages = null;
        kudosImages = null;
        wastedImage = null;
        comboImage = null;
        backgroundNear = null;
        backgroundFar = null;
        backgroundFar2 = null;
        countdownStrip = null;
        segmentItemCounts = null;
        segmentItems = null;
        effects = null;
        if (releaseAll) {
            achievementsSent = false;
            GameCanvas.runCommand(5, 1 + environment);
            GameCanvas.runCommand(5, 6);
            GameCanvas.runCommand(5, 7);
            GameCanvas.runCommand(5, 10);
            GameCanvas.runCommand(5, 11);
            GameCanvas.runCommand(5, 12);
            GameCanvas.runCommand(5, 13);
        }
        carManager.release();
        System.gc();
    }

    /**
     * Floor of log2 for positive values: 64 and 100 both give 6, and values of 1 or less give 0.
     */
    private static int bitLength(int value) {
        int bits = 0;
        while ((value >>= 1) > 0) {
            bits++;
        }
        return bits;
    }

    /**
     * Returns null instead of throwing when the sprite cannot be built, so callers test for null.
     */
    public static AnimSprite loadSprite(String name, int flags) {
        AnimSprite spr = null;
        try {
            spr = new AnimSprite(name, flags);
        } catch (Exception ex) {
        }
        return spr;
    }

    /**
     * Grows cars by one, then also registers the car as a track object so it ticks, projects and
     * collides.
     */
    private void addCar(Turret car) {
        Turret[] newCars = new Turret[cars.length + 1];
        System.arraycopy(cars, 0, newCars, 0, cars.length);
        newCars[cars.length] = car;
        cars = newCars;
        addObject(car);
    }

    private void addObject(RaceCar2 obj) {
        objects[objectCount++] = obj;
    }

    /**
     * Effects past 30 are dropped without notice.
     */
    public final void addEffect(AnimSprite effect) {
        if (effectCount < 30) {
            effects[effectCount++] = effect;
        }
    }

    /**
     * Shifts the later effects down one place; slot 29 has no successor, so it is cleared instead.
     */
    private void removeEffectAt(int index) {
        effects[index] = null;
        for (int i = index; i < effectCount; i++) {
            if (i == 29) {
                effects[i] = null;
            } else {
                effects[i] = effects[i + 1];
            }
        }
        effectCount--;
    }

    /**
     * Removes only the first matching entry.
     */
    public final void removeEffect(AnimSprite effect) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] == effect) {
                removeEffectAt(i);
                return;
            }
        }
    }

    /**
     * One frame of race logic. Objects tick between CarRegistry.update and finish, cars are ranked
     * and checked for slipstream and collisions, and all objects project between CarRegistry.start
     * and the phase logic. The segment slots are cleared first so projection can refill them.
     * Bonuses, speed, progress and sound events follow.
     */
    public final void updateRace() {
        // Key 64 sends command 18 and skips the rest of this frame.
        if (GameState.isKeyPressed(64)) {
            GameState.sendCommand(18);
            return;
        }
        // Pending action 0 forces a win (rank 1, coins equal to the target, tick 0, every opponent
        // overtaken), and action 1 forces a loss just short of every target. Both go straight to
        // state -4. Action 0 is ignored in mode 8.
        if (GameState.pendingAction == 0) {
            GameState.pendingAction = -1;
            if (mode == 8) {
                return;
            }
            player.rank = 1;
            bonus = laps;
            tick = 0;
            overtakes = opponentCount;
            finishRace(false);
            GameState.enterState(-4);
            return;
        }
        if (GameState.pendingAction == 1) {
            GameState.pendingAction = -1;
            player.rank = level + 1;
            bonus = laps - 1;
            tick = timeLimit + 1;
            overtakes = opponentCount - 1;
            finishRace(true);
            GameState.enterState(-4);
            return;
        }
        int prevHitFlags = player.hitFlags;
        for (int i = 0; i < 10; i++) {
            segmentItemCounts[i] = 0;
        }
        CarRegistry.update();
        // Every object ticks before any ranking, collision or projection this frame, so those
        // steps see positions that are all from the same frame.
        for (int i = 0; i < objectCount; i++) {
            objects[i].tick();
        }
        CarRegistry.finish();
        rankCars();
        slipstreamDistance = findSlipstreamDistance();
        // Bit 0x200 is what isInSlipstream reads when choosing the combo type.
        if (slipstreamDistance != -1) {
            player.events |= 0x200;
        }
        // Each pair of running cars collides once, the lower index acting; every running non-car
        // object then collides with each running car.
        for (int i = 0; i < cars.length; i++) {
            RaceCar2 car = cars[i];
            if (car.running) {
                for (int j = i + 1; j < cars.length; j++) {
                    Turret other = cars[j];
                    if (other.running) {
                        car.collideWith(other);
                    }
                }
                for (int k = 0; k < objectCount; k++) {
                    RaceCar2 obj = objects[k];
                    if (!(obj instanceof Turret) && obj.running) {
                        obj.collideWith(car);
                    }
                }
            }
        }
        CarRegistry.start();
        for (int i = 0; i < objectCount; i++) {
            objects[i].project();
        }
        // A countdown sound plays every 15 ticks, that is once per displayed number.
        if (countingDown) {
            if (phaseTimer % 15 == 0) {
                GameCanvas.runCommand(3, 13);
            }
            CarRegistry.countdown();
        }
        // Phase 1 ends at phaseTimer 14 or when key 16 skips it; releasing the grid also zeroes
        // the camera drop so the view snaps level. Phase 2 ends once the player has crossed the
        // line, and phase 3 counts down to state -4.
        if (phase == 1) {
            if (phaseTimer == 14 || GameState.isKeyPressed(16)) {
                heldAtStart = false;
                cameraOffset = 0;
                phaseTimer = 14;
                phase = 0;
            }
        } else if (phase == 2) {
            if (player.laps > 0) {
                showIntro = false;
                phase = 0;
            }
        } else if (phase == 3 && --phaseTimer == 0) {
            GameState.enterState(-4);
            return;
        }
        if (mode != 8) {
            updateBonuses();
        }
        // Example: curSpeed 6144 displays as 100, and reversing shows the same positive number.
        speed = Math.abs(player.curSpeed * 200 / 12288);
        updateRaceProgress();
        // The hit sound plays only on the frame a hit starts, not every frame the flags stay set.
        if (prevHitFlags == 0 && player.hitFlags != 0) {
            GameCanvas.runCommand(3, 10);
        }
        // The combo sound plays each time the open sum rises by 5 or more over the last sounded
        // value. Example: from 0, a sum of 7 sounds; 11 does not; 12 does. A sum of 0 rearms it.
        comboSum = sumBonus();
        if (comboSum == 0) {
            prevComboSum = 0;
        } else if (comboSum - prevComboSum >= 5) {
            GameCanvas.runCommand(3, 12);
            prevComboSum = comboSum;
        }
        if (pendingEvent != -1) {
            GameCanvas.runCommand(3, pendingEvent);
            pendingEvent = -1;
        }
        // When both GameState checks hold, the frame ends by handling command 1 and going to state
        // 3.
        if (GameState.isVibrating() && GameState.isFinished()) {
            GameCanvas.handleCommand(1);
            GameState.goTo(3);
            return;
        }
    }

    /**
     * Advances every effect one frame and drops those that have finished and paused. It walks
     * backwards so a removal does not skip the next entry.
     */
    public final void cleanupEffects() {
        for (int i = effectCount - 1; i >= 0; i--) {
            AnimSprite fx = effects[i];
            fx.nextFrame();
            if (fx.finished && fx.paused) {
                removeEffectAt(i);
            }
        }
    }

    /**
     * The slipstream car is the one ranked directly ahead, on the player's segment or the next,
     * within player.size sideways and at most 49152 (48.0 in 10-bit units) away. It returns that
     * distance, or -1 when there is none.
     */
    private int findSlipstreamDistance() {
        for (int i = 0; i < cars.length; i++) {
            Turret other = cars[i];
            int dist;
            if (other != player && other.rank == player.rank - 1
                    && (other.trackIndex == player.trackIndex || other.trackIndex == RaceCar2.nextIndex(player.trackIndex))
                    && Math.abs(other.offset - player.offset) <= player.size
                    && (dist = distanceBetween(player, other)) <= 49152) {
                return dist;
            }
        }
        return -1;
    }

    /**
     * Ranks every car as 1 plus the number of cars ahead of it, so tied cars share a rank. Before
     * re-ranking it remembers the car directly ahead that has not yet been overtaken; if that car
     * now ranks behind the player, it counts one overtake and a type 5 bonus for it.
     */
    private void rankCars() {
        int aheadIndex = -1;
        for (int i = 0; i < cars.length; i++) {
            if (!overtakeUsed[i] && cars[i].rank == player.rank - 1) {
                aheadIndex = i;
                break;
            }
        }
        for (int i = 0; i < cars.length; i++) {
            Turret car = cars[i];
            car.rank = 1;
            for (int j = 0; j < cars.length; j++) {
                Turret other = cars[j];
                // Ranking by laps, then segment, then lower distanceToNext, which is further along
                // within the segment.
                if (i != j && (other.laps > car.laps || other.laps == car.laps
                        && (other.trackIndex > car.trackIndex || other.trackIndex == car.trackIndex && other.distanceToNext < car.distanceToNext))) {
                    car.rank++;
                }
            }
        }
        if (aheadIndex != -1 && cars[aheadIndex].rank > player.rank) {
            overtakes++;
            overtakeUsed[aheadIndex] = true;
            triggerBonus((byte) 5);
        }
    }

    /**
     * Picks a gear and eases the rev display. It shifts up when the revs would pass maxRevs by
     * more than a twentieth, and down when the lower gear would still stay under maxRevs. While
     * held at the start or launching, the target bounces between maxRevs and 90 plus randomInt(5)
     * percent of it.
     */
    public final void updateRevs() {
        targetRevs = player.curSpeed * player.speedMult[gearIndex];
        if (targetRevs > maxRevs + maxRevs / 20) {
            if (gearIndex < player.speedMult.length - 1) {
                gearIndex++;
                targetRevs = player.curSpeed * player.speedMult[gearIndex];
            }
        } else {
            int lowerGearRevs;
            if (gearIndex >= 1 && (lowerGearRevs = player.curSpeed * player.speedMult[gearIndex - 1]) < maxRevs) {
                targetRevs = lowerGearRevs;
                gearIndex--;
            }
        }
        if (heldAtStart || launching) {
            if (player.curSpeed > 0) {
                player.events |= 0x1000;
                // Launching ends once the car moves with revs at 80 percent of maxRevs or more.
                if (targetRevs >= maxRevs * 80 / 100) {
                    launching = false;
                }
            }
            if (targetRevs == maxRevs) {
                targetRevs = maxRevs * (GameState.randomInt(5) + 90) / 100;
            } else {
                targetRevs = maxRevs;
            }
        }
        // Ease the displayed revs halfway toward the target each frame
        int step = targetRevs - displayedRevs >> 1;
        // Once the gap is under two, the half step is zero, so it is replaced by 1 toward a higher
        // target and otherwise by -1. Example: displayed 100 and target 1000 step 450, to 550.
        if (step == 0) {
            if (targetRevs > displayedRevs) {
                step = 1;
            } else {
                step = -1;
            }
        }
        displayedRevs += step;
    }

    /**
     * Places the eye 36 units behind the player along its heading and 15 units (15360) above it,
     * then sets targetHeight with a lag offset. In phase 1 the offset is (phaseTimer - 15) << 10,
     * so at phaseTimer 40 it is 25600 and the view drops toward the car as the count runs down.
     * Afterwards the offset moves 256 per frame against the car's vertical motion, within plus or
     * minus 2048, and drifts back to 0 on level ground.
     */
    public final void updateCamera() {
        firstSegment = player.trackIndex - 1;
        // At segment 0 the segment behind is length - 2, the last real segment, because the final
        // point repeats the start.
        if (firstSegment < 0) {
            firstSegment += trackPoints.length - 1;
        }
        cameraAngle = player.heading;
        int eyeX = player.worldX - 36 * sinDegrees(cameraAngle);
        int eyeHeight = player.height + 15360;
        int eyeZ = player.worldY + 36 * cosDegrees(cameraAngle);
        if (phase == 1) {
            cameraOffset = phaseTimer - 15 << 10;
            if (cameraOffset < 0) {
                cameraOffset = 0;
            }
        } else if (cameraHeight < eyeHeight) {
            cameraOffset -= 256;
            if (cameraOffset < -2048) {
                cameraOffset = -2048;
            }
        } else if (cameraHeight > eyeHeight) {
            cameraOffset += 256;
            if (cameraOffset > 2048) {
                cameraOffset = 2048;
            }
        } else if (cameraOffset > 0) {
            cameraOffset -= 256;
        } else if (cameraOffset < 0) {
            cameraOffset += 256;
        }
        cameraHeight = eyeHeight;
        cameraX = eyeX;
        cameraZ = eyeZ;
        targetHeight = eyeHeight + cameraOffset;
    }

    /**
     * Per-frame timing, statistics and finish checks, run only while racing (phase 0). Mode 2
     * spends gained kudos as grace, mode 8 times laps and drives the ghost, and the other modes
     * count every tick.
     */
    private void updateRaceProgress() {
        if (phase != 0) {
            return;
        }
        // In mode 2, new kudos add to graceTimer, and each frame with grace subtracts 1706 and
        // counts slideTime instead of tick. Example: one airborne frame gains 5120, which lasts
        // four frames: 3414, 1708, 2, then -1704. A crash penalty zeroes the grace, and a falling
        // sum, when the list is banked, adds nothing.
        if (mode == 2) {
            int total = 0;
            if (penaltyTimer > 0) {
                graceTimer = 0;
            } else {
                for (int i = 0; i < comboValues.length; i++) {
                    total += comboValues[i];
                }
                int gained = total - prevKudos;
                if (gained > 0) {
                    graceTimer += gained;
                }
            }
            prevKudos = total;
            if (graceTimer > 0) {
                graceTimer -= 1706;
                slideTime++;
            } else {
                tick++;
            }
        } else if (mode == 8) {
            // Mode 8 starts timing at the first line crossing. Each new lap number closes the
            // previous recording, restarts the ghost from the best replay, and starts a new
            // recording.
            if (player.laps >= 1) {
                tick++;
                if (ghostLapMark != player.laps) {
                    // A lap qualifies only when a whole lap was recorded (ghostLapMark at least 1)
                    // and it beat ghostTicks or there was no best. ghostTicks starts from
                    // bestTicks, so a stored best must still be beaten.
                    if (ghostLapMark >= 1 && (ghostTicks <= 0 || tick < ghostTicks)) {
                        ghostTicks = tick;
                        bestTimeText = formatLapTime(ghostTicks, true);
                        lapTime = tick * 1000 / 15;
                        replayData = replayBuffer.toByteArray();
                    }
                    // The ghost restarts from the best replay on every lap, whether or not the
                    // best has just changed.
                    if (replayData != null) {
                        if (replayStream != null) {
                            try {
                                replayStream.close();
                            } catch (Exception ex) {
                            }
                        }
                        try {
                            replayStream = new DataInputStream(new ByteArrayInputStream(replayData));
                            // Header: model byte, interval byte, then the first sample, which
                            // becomes the first interpolation target.
                            int carModel = replayStream.read();
                            ghostRate = replayStream.read();
                            ghostCar = carManager.getCar(carModel, false);
                            ghostNextX = replayStream.readInt();
                            ghostNextY = replayStream.readInt();
                            // The track position is only a start; placeAt moves the ghost to the
                            // interpolated point every frame.
                            ghostCar.placeOnTrack(0, 0);
                        } catch (Exception ex) {
                            ghostCar = null;
                        }
                    }
                    // The new recording begins with the header the reader expects: the player's
                    // model and an interval of 5, matching the tick % 5 test below.
                    replayBuffer.reset();
                    replayBuffer.write(playerIndex);
                    replayBuffer.write(5);
                    tick = 0;
                    ghostLapMark = player.laps;
                }
                // tick was reset to 0 on the new lap, so sample k is taken at tick 5k and the
                // first one lands at the lap start.
                if (tick % 5 == 0) {
                    writeInt(replayBuffer, player.worldX);
                    writeInt(replayBuffer, player.worldY);
                }
                if (ghostCar != null) {
                    // Every ghostRate ticks the previous target becomes the start, the next sample
                    // becomes the target, and ghostFrame restarts. An empty stream removes the
                    // ghost.
                    if (tick % ghostRate == 0) {
                        try {
                            if (ghostCar != null) {
                                if (replayStream.available() <= 0) {
                                    ghostCar = null;
                                } else {
                                    ghostPrevX = ghostNextX;
                                    ghostPrevY = ghostNextY;
                                    ghostNextX = replayStream.readInt();
                                    ghostNextY = replayStream.readInt();
                                    ghostFrame = 0;
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (ghostCar != null) {
                        // Linear interpolation between samples: with interval 5, from (0,0) to
                        // (100,50) at ghostFrame 2 the ghost sits at (40,20).
                        int px = (ghostNextX - ghostPrevX) * ghostFrame / ghostRate + ghostPrevX;
                        int py = (ghostNextY - ghostPrevY) * ghostFrame / ghostRate + ghostPrevY;
                        ghostCar.placeAt(px, py);
                        ghostCar.project();
                        ghostFrame++;
                    }
                }
            }
        } else {
            tick++;
        }
        if (speed > topSpeed) {
            topSpeed = speed;
        }
        speedSum += speed;
        sampleCount++;
        if (prevTrackIndex != -1) {
            int moved;
            // Example: from distanceToNext 1000, a frame ending at 400 in the same segment adds
            // 600. One ending at 32000 in the next segment adds 1000 + 768 = 1768.
            if (player.trackIndex == prevTrackIndex) {
                // Within one segment progress is the drop in distanceToNext; across a segment
                // boundary 32768 is added, so distanceToNext runs from 32768 down to 0 along each
                // segment.
                moved = prevDistanceToNext - player.distanceToNext;
            } else {
                moved = prevDistanceToNext + (32768 - player.distanceToNext);
            }
            totalDistance += moved;
            // Distance accumulates into the current drift while drifting; the run is closed and
            // compared with the best only on the frame after the drift ends.
            if (player.drifting) {
                currentDrift += moved;
            } else if (prevDrifting) {
                if (currentDrift > maxDrift) {
                    maxDrift = currentDrift;
                }
                currentDrift = 0;
            }
        }
        prevDistanceToNext = player.distanceToNext;
        prevTrackIndex = player.trackIndex;
        prevDrifting = player.drifting;
        // The race ends one lap after lapLimit, since player.laps starts counting at the first
        // crossing of the line.
        if (lapLimit > 0 && player.laps >= lapLimit + 1) {
            // In mode 6, finishing the laps after the time has run out counts as a loss.
            if (mode == 6 && timeRemaining - tick <= 0) {
                finishRace(true);
                return;
            }
            finishRace(false);
            return;
        }
        // Modes 1, 2, 5 and 7 are lost when time runs out. Mode 3 at time-out is won only if bonus
        // plus the open sum reaches the laps target, and the other modes have no time loss.
        if (mode != 1 && mode != 2 && mode != 5 && mode != 7) {
            if (mode == 3 && timeRemaining - tick <= 0) {
                if (bonus + sumBonus() >= laps) {
                    finishRace(false);
                } else {
                    finishRace(true);
                }
            }
        } else if (timeRemaining - tick <= 0) {
            finishRace(true);
        }
        // Mode 7 is won once every opponent has been overtaken.
        if (mode == 7 && overtakes >= opponentCount) {
            finishRace(false);
        }
    }

    /**
     * Writes big-endian, the byte order DataInputStream.readInt reads back during replay. write
     * keeps only the low 8 bits of each argument.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >> 24);
        out.write(value >> 16 & 0xff);
        out.write(value >> 8 & 0xff);
        out.write(value & 0xff);
    }

    /**
     * Enters phase 3 for 75 frames and fills the static results. clearBonusState may first award
     * the mode-0 finish bonuses, which then count toward finalCoins. Times go from ticks to
     * milliseconds, so 900 ticks give 60000. The 10-bit distances are scaled by 25/32, and the
     * total is further divided by 1609.
     */
    private void finishRace(boolean lost) {
        phase = 3;
        showIntro = true;
        RaceGame.lost = lost;
        phaseTimer = 75;
        loadCountdownStrip();
        clearBonusState();
        finalCoins = bonus + sumBonus();
        finalPosition = player.rank;
        finalTime = tick * 1000 / 15;
        finalOvertakes = overtakes;
        // sampleCount is at least one here because updateRaceProgress samples before any finish
        // check; a finish triggered from updateRace's pending actions relies on earlier frames.
        averageSpeed = speedSum / sampleCount;
        noDamage = !crashed;
        distance = totalDistance * 25 / 32 / 1609;
        bestDrift = maxDrift * 25 / 32;
        // Stored gains are 10-bit fixed point, so shifting by 10 leaves whole points: 5120 becomes
        // 5.
        for (int i = 0; i < scoreByType.length; i++) {
            scoreByType[i] >>= 10;
        }
        // Sound command 7 follows a loss and command 6 a win.
        if (lost) {
            GameCanvas.runCommand(3, 7);
            return;
        }
        GameCanvas.runCommand(3, 6);
    }

    /**
     * Loads the strip image once. If it cannot be built, it records a height from the font for the
     * plain bar that drawCountdownStrip draws instead, and the load is retried on the next call.
     */
    private void loadCountdownStrip() {
        if (countdownStrip == null) {
            try {
                countdownStrip = new AnimSprite("countdown_strip");
            } catch (Exception ex) {
            }
            if (countdownStrip == null) {
                countdownHeight = BitmapFont.lineHeights[3] + 4;
                return;
            }
            countdownHeight = countdownStrip.getHeight();
        }
    }

    /**
     * Formats 10-bit fixed point as whole units and hundredths without zero padding. 1536 gives
     * "1.50", and 1050 gives "1.2", since the hundredths come out as 2.
     */
    public static String formatFixed(int value) {
        int whole = value >> 10;
        return whole + "." + ((value - (whole << 10)) * 100 >> 10);
    }

    /**
     * Clears every combo, crash and overtake flag for a new race; overtakeUsed is sized to the
     * cars just spawned.
     */
    private void resetBonusState() {
        overtakeUsed = new boolean[cars.length];
        crashed = false;
        bonus = 0;
        comboType = -1;
        comboIndex = -1;
        comboValue = 0;
        comboTimer = 0;
        penaltyTimer = 0;
        comboTypes = new byte[0];
        comboValues = new int[0];
        bonusAnimTimer = 0;
        bonusOffsetY = 0;
        bonusCount = 0;
    }

    /**
     * At the finish in mode 0, it adds a type 6 bonus for placing better than level and a type 7
     * bonus if the player is still drifting. It then clears the highlight and the penalty so
     * nothing blocks banking.
     */
    private void clearBonusState() {
        if (mode == 0) {
            if (player.rank < level) {
                triggerBonus((byte) 6);
            }
            if (isDrifting(player)) {
                triggerBonus((byte) 7);
            }
        }
        comboType = -1;
        comboIndex = -1;
        comboValue = 0;
        comboTimer = 0;
        penaltyTimer = 0;
    }

    /**
     * Advances every bonus source once per frame. It expires the combo highlight, pays mode 1
     * gates and the clean-run checkpoints, grows the airborne, drift or slipstream combo, applies
     * a crash penalty, and scrolls and banks the combo list.
     */
    private void updateBonuses() {
        if (comboType != -1 && --comboTimer < 0) {
            comboType = -1;
            comboIndex = -1;
            comboValue = 0;
        }
        if (phase == 0) {
            // Sector n is entered when the player's segment lies between gate n and gate n + 1,
            // wrapping past the end. The bonus is paid only if both gate objects still run and the
            // player is between their offsets, and the sector advances either way.
            if (checkpoints.length > 0) {
                int nextSector = sectorIndex + 1;
                if (nextSector >= checkpoints.length >> 1) {
                    nextSector = 0;
                }
                int gate = sectorIndex << 1;
                if (isIndexBetween(player.trackIndex, checkpoints[gate].trackIndex, checkpoints[nextSector << 1].trackIndex)) {
                    RaceCar2 leftGate = checkpoints[gate];
                    RaceCar2 rightGate = checkpoints[gate + 1];
                    if (leftGate.running && rightGate.running && player.offset < rightGate.offset
                            && player.offset > leftGate.offset) {
                        triggerBonus((byte) 2);
                    }
                    sectorIndex = nextSector;
                }
            }
            // Checkpoints alternate: reaching one arms the next span, and reaching the following
            // one pays a type 1 bonus unless a crash set checkpointHit in between. This needs at
            // least two markers.
            if (checkpointDistances.length > 1) {
                int nextCheckpoint = checkpointIndex + 1;
                if (nextCheckpoint >= checkpointDistances.length) {
                    nextCheckpoint = 0;
                }
                if (isIndexBetween(player.trackIndex, checkpointDistances[checkpointIndex], checkpointDistances[nextCheckpoint])) {
                    if (armedCheckpoint) {
                        if (!checkpointHit) {
                            triggerBonus((byte) 1);
                        }
                        armedCheckpoint = false;
                    } else {
                        armedCheckpoint = true;
                        checkpointHit = false;
                    }
                    checkpointIndex = nextCheckpoint;
                }
            }
            int type = -1;
            // Only one continuous type grows per frame, with airborne first, then drift, then
            // slipstream.
            if (penaltyTimer <= 0) {
                if (isAirborne(player)) {
                    type = 0;
                } else if (isDrifting(player)) {
                    type = 4;
                } else if (isInSlipstream(player)) {
                    type = 3;
                }
                if (type != -1) {
                    // When the list has sat still past its animation time, it is banked before the
                    // new gain, so a new list starts.
                    if (comboValues.length > 0 && bonusAnimTimer <= 0) {
                        flushBonus();
                        bonusOffsetY = 0;
                    }
                    int add = 1;
                    for (int i = 0; i < comboValues.length; i++) {
                        if (type != comboTypes[i]) continue;
                        int gain = 0;
                        // Gains per frame in 10-bit units: airborne 5120 (5.0). Slipstream is 2048
                        // scaled by closeness, so 2.0 at a gap equal to player.size and falling to
                        // 0 at 49152. Drift is |angle| * 4 / 60, so an angle of 30 gives 2.0.
                        switch (comboTypes[i]) {
                        case 0:
                            gain = 5120;
                            break;
                        case 3:
                            gain = 2048 * (49152 - slipstreamDistance) / (49152 - player.size);
                            break;
                        case 4:
                            gain = Math.abs((player.angle << 10) * 4 / 60);
                            break;
                        default:
                            break;
                        }
                        comboValues[i] += gain;
                        scoreByType[comboTypes[i]] += gain;
                        add = 0;
                        bonusAnimTimer = 20;
                        // The highlight follows this entry only if it already shows it, or shows
                        // another continuous type or nothing. A one-off bonus therefore stays
                        // visible until comboTimer expires.
                        if (comboIndex == i) {
                            comboValue = comboValues[i];
                            comboTimer = 10;
                        } else if (comboType == 4 || comboType == 0 || comboType == 3 || comboType == -1) {
                            comboType = (byte) type;
                            comboIndex = i;
                            comboValue = comboValues[i];
                            comboTimer = 10;
                        }
                        break;
                    }
                    // With no open entry of this type, a new one starts at 0 and grows from the
                    // next frame.
                    if (add != 0) {
                        addBonus((byte) type, 0);
                    }
                }
            } else {
                penaltyTimer--;
            }
            // A crash (hit flag bit 2) outside the penalty banks a settled list but throws away
            // one still animating. It then blocks bonuses for 30 frames, marks the race as
            // damaged, and spoils the armed checkpoint.
            if (penaltyTimer <= 0 && (player.hitFlags & 2) != 0) {
                comboValue = 0;
                comboType = -1;
                comboIndex = -1;
                if (comboValues.length > 0 && bonusAnimTimer <= 0) {
                    flushBonus();
                    bonusOffsetY = 0;
                } else {
                    comboValues = new int[0];
                    comboTypes = new byte[0];
                }
                penaltyTimer = 30;
                crashed = true;
                checkpointHit = true;
            }
        }
        // The list waits out bonusAnimTimer, then scrolls up half a line per frame and is banked
        // once every row has left the area.
        if (comboValues.length > 0) {
            if (bonusAnimTimer > 0) {
                bonusAnimTimer--;
                return;
            }
            bonusOffsetY -= BitmapFont.lineHeights[2] >> 1;
            if (bonusOffsetY <= -(BitmapFont.lineHeights[2] + 1) * comboValues.length) {
                flushBonus();
                return;
            }
        } else {
            // After the list empties while scrolled, the badge stays for about ten more frames
            // before the offset and count reset.
            if (bonusOffsetY >= 0 || bonusAnimTimer-- > -10) {
                return;
            }
            bonusOffsetY = 0;
            bonusCount = 0;
        }
    }

    /**
     * Banks the open entries into bonus at their multiplied value, clears the list and highlight,
     * and plays sound 11. bonusOffsetY is left as it was for the caller to reset.
     */
    private void flushBonus() {
        bonus += sumBonus();
        comboValues = new int[0];
        comboTypes = new byte[0];
        comboType = -1;
        comboIndex = -1;
        comboValue = 0;
        GameCanvas.runCommand(3, 11);
    }

    /**
     * Whole value of each entry times the number of entries, so a longer list multiplies
     * everything. Example: entries 5120 and 2048 give (5 + 2) * 2 = 14.
     */
    private int sumBonus() {
        int total = 0;
        int count = comboValues.length;
        for (int i = 0; i < count; i++) {
            total += (comboValues[i] >> 10) * count;
        }
        return total;
    }

    /**
     * A list that is already scrolling out is banked first, so the new entry starts a fresh list.
     * The entry gets the highlight for 10 frames and restarts the 20-frame hold.
     */
    private void addBonus(byte type, int value) {
        if (bonusOffsetY < 0) {
            flushBonus();
        }

        int[] newValues = new int[comboValues.length + 1];
        System.arraycopy(comboValues, 0, newValues, 0, comboValues.length);
        newValues[comboValues.length] = value;
        comboValues = newValues;

        byte[] newTypes = new byte[comboTypes.length + 1];
        System.arraycopy(comboTypes, 0, newTypes, 0, comboTypes.length);
        newTypes[comboTypes.length] = type;
        comboTypes = newTypes;

        bonusAnimTimer = 20;
        bonusOffsetY = 0;
        bonusCount = comboTypes.length;

        comboType = type;
        comboIndex = comboTypes.length - 1;
        comboValue = value;
        comboTimer = 10;

        scoreByType[type] += value;
        countByType[type]++;
    }

    private static boolean isAirborne(Turret car) {
        return car.airborne;
    }

    private static boolean isDrifting(Turret car) {
        return car.drifting;
    }

    private static boolean isInSlipstream(Turret car) {
        return (car.events & 0x200) != 0;
    }

    /**
     * dx * (dx >> 10) keeps the squares in 10-bit units, and fixedSqrt returns the distance in the
     * same units. Example: dx 3072 and dy 4096 give 9216 + 16384 = 25600, whose root is 5120, that
     * is 5.0.
     */
    private static int distanceBetween(Turret a, Turret b) {
        int dx = a.worldX - b.worldX;
        int dy = a.worldY - b.worldY;
        return fixedSqrt(dx * (dx >> 10) + dy * (dy >> 10));
    }

    /**
     * Fixed amounts per one-off type in 10-bit units: gate 15.0, overtake 40.0, checkpoint 85.0,
     * place 425.0, finish drift 100.0. Nothing is added during a penalty, and other types are
     * ignored.
     */
    private void triggerBonus(byte type) {
        if (penaltyTimer > 0) {
            return;
        }

        if (type == 2) {
            addBonus(type, 10 * 1536);
        } else if (type == 5) {
            addBonus(type, 40 * 1024);
        } else if (type == 1) {
            addBonus(type, 85 * 1024);
        } else if (type == 6) {
            addBonus(type, 85 * 5120);
        } else if (type == 7) {
            addBonus(type, 100 * 1024);
        }
    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths, so 83456 gives "1:23.45". Without
     * showMinutes the minutes are dropped rather than folded into the seconds, so the same value
     * gives "23.45". Hours appear only when requested and non-zero.
     */
    public static String formatTime(int millis, boolean showMinutes, boolean showHours) {
        int centis = millis / 10;
        int seconds = centis / 100;
        int hundredths = centis - seconds * 100;
        int minutes = seconds / 60;
        int secs = seconds - minutes * 60;
        StringBuffer sb = new StringBuffer();
        int hours;
        if (showHours && (hours = minutes / 60) > 0) {
            minutes -= hours * 60;
            sb.append(hours);
            sb.append(':');
        }
        if (showMinutes) {
            sb.append(minutes);
            sb.append(':');
        }
        if (secs < 10) {
            sb.append(0);
        }
        sb.append(secs);
        sb.append('.');
        if (hundredths < 10) {
            sb.append(0);
        }
        sb.append(hundredths);
        return sb.toString();
    }

    /**
     * Ticks to milliseconds at 15 per second, so 30 ticks format as "02.00" without minutes.
     */
    private static String formatLapTime(int ticks, boolean showMinutes) {
        return formatTime(ticks * 1000 / 15, showMinutes, false);
    }

    /**
     * Clips to the view above the HUD strip before CarRegistry paints.
     */
    public static void drawScene(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, viewHeight);
        CarRegistry.paint(g);
    }

    private void drawEffects(Graphics g) {
        // Drawn newest first, so earlier effects end up on top.
        for (int i = effectCount - 1; i >= 0; i--) {
            effects[i].paint(g);
        }
    }

    /**
     * Draws the road and everything beside it. Each segment point is rotated into view space and
     * projected with a focal factor of 179 around screenHalfWidth and horizonY. Each strip between
     * a point and the farther one before it is then filled with background, a shaded texture and
     * decorations, and the objects gathered in that segment's slot are drawn after it. A crash
     * starts three frames of sideways shake.
     */
    public final void drawTrack(Graphics g) {
        if ((player.hitFlags & 2) != 0) {
            shakeTimer = 3;
        }
        if (shakeTimer-- > 0) {
            if (shakeX < 0) {
                shakeX = 2;
            } else {
                shakeX = -2;
            }
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        int prevLeft = 0;
        int prevRight = 0;
        int prevY = 0;
        int prevDepth = 0;
        int prevKind0 = 0;
        int prevKind1 = 0;
        // Eleven segments are projected, from the one behind the player to ten ahead; indices past
        // the last point wrap, since the final point closes the loop.
        int startSeg = firstSegment + 10;
        int cosV = cosDegrees(cameraAngle);
        int sinV = sinDegrees(cameraAngle);

        // Segments are projected far to near so nearer ones overdraw
        for (int seg = startSeg; seg >= firstSegment; seg--) {
            int index = seg;
            // Indices past the last point wrap to the start, skipping the closing point that
            // repeats it.
            if (seg >= trackPoints.length - 1) {
                index -= trackPoints.length - 1;
            }
            // View-space offsets in 10-bit units; the sine and cosine are 10-bit fractions, so
            // each product is shifted back by 10.
            int relX = trackPoints[index][0] - cameraX;
            int relZ = cameraZ - trackPoints[index][1];
            int relY = targetHeight - (segmentHeights[index] << 10);
            int viewX = relX * cosV - relZ * sinV >> 10;
            int depth = relX * sinV + relZ * cosV >> 10;
            // Depth is at least 1.0, which keeps points beside or behind the camera from dividing
            // by a tiny value.
            if (depth < 1024) {
                depth = 1024;
            }
            int leftEdge = viewX - (segmentWidths[index] << 10 >> 1);
            int rightEdge = viewX + (segmentWidths[index] << 10 >> 1);
            int left = leftEdge * 179 / depth + screenHalfWidth + shakeX;
            int right = rightEdge * 179 / depth + screenHalfWidth + shakeX;
            // Example: an eye 15 units above the road (relY 15360) at depth 30 units (30720)
            // projects 89 rows below horizonY, which is groundY.
            int y = relY * 179 / depth + horizonY + shakeY;
            int kind0 = getSideMark(index, 0);
            int kind1 = getSideMark(index, 1);
            boolean waterSegment = kind0 == 8;
            // The farthest point only seeds the prev values; each later point draws the strip back
            // to it.
            if (seg != startSeg) {
                if (left < GameCanvas.screenWidth && right >= 0) {
                    // A kind-8 strip is drawn by drawRoadMark, which also draws the band when the
                    // previous segment is not kind 8.
                    if (waterSegment) {
                        int prevIndex = index - 1;
                        if (prevIndex < 0) {
                            prevIndex = trackPoints.length - 2;
                        }
                        drawRoadMark(g, getSideMark(prevIndex, 0) != 8 ? (byte) 1 : (byte) 0, index, left, right, y,
                                prevLeft, prevRight, prevY, depth >> 10, prevDepth >> 10);
                    } else if (left < GameCanvas.screenWidth && right >= 0) {
                        int color;
                        // Rows behind building marks (11 to 17) and barrier marks (19 to 37) get
                        // their own backdrop colours and a widened base instead of the sky colour.
                        if (kind0 >= 11 && kind0 <= 17) {
                            color = 4355721;
                        } else if (kind0 >= 19 && kind0 <= 37) {
                            color = 6472696;
                        } else {
                            color = skyColors[environment];
                        }
                        g.setColor(color);
                        g.fillRect(0, prevY, GameCanvas.screenWidth, y - prevY);
                        if (kind0 >= 11 && kind0 <= 17) {
                            int pad = 3665920 / depth;
                            int prevPad = 3665920 / prevDepth;
                            g.setColor(4999753);
                            GameCanvas.fillTrapezoidH(g, prevLeft - prevPad, prevRight + prevPad, prevY, left - pad,
                                    right + pad, y);
                        } else if (kind0 >= 19 && kind0 <= 37) {
                            int pad = 3665920 / depth;
                            g.setColor(4999753);
                            g.fillRect(left - pad, prevY, right - left + pad + pad, y - prevY);
                        }
                    }
                }
                // Texturing runs only while the strip's far edge is above groundY, and it stops at
                // groundY.
                if (prevY < groundY) {
                    int h = y - prevY;
                    int mapIndex = segmentMaterials[index] & 0xf;
                    if (roadBitmaps[mapIndex] == null) {
                        mapIndex = 0;
                    }
                    int texWidth = roadWidths[mapIndex];
                    int texHeight = roadHeights[mapIndex];
                    int widthBits = roadWidthBits[mapIndex];
                    byte[] roadData = roadBitmaps[mapIndex];
                    int[] roadPal = roadPalettes[mapIndex];
                    int[] activePal;
                    if (waterSegment) {
                        // Shade is 640 minus the depth in whole units, so a strip 100 units away
                        // keeps 540/640 of each channel. Kind 8 first halves the colours, and
                        // masking with 0xfefefe stops a channel's low bit shifting into the one
                        // below.
                        int light = Math.min(640 - (depth >> 10), 640);
                        for (int pi = 0; pi < roadPal.length; pi++) {
                            scratchPalette[pi] = (roadPal[pi] & 0xfefefe) >> 1;
                            scratchPalette[pi] = scaleColor(scratchPalette[pi], light, 640);
                            scratchPalette[pi] |= 0xff000000;
                        }
                        activePal = scratchPalette;
                    } else {
                        int light = Math.min(640 - (depth >> 10), 640);
                        for (int pi = 0; pi < roadPal.length; pi++) {
                            scratchPalette[pi] = scaleColor(roadPal[pi], light, 640) | 0xff000000;
                        }
                        activePal = scratchPalette;
                    }
                    // The row span covers both edges of the trapezoid, clipped to the screen; an
                    // empty strip is skipped.
                    int xStart = Math.max(0, Math.min(left, prevLeft));
                    int xWidth = Math.min(GameCanvas.screenWidth, Math.max(right, prevRight)) - xStart;
                    if (h > 0 && xWidth > 0) {
                        // 16.16 fixed-point walk down the trapezoid, two rows at a time
                        int stepL = (left - prevLeft << 16) * 2 / h;
                        int stepR = (right - prevRight << 16) * 2 / h;
                        int currLx = prevLeft << 16;
                        int currRx = prevRight << 16;
                        // Each strip maps the whole texture height, stepping two rows per pass.
                        int vStep = (texHeight << 16) / h * 2;
                        int vPos = 0;
                        int stripY;
                        for (int k = 0; k < h && (stripY = k + prevY) < groundY; k += 2) {
                            int curL = currLx >> 16;
                            int curR = currRx >> 16;
                            if (curL < GameCanvas.screenWidth && curR >= 0) {
                                // Texture row times the power-of-two stride, in 16.16. Columns
                                // step by texWidth over the span, so a 64-wide texture across 128
                                // pixels advances half a texel per pixel.
                                int rowOffset = vPos >> 16 << widthBits << 16;
                                int scanL = curL > 0 ? curL : 0;
                                int scanR = curR < GameCanvas.screenWidth ? curR : GameCanvas.screenWidth;
                                int pixelWidth = (texWidth << 16) / (curR - curL);
                                // A span starting off the left edge skips the hidden texels.
                                if (scanL > curL) {
                                    rowOffset += (scanL - curL) * pixelWidth;
                                }
                                byte colorIndex = roadData[rowOffset >> 16];
                                int runLen = 1;
                                for (int scanX = scanL + 1; scanX < scanR; scanX++) {
                                    rowOffset += pixelWidth;
                                    byte newColor = roadData[rowOffset >> 16];
                                    // Pixels with the same palette index are merged into one
                                    // fillRect per run, two rows tall.
                                    if (newColor == colorIndex) {
                                        runLen++;
                                    } else {
                                        g.setColor(activePal[colorIndex & 0xff]);
                                        g.fillRect(scanX - runLen, stripY, runLen, 2);
                                        colorIndex = newColor;
                                        runLen = 1;
                                    }
                                }
                                g.setColor(activePal[colorIndex & 0xff]);
                                g.fillRect(scanR - runLen, stripY, runLen, 2);
                            }
                            currLx += stepL;
                            currRx += stepR;
                            vPos += vStep;
                        }
                    }
                }
                // Segment 0 gets the start gantry instead of any walls or side marks.
                if (index == 0) {
                    drawStartGantry(g, left, right, y, depth >> 10);
                } else {
                    if (sideSignals[index][0] != -1) {
                        // Walls use full-precision depth, while the other drawers take whole units
                        // (depth >> 10).
                        drawSideWall(g, index, sideSignals[index][0], 0, left, y, prevLeft, prevY, depth, prevDepth);
                    }
                    if (sideSignals[index][1] != -1) {
                        drawSideWall(g, index, sideSignals[index][1], 1, right, y, prevRight, prevY, depth, prevDepth);
                    }
                    // railSides ends up 0 for a left rail, 1 for a right rail and 2 for both. A
                    // rail links back only when the previous segment had one on that side.
                    int railSides = -1;
                    if (kind0 == 6) {
                        railSides = 0;
                    } else if (kind0 == 7) {
                        drawLampPost(g, prevKind0 == 7 ? 0 : 1, 0, left, y, prevLeft, prevY, depth >> 10,
                                prevDepth >> 10, index);
                    } else if (kind0 == 10) {
                        drawRoadSign(g, left, right, y, depth >> 10);
                    } else if (kind0 == 40) {
                        drawOverheadSign(g, left, right, y, depth >> 10, index);
                    } else if (kind0 >= 11 && kind0 <= 17) {
                        drawBuilding(g, kind0 - 11, left, right, y, prevLeft, prevRight, prevY, depth >> 10,
                                prevDepth >> 10);
                    } else if (kind0 >= 19 && kind0 <= 37) {
                        drawBarrier(g, kind0 - 19, left, right, y, prevLeft, prevRight, prevY, depth >> 10,
                                prevDepth >> 10);
                    } else if (kind0 == 18) {
                        drawOverpass(g, left, right, y, prevLeft, prevRight, prevY, depth >> 10, prevDepth >> 10);
                    }
                    if (kind1 == 6) {
                        if (railSides == 0) {
                            railSides = 2;
                        } else {
                            railSides = 1;
                        }
                    } else if (kind1 == 7) {
                        drawLampPost(g, prevKind1 == 7 ? 0 : 1, 1, right, y, prevRight, prevY, depth >> 10,
                                prevDepth >> 10, seg);
                    }
                    if (railSides != -1) {
                        drawGuardRail(g, prevKind0 == 6 ? 0 : 1, prevKind1 == 6 ? 0 : 1, railSides, left, right, y,
                                prevLeft, prevRight, prevY, depth >> 10, prevDepth >> 10);
                    }
                    if (y < groundY) {
                        for (int i = 0; i < sideObjects[index][0].length; i++) {
                            drawSideObject(g, 0, sideObjects[index][0][i], left, y, depth);
                        }
                        for (int i = 0; i < sideObjects[index][1].length; i++) {
                            drawSideObject(g, 1, sideObjects[index][1][i], right, y, depth);
                        }
                    }
                }
                // Objects were slotted by segment counting from firstSegment, so slot 0 is the
                // nearest strip; the player uses its own scale and the others scale relative to
                // it.
                int slot = seg - firstSegment;
                if (slot < segmentItemCounts.length) {
                    for (int n = 0; n < segmentItemCounts[slot]; n++) {
                        RaceCar2 item = segmentItems[slot][n];
                        if (item == player) {
                            item.drawSprite(g, shakeX, shakeY);
                        } else {
                            int scale = (player.scale << 10) / item.scale;
                            item.drawScaled(g, shakeX, shakeY, scale);
                        }
                    }
                }
            }
            prevLeft = left;
            prevRight = right;
            prevY = y;
            prevDepth = depth;
            prevKind0 = kind0;
            prevKind1 = kind1;
        }
        drawEffects(g);
    }

    /**
     * Paints the ground strip, the stacked label and value rows for this mode, the lap counter,
     * gear and speed, the rev bar and the kudos panel, then one overlay for the countdown, the
     * rolling-start text or the result. drawTrack must have run first, since this paints over the
     * bottom 26 rows.
     */
    public final void drawHud(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(groundColors[environment]);
        g.fillRect(0, groundY, GameCanvas.screenWidth, 26);
        int labelGap = MenuScreen.percentHeight(1);
        int lineGap = labelGap;
        // Layouts with two rows or fewer get a wider gap between rows.
        if (hudLayout[mode].length <= 2) {
            lineGap = MenuScreen.percentHeight(2);
        }
        int y = 2;
        for (int i = 0; i < hudLayout[mode].length; i++) {
            labelImages[i].draw(g, 2, y);
            int valueY = y + (labelImages[i].height + labelGap);
            switch (hudLayout[mode][i]) {
            case 0:
                if (GameCanvas.validated) {
                    BitmapFont.drawText(3, g, MenuScreen.formatPosition(player.rank), 2, valueY, 20);
                    break;
                }
                BitmapFont.drawText(3, g, "" + player.rank, 2, valueY, 20);
                break;
            case 1:
                BitmapFont.drawText(3, g, levelText, 2, valueY, 20);
                break;
            case 2:
                BitmapFont.drawText(3, g, "" + bonus, 2, valueY, 20);
                break;
            case 3:
                BitmapFont.drawText(3, g, "" + laps, 2, valueY, 20);
                break;
            case 4:
                BitmapFont.drawText(3, g, "" + formatLapTime(tick, true), 2, valueY, 20);
                break;
            case 5:
                BitmapFont.drawText(3, g, timeText, 2, valueY, 20);
                break;
            case 8:
                if (GameCanvas.validated) {
                    BitmapFont.drawText(3, g, overtakes + " " + GameState.strings[194], 2, valueY, 20);
                    break;
                }
                BitmapFont.drawText(3, g, "" + overtakes, 2, valueY, 20);
                break;
            case 9:
                if (GameCanvas.validated) {
                    BitmapFont.drawText(3, g, opponentCount + " " + GameState.strings[194], 2, valueY, 20);
                    break;
                }
                BitmapFont.drawText(3, g, "" + opponentCount, 2, valueY, 20);
                break;
            case 10:
            case 11:
                {
                    int countdown = Math.max(0, timeRemaining - tick);
                    BitmapFont.drawText(3, g, "" + formatLapTime(countdown, true), 2, valueY, 20);
                    break;
                }
            case 12:
                BitmapFont.drawText(3, g, "" + formatLapTime(slideTime, true), 2, valueY, 20);
                break;
            case 13:
                BitmapFont.drawText(3, g, bestTimeText, 2, valueY, 20);
                break;
            default:
                break;
            }
            y = valueY + (BitmapFont.lineBottoms[3] + lineGap);
        }
        hudBottom = y;
        int bottomY = arrowImage.height + 1;
        // player.laps reaches lapLimit + 1 at the finish, so the shown lap is capped at lapLimit.
        if (lapLimit > 0) {
            int lap = player.laps;
            if (lap > lapLimit) {
                lap = lapLimit;
            }
            lapImage.drawFrame(g, 2, GameCanvas.screenHeight - bottomY - BitmapFont.lineBottoms[3] - 1, 36);
            String text = lap + "/";
            BitmapFont.drawText(3, g, text, 2, GameCanvas.screenHeight - bottomY, 36);
            int xPos = BitmapFont.stringWidth(3, text) + 2;
            BitmapFont.drawText(2, g, "" + lapLimit, xPos, GameCanvas.screenHeight - bottomY, 36);
        }
        int gearX = GameCanvas.screenWidth - 2 - gearIndicator.getWidth();
        int gearY = GameCanvas.screenHeight - bottomY - gearIndicator.getHeight();
        gearIndicator.draw(g, gearX, gearY);
        // Frame tag 0 holds the x,y offsets of the gear number, then those of the speed, inside
        // the patch image.
        byte[] tags = gearIndicator.getFrameTag(0);
        BitmapFont.drawText(2, g, (gearIndex + 1) + "", gearX + tags[0], gearY + tags[1], 3);
        BitmapFont.drawText(2, g, speed + "", gearX + tags[2], gearY + tags[3], 40);
        if (GameState.mirrorHud) {
            arrowImage.drawFrame(g, GameCanvas.screenWidth - 1, GameCanvas.screenHeight, 40);
        } else {
            arrowImage.drawFrame(g, 1, GameCanvas.screenHeight, 36);
        }
        int revX = gearX - MenuScreen.percentWidth(1) - revMeter.getWidth();
        int revY = GameCanvas.screenHeight - bottomY - revMeter.getHeight();
        revMeter.draw(g, revX, revY);
        byte[] revTags = revMeter.getFrameTag(0);
        g.setColor(16711680);
        if (revTags != null) {
            // The bar is as wide as displayedRevs over maxRevs of the tag width, capped at full.
            // Example: tag width 40 at three quarters of maxRevs gives 30.
            int barW = Math.min(revTags[2], revTags[2] * displayedRevs / maxRevs);
            g.fillRect(revX + revTags[0], revY + revTags[1], barW, revTags[3]);
        }
        if (mode != 8) {
            drawStatusPanel(g, gearY);
        }
        if (countingDown) {
            drawCountdown(g);
            return;
        }
        if (phase == 2) {
            drawCountdownStrip(g);
            String[] lines = GameState.wrapText(GameState.strings[253], GameCanvas.screenWidth, 3);
            int yPos = GameCanvas.centerY - (lines.length * BitmapFont.lineBottoms[3] >> 1);
            for (int i = 0; i < lines.length; i++) {
                if (!GameCanvas.validated) {
                    BitmapFont.drawSystemText(3, g, lines[i], GameCanvas.centerX, yPos, 17);
                } else {
                    BitmapFont.drawText(3, g, lines[i], GameCanvas.centerX, yPos, 17);
                }
                yPos += BitmapFont.lineBottoms[3];
            }
            return;
        }
        if (phase == 3) {
            drawResultBanner(g);
        }
    }

    /**
     * Fills the sky down to groundY and tiles the near background from the top. It then refills
     * below a horizon line that moves with the camera height, and lays the far backgrounds on that
     * line, chosen by environment. Example: targetHeight 15360 gives (15 - 143) >> 2 = -32, so the
     * line sits 32 rows above horizonOffset.
     */
    public final void drawSky(Graphics g) {
        g.setColor(skyColors[environment]);
        g.fillRect(0, 0, GameCanvas.screenWidth, groundY);
        drawRepeating(g, backgroundNear, 0, GameCanvas.screenWidth);
        int horizon = horizonOffset + ((targetHeight >> 10) - 15 - 128 >> 2);
        g.setColor(skyColors[environment]);
        g.fillRect(0, horizon, GameCanvas.screenWidth, groundY - horizon);
        if (environment == 1) {
            // Environment 1 shows two far images over camera angles 45 to 315 and 270 round to 90.
            // Environment 2 pairs the first with a tiled second layer, and the others tile the
            // first only.
            drawAngleImage(g, backgroundFar, 45, 315, horizon);
            drawAngleImage(g, backgroundFar2, 270, 90, horizon);
            return;
        }
        if (environment == 2) {
            drawAngleImage(g, backgroundFar, 45, 315, horizon);
            if (backgroundFar2 != null) {
                drawRepeating(g, backgroundFar2, horizon - backgroundFar2.height, GameCanvas.screenWidth * 2);
                return;
            }
        } else if (backgroundFar != null) {
            drawRepeating(g, backgroundFar, horizon - backgroundFar.height, GameCanvas.screenWidth * 2);
        }
    }

    /**
     * Tiles an image across the screen at height y, scrolled by the camera angle. Enough tiles are
     * counted to cover totalWidth, and one full turn scrolls that many tile widths. Example: a
     * 128-wide tile with totalWidth 480 counts 4 tiles, 512 pixels per 360 degrees, so at 90
     * degrees the first tile starts at x = -127.
     */
    private void drawRepeating(Graphics g, ImageSheet img, int y, int totalWidth) {
        int tileCount = totalWidth / img.width;
        if (totalWidth % img.width != 0) {
            tileCount++;
        }
        // Scroll with the camera angle: the full strip spans 360 degrees
        int scale = (tileCount * img.width << 10) / 360;
        for (int x = -(scale * cameraAngle >> 10) % img.width; x < GameCanvas.screenWidth; x += img.width) {
            img.draw(g, x, y);
        }
    }

    /**
     * Slides an image across the screen as the camera angle sweeps from startAngle to endAngle: it
     * enters at the right edge and leaves past the left. A range with endAngle below startAngle
     * wraps through 0. Example: a 240 screen, a 60-wide image and the range 45 to 315 at angle 180
     * give offset 149, so x is 91.
     */
    private void drawAngleImage(Graphics g, ImageSheet img, int startAngle, int endAngle, int y) {
        if (img == null) {
            return;
        }
        int angle = cameraAngle;
        if (endAngle < startAngle) {
            if (angle < endAngle) {
                angle += 360;
            }
            endAngle += 360;
        }
        if (angle >= startAngle && angle < endAngle) {
            int travel = GameCanvas.screenWidth + img.width;
            int offset = (angle - startAngle) * ((travel << 10) / (endAngle - startAngle)) >> 10;
            img.draw(g, travel - offset - img.width, y - img.height);
        }
    }

    /**
     * Inclusive range test on segment indices. A start above the end means the range wraps through
     * the end of the track. Example: with start 95 and end 5, value 2 is inside and 50 is not.
     */
    private static boolean isIndexBetween(int value, int start, int end) {
        if (start > end) {
            if (value < start && value > end) {
                return false;
            }
            return true;
        }
        if (value >= start && value <= end) {
            return true;
        }
        return false;
    }

    /**
     * Draws the centred strip: the left frame at the left edge, the right frame anchored at the
     * right edge, and any gap between them filled with the bar colour. Without the image, the bar
     * alone is drawn at countdownHeight.
     */
    private void drawCountdownStrip(Graphics g) {
        if (countdownStrip == null) {
            int stripY = GameCanvas.centerY - (countdownHeight >> 1);
            g.setColor(16090654);
            g.fillRect(0, stripY, GameCanvas.screenWidth, countdownHeight);
            return;
        }
        int stripY = GameCanvas.centerY - (countdownStrip.getHeight() >> 1);
        countdownStrip.drawFrameAt(g, 0, 0, stripY, 20);
        int gap = GameCanvas.screenWidth - (countdownStrip.getWidth() << 1);
        if (gap > 0) {
            g.setColor(16090654);
            g.fillRect(countdownStrip.getWidth(), stripY, gap, countdownStrip.getHeight());
        }
        countdownStrip.drawFrameAt(g, 1, GameCanvas.screenWidth, stripY, 24);
    }

    /**
     * Shows the result while phaseTimer is 15 or more, so only during the first 61 of its 75
     * frames. As it falls from 24 to 15, the strip is clipped to stripIdx tenths of its height
     * about the screen centre; at 20 it is half height.
     */
    private void drawResultBanner(Graphics g) {
        if (phaseTimer >= 15) {
            int stripIdx = phaseTimer - 15;
            if (stripIdx < 10) {
                int clipH = countdownHeight * stripIdx / 10;
                g.setClip(0, (GameCanvas.screenHeight - clipH) / 2, GameCanvas.screenWidth, clipH);
            }
            drawCountdownStrip(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            String text;
            if (lost) {
                text = GameState.strings[255];
            } else {
                text = GameState.strings[256];
            }
            if (!GameCanvas.validated) {
                BitmapFont.drawSystemText(3, g, text, GameCanvas.centerX, GameCanvas.centerY, 3);
                return;
            }
            BitmapFont.drawText(3, g, text, GameCanvas.centerX, GameCanvas.centerY, 3);
        }
    }

    /**
     * Shows phaseTimer / 15 once it is 3 or less, with 0 showing the start text. Within each
     * 15-frame step, the first 10 values clip the strip to sub tenths of its height, so at
     * phaseTimer 50 the strip is half high with "3".
     */
    private void drawCountdown(Graphics g) {
        int number = phaseTimer / 15;
        if (number <= 3) {
            int sub = phaseTimer % 15;
            if (sub < 10) {
                int h = countdownHeight * sub / 10;
                g.setClip(0, (GameCanvas.screenHeight - h) / 2, GameCanvas.screenWidth, h);
            }
            drawCountdownStrip(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            String text;
            if (number == 0) {
                text = GameState.strings[254];
                if (!GameCanvas.validated) {
                    BitmapFont.drawSystemText(3, g, text, GameCanvas.centerX, GameCanvas.centerY, 3);
                    return;
                }
            } else {
                text = "" + number;
            }
            BitmapFont.drawText(3, g, text, GameCanvas.centerX, GameCanvas.centerY, 3);
        }
    }

    /**
     * Draws the kudos total at top right, and below the label rows either the penalty image with
     * its remaining time or the caption and value of the highlighted combo. The open entries are
     * listed under a count badge, clipped, scrolled by bonusOffsetY, and stopped above bottom.
     */
    private void drawStatusPanel(Graphics g, int bottom) {
        int frame = 0;
        if (bonusOffsetY != 0) {
            frame = 1;
        }
        // Frame 1 of the kudos icon shows while the list is scrolling out.
        kudosImages[frame].drawFrame(g, GameCanvas.screenWidth - 2, 2, 24);
        BitmapFont.drawText(3, g, "" + bonus, GameCanvas.screenWidth - 2, 4 + kudosImages[0].height, 24);
        int posY = Math.max(hudBottom, GameCanvas.centerY - BitmapFont.lineBottoms[3] - GameCanvas.fontHeight);
        if (penaltyTimer > 0) {
            wastedImage.drawFrame(g, GameCanvas.centerX, posY, 17);
            int timerY = posY + GameCanvas.fontHeight;
            g.setColor(16711680);
            BitmapFont.drawText(3, g, formatLapTime(penaltyTimer, false), GameCanvas.centerX, timerY, 17);
            return;
        }
        if (comboValue > 0 && comboTextIds[comboType] != -1) {
            String comboStr = (comboValue >> 10) + "";
            int comboX = GameCanvas.centerX;
            // Drawn twice, once offset by one pixel in black, to give the caption a shadow. Anchor
            // 17 is Graphics.TOP | Graphics.HCENTER.
            g.setFont(GameCanvas.boldFont);
            g.setColor(0);
            g.drawString(GameState.strings[comboTextIds[comboType]], comboX + 1, posY + 1, 17);
            g.setColor(16090654);
            g.drawString(GameState.strings[comboTextIds[comboType]], comboX, posY, 17);
            int valueY = posY + GameCanvas.fontHeight;
            BitmapFont.drawText(3, g, comboStr, GameCanvas.centerX, valueY, 17);
        }
        int comboY = 1 + BitmapFont.lineBottoms[3] * 2;
        if (comboValues.length > 0 || bonusOffsetY < 0) {
            comboImage.drawFrame(g, GameCanvas.screenWidth - 1, comboY, 24);
            BitmapFont.drawText(2, g, "" + bonusCount, GameCanvas.screenWidth - 1, comboY, 24);
        }
        if (comboValues.length > 0) {
            int listTop = comboY + (comboImage.height + 1);
            g.setClip(0, listTop, GameCanvas.screenWidth, GameCanvas.screenHeight - listTop);
            int rowY = listTop + bonusOffsetY;
            for (int row = 0; row < comboValues.length; row++) {
                String bonusStr = "" + (comboValues[row] >> 10);
                if (row == comboIndex) {
                    g.setColor(16090654);
                    int textW = BitmapFont.stringWidth(2, bonusStr);
                    g.fillRect(GameCanvas.screenWidth - textW - 4, rowY - 1, textW + 4, BitmapFont.lineHeights[2] + 2);
                }
                BitmapFont.drawText(2, g, bonusStr, GameCanvas.screenWidth - 1, rowY, 24);
                rowY += BitmapFont.lineHeights[2] + 1;
                if (rowY + BitmapFont.lineHeights[2] + 1 >= bottom) {
                    return;
                }
            }
        }
    }

    /**
     * Adds an object to a segment slot, kept in descending scale, with equal scales going after
     * existing ones. drawTrack draws each slot in this order. A slot holds seven objects.
     */
    public final void addSegmentItem(RaceCar2 obj, int segIndex) {
        byte slotCount = segmentItemCounts[segIndex];
        // Keep each slot ordered by scale, largest first
        for (int i = 0; i < slotCount; i++) {
            if (obj.scale > segmentItems[segIndex][i].scale) {
                System.arraycopy(segmentItems[segIndex], i, segmentItems[segIndex], i + 1, slotCount - i);
                segmentItems[segIndex][i] = obj;
                segmentItemCounts[segIndex]++;
                return;
            }
        }
        segmentItems[segIndex][segmentItemCounts[segIndex]++] = obj;
    }

    // Reads an 8-bit BMP and reduces its palette to the colors actually used
    private static void decodeBitmap(byte[] data) {
        // Width and height come from the low 16 bits of the little-endian header fields at bytes
        // 18 and 22, and the pixel offset from bytes 10 to 13.
        int width = (data[19] & 0xff) << 8 | data[18] & 0xff;
        int height = (data[23] & 0xff) << 8 | data[22] & 0xff;
        bitmapWidth = width;
        bitmapHeight = height;
        bitmapPixels = new byte[width * height];
        bitmapPalette = new int[256];
        int end = ((data[13] & 0xff) << 32 | (data[12] & 0xff) << 16 | (data[11] & 0xff) << 8 | data[10] & 0xff)
                + bitmapPixels.length;
        // BMP rows are padded to four bytes; for example, width 30 gives a stride of 32.
        int stride = width;
        if (width % 4 != 0) {
            stride += 4 - width % 4;
        }
        // The 256 palette entries start at byte 54, four bytes each in blue, green, red order.
        int entry = 54;
        for (int i = 0; i < 256; i++) {
            bitmapPalette[i] = 0xff000000 | (data[entry + 2] & 0xff) << 16 | (data[entry + 1] & 0xff) << 8 | data[entry] & 0xff;
            entry += 4;
        }
        int[] used = new int[256];
        byte usedCount = 0;
        // Reading starts at the last stored row and moves back by stride, because BMP stores the
        // bottom row first.
        int rowStart = end - stride;
        int column = 0;
        // Each pixel is re-indexed into a palette of only the distinct colours met so far, found
        // by a linear search. Two palette slots holding the same colour therefore share one index.
        for (int i = 0; i < bitmapPixels.length; i++) {
            int color = bitmapPalette[data[rowStart + column] & 0xff];
            byte found = 0;
            byte k;
            for (k = 0; k < usedCount; k++) {
                if (color == used[k]) {
                    found = k;
                    break;
                }
            }
            if (k >= usedCount) {
                used[usedCount] = color;
                found = usedCount;
                usedCount++;
            }
            bitmapPixels[i] = found;
            if (++column >= width) {
                column = 0;
                rowStart -= stride;
            }
        }
        bitmapPalette = new int[usedCount];
        System.arraycopy(used, 0, bitmapPalette, 0, usedCount);
    }

    /**
     * Brightness at or below 0 gives black, and at or above fullBrightness returns the colour
     * unchanged. In between, the alpha byte is dropped, and callers OR 0xff000000 back in where
     * they need it.
     */
    private static int scaleColor(int color, int brightness, int fullBrightness) {
        if (brightness <= 0) {
            return 0;
        }
        if (brightness >= fullBrightness) {
            return color;
        }
        // Each channel is scaled on its own, e.g. 0x80 at brightness 320 of 640 becomes 0x40.
        return (color >> 16 & 255) * brightness / fullBrightness << 16 | (color >> 8 & 255) * brightness / fullBrightness << 8
                | (color & 255) * brightness / fullBrightness;
    }

    /**
     * Draws a kind-8 strip between two projected rows. It draws the edge strips in a
     * distance-faded roadColors slot 1, the surface as a trapezoid in slot 2, and white centre
     * dashes on even segments. When runStart is 1, it also draws a full-width band in slot 0.
     * Depths here are whole units, so mark heights are 5370 / depth.
     */
    private void drawRoadMark(Graphics g, byte runStart, int trackIdx, int leftX, int rightX, int splitY, int prevLeftX, int prevRightX, int prevSplitY, int depth, int prevDepth) {
        int markH = 5370 / depth;
        int prevMarkH = 5370 / prevDepth;
        int fade = (depth << 10) - player.scale >> 10;
        g.setColor(scaleColor(roadColors[environment][1], 640 - fade, 640));
        g.fillRect(Math.min(leftX, prevLeftX), splitY - markH, Math.abs(leftX - prevLeftX), markH);
        g.fillRect(Math.min(rightX, prevRightX), splitY - markH, Math.abs(rightX - prevRightX), markH);
        g.setColor(roadColors[environment][2]);
        GameCanvas.fillTrapezoidH(g, prevLeftX, prevRightX, prevSplitY - prevMarkH, leftX, rightX, splitY - markH);
        if ((trackIdx & 1) == 0) {
            int dashW = 716 / depth >> 1;
            int prevDashW = 716 / prevDepth >> 1;
            int center = (rightX + leftX) / 2;
            int prevCenter = (prevRightX + prevLeftX) / 2;
            g.setColor(16777215);
            GameCanvas.fillTrapezoidH(g, prevCenter - prevDashW, prevCenter + prevDashW, prevSplitY - prevMarkH,
                    center - dashW, center + dashW, splitY - markH);
        }
        if (depth > 1 && runStart == 1) {
            g.setColor(roadColors[environment][0]);
            g.fillRect(0, splitY - markH - (markH >> 1), GameCanvas.screenWidth, markH >> 1);
            g.fillRect(0, splitY - markH, leftX, markH);
            g.fillRect(rightX, splitY - markH, GameCanvas.screenWidth - rightX, markH);
        }
    }

    /**
     * Draws a pole with an arm reaching over the road, on the left (side 0) or right (side 1),
     * sized inversely to depth. When first is 0, wires run at half height, three quarters and the
     * top of the pole, and from the arm tip back to the previous post. A base band alternates
     * colour by index parity. Posts on strips below groundY are skipped.
     */
    private static void drawLampPost(Graphics g, int first, int side, int x, int y, int prevX, int prevY, int depth, int prevDepth, int index) {
        if (prevY > groundY) {
            return;
        }
        int armLen = 1074 / depth;
        int armDrop = 716 / depth;
        int prevArmLen = 1074 / prevDepth;
        int prevArmDrop = 716 / prevDepth;
        int poleH = 4296 / depth;
        int poleW = Math.max(1, armLen >> 2);
        int prevPoleH = 4296 / prevDepth;
        int prevPoleW = Math.max(1, prevArmLen >> 2);
        if (side == 0) {
            g.setColor(8883846);
            g.fillRect(x - poleW, y - poleH, poleW, poleH);
            GameCanvas.fillTrapezoidV(g, x - poleW, y - poleH, y - poleH + poleW, x + armLen, y - poleH - armDrop,
                    y - poleH - armDrop + poleW);
        } else if (side == 1) {
            g.setColor(8883846);
            g.fillRect(x, y - poleH, poleW, poleH);
            GameCanvas.fillTrapezoidV(g, x + poleW, y - poleH, y - poleH + poleW, x - armLen, y - poleH - armDrop,
                    y - poleH - armDrop + poleW);
        }
        // Wires are only strung back to a previous lamp post
        if (first != 1) {
            g.setColor(12303291);
            g.drawLine(x, y - poleH * 2 / 4, prevX, prevY - prevPoleH * 2 / 4);
            g.drawLine(x, y - poleH * 3 / 4, prevX, prevY - prevPoleH * 3 / 4);
            g.drawLine(x, y - poleH, prevX, prevY - prevPoleH);
            if (side == 0) {
                g.drawLine(x + armLen - (poleW >> 1), y - poleH - armDrop + (poleW >> 1), prevX + prevArmLen - (prevPoleW >> 1),
                        prevY - prevPoleH - prevArmDrop + (prevPoleW >> 1));
            } else if (side == 1) {
                g.drawLine(x - armLen + (poleW >> 1), y - poleH - armDrop + (poleW >> 1), prevX - prevArmLen + (prevPoleW >> 1),
                        prevY - prevPoleH - prevArmDrop + (prevPoleW >> 1));
            }
            g.setColor((index & 1) == 0 ? 12255232 : 16777215);
            GameCanvas.fillTrapezoidV(g, x, y - poleH / 4, y, prevX, prevY - prevPoleH / 4, prevY);
        }
    }

    /**
     * Draws a wall run beside the road. Its data bytes give the lateral offset, the colour variant
     * and how many frame-1 pieces are stacked on the frame-0 sprite. The sprite cap is drawn only
     * where the previous segment has no wall on that side, and the face is a trapezoid back to
     * that segment, with its far height scaled by the depth ratio. Some environment and variant
     * pairs add a slanted roof; others draw only the cap.
     */
    private void drawSideWall(Graphics g, int index, int kindIndex, int side, int x, int y, int prevX, int prevY, int depth, int prevDepth) {
        byte[] envData = sideData[kindIndex];
        int offX = (envData[0] * 179 << 10) / depth;
        byte variant = 0;
        if (envData.length > 1) {
            variant = envData[1];
        }
        byte stack = 0;
        if (envData.length > 2) {
            stack = envData[2];
        }
        // Sprites scale with player.scale over depth, times 2 in environment 4 and 1.5 elsewhere.
        int baseScale = (player.scale << 10) / depth;
        int scale;
        if (environment == 4) {
            scale = baseScale * 2;
        } else {
            scale = baseScale * 3 / 2;
        }
        AnimSprite spr = sprites[kindIndex];
        ImageSheet spr0 = spr.frames[0];
        int signH = spr0.height * (stack + 1) * scale >> 10;
        int frameCount = spr.frames.length;
        if (sideSignals[index - 1][side] == -1) {
            for (int i = 0; i < frameCount; i++) {
                spr.frames[i].selectFrame(scale);
            }
            int lift = signH - spr0.scaledHeight * (stack + 1);
            int drawY = y - spr0.scaledHeight - lift;
            if (side == 0) {
                spr0.drawAt(g, x - spr0.scaledWidth - offX, drawY);
            } else {
                spr0.drawAt(g, x + offX, drawY);
            }
            int pieceY = drawY - spr0.scaledHeight;
            for (int i = 0; i < stack; i++) {
                ImageSheet piece = spr.frames[1];
                if (side == 0) {
                    piece.drawAt(g, x - piece.scaledWidth - offX, pieceY);
                } else {
                    piece.drawAt(g, x + offX, pieceY);
                }
                pieceY -= piece.scaledHeight;
            }
        }
        // The far end's height and offset are the near ones scaled by depth / prevDepth, as a
        // farther projection of the same size.
        int prevSignH = signH * depth / prevDepth;
        int prevOffX = offX * depth / prevDepth;
        int farX;
        if (side == 0) {
            farX = prevX - prevOffX;
        } else {
            farX = prevX + prevOffX;
        }
        int farBottom = prevY;
        int farTop = prevY - prevSignH;
        int fade = depth - player.scale >> 10;
        g.setColor(scaleColor(kerbColors[environment][variant][0], 640 - fade, 640));
        int nearX;
        if (side == 0) {
            nearX = x - offX;
        } else {
            nearX = x + offX;
        }
        if (environment != 1) {
            if (environment == 2) {
                if (variant == 1) {
                    int slope = signH / 6;
                    int prevSlope = prevSignH / 6;
                    int roofW = 549888 / depth;
                    int prevRoofW = 549888 / prevDepth;
                    GameCanvas.fillTrapezoidV(g, nearX, y - signH + slope, y, farX, farTop + prevSlope, farBottom);
                    g.setColor(3952747);
                    if (side == 1) {
                        GameCanvas.fillQuad(g, nearX, y - signH + slope, nearX + roofW, y - signH, farX,
                                prevY - prevSignH + prevSlope, farX + prevRoofW, prevY - prevSignH);
                        return;
                    }
                    GameCanvas.fillQuad(g, nearX, y - signH + slope, nearX - roofW, y - signH, farX,
                            prevY - prevSignH + prevSlope, farX - prevRoofW, prevY - prevSignH);
                    return;
                }
                if (variant != 0) {
                    return;
                }
            } else if (environment == 0) {
                if (variant != 0 && variant != 1) {
                    return;
                }
            } else if (environment == 3) {
                if (variant == 0) {
                    int slope = signH / 5;
                    int prevSlope = prevSignH / 5;
                    int roofW = 2932736 / depth;
                    int prevRoofW = 2932736 / prevDepth;
                    GameCanvas.fillTrapezoidV(g, nearX, y - signH + slope, y, farX, farTop + prevSlope, farBottom);
                    g.setColor(8014683);
                    if (side == 1) {
                        GameCanvas.fillQuad(g, nearX, y - signH + slope, nearX + roofW, y - signH, farX,
                                prevY - prevSignH + prevSlope, farX + prevRoofW, prevY - prevSignH);
                        return;
                    }
                    GameCanvas.fillQuad(g, nearX, y - signH + slope, nearX - roofW, y - signH, farX,
                            prevY - prevSignH + prevSlope, farX - prevRoofW, prevY - prevSignH);
                    return;
                }
                if (variant != 1) {
                    return;
                }
            } else if (environment == 4) {
                int stripe = signH / 3;
                int prevStripe = prevSignH / 3;
                int stripeH = signH / 9;
                int prevStripeH = prevSignH / 9;
                GameCanvas.fillTrapezoidV(g, nearX, y - signH, y, farX, farBottom - prevSignH, farBottom);
                // Environment 4 walls add a stripe a third of the way up, a ninth of the wall
                // high, with a colour that cycles every four segments.
                g.setColor(wallStripeColors[index % 4]);
                GameCanvas.fillTrapezoidV(g, nearX, y - stripe, y - stripe + stripeH, farX, farBottom - prevStripe,
                        farBottom - prevStripe + prevStripeH);
                return;
            }
        }
        GameCanvas.fillTrapezoidV(g, nearX, y - signH, y, farX, farTop, farBottom);
    }

    /**
     * Places one side sprite at the road edge: data byte 0 lifts it and byte 1 pushes it outward,
     * both projected with the same factor of 179 as the road. On side 0 the sprite is placed left
     * of the left edge; on side 1 it starts at the right edge.
     */
    private void drawSideObject(Graphics g, int side, int kindIndex, int x, int y, int depth) {
        int scale = (player.scale << 10) / depth * 3 / 2;
        AnimSprite spr = sprites[kindIndex];
        int frameCount = spr.frames.length;
        byte[] envData = sideData[kindIndex];
        int lift = (envData[0] * 179 << 10) / depth;
        int offX = (envData[1] * 179 << 10) / depth;
        for (int i = 0; i < frameCount; i++) {
            spr.frames[i].selectFrame(scale);
        }
        ImageSheet spr0 = spr.frames[0];
        int drawY = y - spr0.scaledHeight - lift;
        if (side == 0) {
            spr0.drawAt(g, x - spr0.scaledWidth - offX, drawY);
            return;
        }
        spr0.drawAt(g, x + offX, drawY);
    }

    /**
     * Two posts outside the road edges carry a banner of height 1432 / depth with rails along its
     * top and bottom edges. The banner is inset by an eighth of the road width on each side, with
     * white stripes at a quarter, a half and three quarters across.
     */
    private static void drawStartGantry(Graphics g, int left, int right, int y, int depth) {
        int bannerH = 1432 / depth;
        int postW = 716 / depth;
        int postH = 7160 / depth;
        int line = 358 / depth;
        if (line <= 0) {
            line = 1;
        }
        g.setColor(10526880);
        g.fillRect(left - postW, y - postH, postW, postH);
        g.fillRect(right, y - postH, postW, postH);
        g.fillRect(left, y - postH, right - left, line);
        g.fillRect(left, y - postH + bannerH - line, right - left, line);
        int stripe = right - left >> 3;
        g.setColor(5263568);
        g.fillRect(left + stripe, y - postH, right - left - (stripe << 1), bannerH);
        g.setColor(16777215);
        g.fillRect(left + (right - left >> 2), y - postH, stripe, bannerH);
        g.fillRect(left + (right - left >> 1), y - postH, stripe, bannerH);
        g.fillRect(right - (right - left >> 2), y - postH, stripe, bannerH);
    }

    /**
     * Posts and a top bar like the gantry, with the shared banner sprite drawn centred at one
     * third and two thirds of the span. bannerEffect has to be loaded for any track that marks
     * kind 10.
     */
    private void drawRoadSign(Graphics g, int left, int right, int y, int depth) {
        int postW = 716 / depth;
        int postH = 7160 / depth;
        int line = 358 / depth;
        if (line <= 0) {
            line = 1;
        }
        g.setColor(10526880);
        g.fillRect(left - postW, y - postH, postW, postH);
        g.fillRect(right, y - postH, postW, postH);
        g.fillRect(left, y - postH, right - left, line);
        int span = right - left;
        int top = y - postH;
        int firstX = left + span / 3;
        int secondX = left + span - span / 3;
        int scale = (player.scale << 10) / (depth << 10) * 2;
        ImageSheet banner = bannerEffect.frames[0];
        banner.selectFrame(scale);
        banner.drawAligned(g, firstX, top, 3);
        banner.drawAligned(g, secondX, top, 3);
    }

    /**
     * A beam overhanging both edges by 2864 / depth, with one banner placed (index % 6 + 1) / 11
     * of the span across, so neighbouring segments show it at shifting positions. Example: index 7
     * puts it 2/11 across.
     */
    private void drawOverheadSign(Graphics g, int left, int right, int y, int depth, int index) {
        int height = 7160 / depth;
        int line = 358 / depth;
        if (line <= 0) {
            line = 1;
        }
        int overhang = 2864 / depth;
        int width = right - left + overhang + overhang;
        g.setColor(11974854);
        g.fillRect(left - overhang, y - height, width, line);
        g.setColor(5858687);
        g.fillRect(left - overhang, y - height + line, width, line / 2);
        int span = right - left;
        int scale = (player.scale << 10) / (depth << 10) * 2;
        ImageSheet banner = bannerEffect.frames[0];
        banner.selectFrame(scale);
        banner.drawAt(g, left + span * (index % 6 + 1) / 11, y - height);
    }

    /**
     * sides 0 draws the left rail, 1 the right and 2 both. A rail links back to the previous row
     * only when leftFirst or rightFirst is 0 and one of its ends is on screen, while the white
     * posts are always drawn.
     */
    private static void drawGuardRail(Graphics g, int leftFirst, int rightFirst, int sides, int left, int right, int y, int prevLeft, int prevRight, int prevY, int depth, int prevDepth) {
        int railH = 716 / depth;
        int prevRailH = 716 / prevDepth;
        int postW = 358 / depth;
        int prevPostW = 358 / prevDepth;
        g.setColor(12632256);
        if (sides != 1 && leftFirst != 1 && (prevLeft >= 0 || left >= 0)
                && (prevLeft < GameCanvas.screenWidth || left < GameCanvas.screenWidth)) {
            GameCanvas.fillTrapezoidV(g, prevLeft - (prevPostW >> 1), prevY - prevRailH, prevY - prevRailH + (prevRailH >> 1),
                    left - (postW >> 1), y - railH, y - railH + (railH >> 1));
        }
        if (sides != 0 && rightFirst != 1 && (prevRight >= 0 || right >= 0)
                && (prevRight < GameCanvas.screenWidth || right < GameCanvas.screenWidth)) {
            GameCanvas.fillTrapezoidV(g, prevRight + (prevPostW >> 1), prevY - prevRailH, prevY - prevRailH + (prevRailH >> 1),
                    right + (postW >> 1), y - railH, y - railH + (railH >> 1));
        }
        g.setColor(16777215);
        if (sides != 1) {
            g.fillRect(left - postW, y - railH, postW, railH);
        }
        if (sides != 0) {
            g.fillRect(right, y - railH, postW, railH);
        }
    }

    /**
     * Draws one mark of a barrier run. Steps 0 to 8 rise from barrierStepHeights[step] at the near
     * end to the next height at the far end, step 9 is a covered platform, and steps 10 to 19 fold
     * back and descend. Example: step 12 becomes 20 - 12 - 1 = 7, descending from height 175
     * toward 135.
     */
    private static void drawBarrier(Graphics g, int step, int left, int right, int y, int prevLeft, int prevRight, int prevY, int depth, int prevDepth) {
        boolean descending = false;
        // Steps past the end of the table run back down
        if (step >= barrierStepHeights.length) {
            step = barrierStepHeights.length * 2 - step - 1;
            descending = true;
        }
        int postW = 3580 / depth;
        int prevPostW = 3580 / prevDepth;
        // The top step is drawn as a covered platform rather than a rising or falling section.
        if (!descending && step == barrierStepHeights.length - 1) {
            int height = barrierStepHeights[step] * 179 / depth;
            int prevHeight = barrierStepHeights[step] * 179 / prevDepth;
            int quarter = height / 4;
            int prevQuarter = prevHeight / 4;
            int sixteenth = height / 16;
            int prevSixteenth = prevHeight / 16;
            int roof = quarter - sixteenth;
            int prevRoof = prevQuarter - prevSixteenth;
            g.setColor(7347510);
            g.fillRect(left, y - roof, right - left, prevY - prevRoof - (y - roof));
            g.setColor(9183007);
            GameCanvas.fillTrapezoidV(g, left, y - roof, y, prevLeft, prevY - prevRoof, prevY);
            GameCanvas.fillTrapezoidV(g, right, y - roof, y, prevRight, prevY - prevRoof, prevY);
            int postH = (barrierStepHeights[step] + 10) * 179 / depth;
            g.setColor(11350321);
            g.fillRect(left - postW, y - postH, postW, postH);
            g.fillRect(right, y - postH, postW, postH);
            for (int i = 1; i < 5; i++) {
                g.fillRect(left, y - height * i / 4, right - left, sixteenth);
            }
            return;
        }
        int edgeB;
        int nextHeight;
        if (descending) {
            edgeB = barrierStepHeights[step];
            nextHeight = barrierStepHeights[step - 1];
        } else {
            edgeB = barrierStepHeights[step];
            nextHeight = barrierStepHeights[step + 1];
        }
        g.setColor(11284787);
        int edgeA = y;
        // Step 0 starts at road level, so it has no edge posts and its rails begin at the road.
        if (step > 0) {
            int line = 358 / depth;
            if (line <= 0) {
                line = 1;
            }
            int h = edgeB * 179 / depth;
            edgeA = y - h;
            g.fillRect(left - postW, edgeA, line, h);
            g.fillRect(right + postW - 2, edgeA, line, h);
        }
        int prevTop = prevY - nextHeight * 179 / prevDepth;
        int railW = 716 / depth;
        int prevRailW = 716 / prevDepth;
        g.setColor(11284787);
        GameCanvas.fillTrapezoidH(g, prevLeft - prevPostW, prevLeft - prevPostW + prevRailW, prevTop, left - postW,
                left - postW + railW, edgeA);
        GameCanvas.fillTrapezoidH(g, prevRight + prevPostW - prevRailW, prevRight + prevPostW, prevTop,
                right + postW - railW, right + postW, edgeA);
        int baseH = 1432 / depth;
        int prevBaseH = 1432 / prevDepth;
        g.setColor(9183007);
        GameCanvas.fillTrapezoidV(g, left - postW, y - baseH, y, prevLeft - prevPostW, prevY - prevBaseH, prevY);
        GameCanvas.fillTrapezoidV(g, right + postW, y - baseH, y, prevRight + prevPostW, prevY - prevBaseH, prevY);
    }

    /**
     * Draws a bridge over the road: side walls on the near and far rows, a full-width deck with a
     * top cornice and a ledge, posts at both edges, and darker trim lines. Heights scale as
     * constants over whole-unit depth, such as the top at 17900 / depth.
     */
    private static void drawOverpass(Graphics g, int left, int right, int y, int prevLeft, int prevRight, int prevY, int depth, int prevDepth) {
        int ledge = 3580 / depth;
        int top = 17900 / depth;
        int deckH = top - ledge - ledge;
        int wall = 7160 / depth;
        int cornice = 6265 / depth;
        int prevDeckH = 10740 / prevDepth;
        g.setColor(7100478);
        g.fillRect(left, y - deckH, right - left, prevY - prevDeckH - (y - deckH));
        g.setColor(12429192);
        GameCanvas.fillTrapezoidV(g, left, y - deckH, y, prevLeft, prevY - prevDeckH, prevY);
        GameCanvas.fillTrapezoidV(g, right, y - deckH, y, prevRight, prevY - prevDeckH, prevY);
        g.setColor(15194047);
        g.fillRect(left - cornice, y - top, right - left + cornice + cornice, ledge);
        g.fillRect(left - wall, y - top + ledge, right - left + wall + wall, ledge);
        g.fillRect(left - wall, y - deckH, wall, deckH);
        g.fillRect(right, y - deckH, wall, deckH);
        int line = 358 / depth;
        g.setColor(11043948);
        g.fillRect(left - cornice, y - top + line, right - left + cornice + cornice, line);
        g.fillRect(left - wall, y - top + ledge, right - left + wall + wall, line);
        int half = ledge >> 1;
        g.fillRect(left - wall, y - deckH - line * 3 - half, right - left + wall + wall, half);
        g.fillRect(left - wall, y - deckH - line * 2, right - left + wall + wall, line);
        g.fillRect(left - wall, y - deckH / 4, wall, line);
        g.fillRect(right, y - deckH / 4, wall, line);
    }

    /**
     * Draws one mark of a kind-11 run. Kinds 0 to 4 are rising rails between consecutive
     * buildingStepHeights, kind 5 a facade with side towers, bands, windows and a pediment, and
     * kind 6 tall walls with a top edge and rails on both sides.
     */
    private void drawBuilding(Graphics g, int kind, int left, int right, int y, int prevLeft, int prevRight, int prevY, int depth, int prevDepth) {
        if (kind <= 4) {
            int height = buildingStepHeights[kind];
            int postW = 3580 / depth;
            int prevPostW = 3580 / prevDepth;
            g.setColor(15921117);
            int edgeA = y;
            if (kind > 0) {
                int h = buildingStepHeights[kind - 1] * 179 / depth;
                edgeA = y - h;
                g.fillRect(left - postW, edgeA, 2, h);
                g.fillRect(right + postW - 2, edgeA, 2, h);
            }
            int edgeB = prevY - height * 179 / prevDepth;
            g.setColor(5673135);
            GameCanvas.fillTrapezoidH(g, prevLeft - prevPostW, prevLeft - prevPostW + 4, edgeB, left - postW,
                    left - postW + 4, edgeA);
            GameCanvas.fillTrapezoidH(g, prevRight + prevPostW - 4, prevRight + prevPostW, edgeB, right + postW - 4,
                    right + postW, edgeA);
            return;
        }
        if (kind == 5) {
            int baseH = 7160 / depth;
            int bodyH = 21480 / depth;
            int baseTop = baseH;
            int prevBaseH = 7160 / prevDepth;
            g.setColor(65793);
            g.fillRect(left, y - baseTop, right - left, prevY - prevBaseH - (y - baseTop));
            g.setColor(5390641);
            GameCanvas.fillTrapezoidV(g, left, y - baseTop, y, prevLeft, prevY - prevBaseH, prevY);
            GameCanvas.fillTrapezoidV(g, right, y - baseTop, y, prevRight, prevY - prevBaseH, prevY);
            int towerW = 3580 / depth;
            g.setColor(7498591);
            int bodyTop = bodyH + baseTop;
            g.fillRect(left, y - bodyTop, right - left, bodyH);
            g.setColor(8484198);
            int roofH = baseH + bodyH + baseTop;
            int roofBaseH = roofH - baseH / 2;
            g.fillRect(left - towerW, y - roofBaseH, towerW, roofBaseH);
            g.fillRect(right, y - roofBaseH, towerW, roofBaseH);
            g.setColor(7698288);
            GameCanvas.fillTriangle(g, left - towerW, y - roofBaseH, left, y - roofBaseH, left - towerW / 2, y - roofH);
            GameCanvas.fillTriangle(g, right, y - roofBaseH, right + towerW, y - roofBaseH, right + towerW / 2, y - roofH);
            int pedH = 8055 / depth;
            GameCanvas.fillTriangle(g, left, y - bodyTop, right, y - bodyTop, (right + left) / 2, y - bodyTop - pedH);
            int flagH = 2685 / depth;
            g.setColor(15846787);
            int pedTop = y - bodyTop - pedH;
            int center = right + left >> 1;
            int flagHalf = (center - left) / 3 + 1;
            GameCanvas.fillTriangle(g, center - flagHalf, pedTop + flagH, center + flagHalf, pedTop + flagH, center, pedTop);
            int bandGap = 2685 / depth;
            g.setColor(4868933);
            int bandY = y - bodyH;
            g.fillRect(left - towerW, bandY, right - left + towerW * 2, 2);
            g.fillRect(left - towerW, bandY - bandGap, right - left + towerW * 2, 2);
            int middleBand = y - 14320 / depth;
            g.fillRect(left - towerW, middleBand, right - left + towerW * 2, 2);
            int middleBandTop = middleBand - bandGap;
            g.fillRect(left - towerW, middleBandTop, right - left + towerW * 2, 2);
            int lowBand = y - baseTop;
            g.fillRect(left - towerW, lowBand, right - left + towerW * 2, 2);
            int lowBandTop = lowBand - bandGap;
            g.fillRect(left - towerW, lowBandTop, right - left + towerW * 2, 2);
            int windowW = 1074 / depth;
            int windowH = 1790 / depth;
            int windowBottom = y - bodyTop;
            g.fillRect(center - (windowW >> 1) - windowW, windowBottom - windowH, windowW, windowH);
            g.fillRect(center + (windowW >> 1), windowBottom - windowH, windowW, windowH);
            g.fillRect(center - (windowW >> 1) - windowW - (windowW >> 1) - windowW, windowBottom - windowH, windowW, windowH);
            g.fillRect(center + (windowW >> 1) + windowW + (windowW >> 1), windowBottom - windowH, windowW, windowH);
            g.setColor(9734266);
            g.fillRect(left - towerW, middleBandTop + 2, towerW, bandGap - 2);
            g.fillRect(right, middleBandTop + 2, towerW, bandGap - 2);
            g.fillRect(left - towerW, lowBandTop + 2, towerW, bandGap - 2);
            g.fillRect(right, lowBandTop + 2, towerW, bandGap - 2);
            return;
        }
        int wallTop = 21480 / depth;
        int wallW = 2685 / depth;
        int prevWallTop = 21480 / prevDepth;
        int prevWallW = 2685 / prevDepth;
        g.setColor(2706770);
        GameCanvas.fillTrapezoidH(g, left - wallW, left, y - wallTop, prevLeft - prevWallW, prevLeft, prevY - prevWallTop);
        GameCanvas.fillTrapezoidH(g, right, right + wallW, y - wallTop, prevRight, prevRight + prevWallW, prevY - prevWallTop);
        g.setColor(5411501);
        GameCanvas.fillTrapezoidV(g, left, y - wallTop - wallW, y - wallTop, prevLeft, prevY - prevWallTop - prevWallW,
                prevY - prevWallTop);
        GameCanvas.fillTrapezoidV(g, right, y - wallTop - wallW, y - wallTop, prevRight, prevY - prevWallTop - prevWallW,
                prevY - prevWallTop);
        drawGuardRail(g, 0, 0, 2, left, right, y, prevLeft, prevRight, prevY, depth, prevDepth);
    }

    /**
     * Sets the number of fraction bits and rescales every 16-bit constant by shifting right by 16
     * - shift; shifts outside 0 to 13 are ignored. Example: at shift 10, fixedOne is 1024 and
     * fixedPi is 3216.
     */
    private static void setFixedPoint(int shift) {
        if (shift > 13 || shift < 0) {
            return;
        }

        fixedShift = shift;
        fixedPi = 205887 >> 16 - shift;
        fixedOne = 1 << shift;
        asinCoefA = -1228 >> 16 - shift;
        asinCoefB = 4866 >> 16 - shift;
        asinCoefC = 13901 >> 16 - shift;
        asinCoefD = 102939 >> 16 - shift;

        for (int i = 0; i < reciprocalTable.length; i++) {
            reciprocalScaled[i] = reciprocalTable[i] >> 16 - shift;
        }

        for (int i = 0; i < coefTable.length; i++) {
            coefScaled[i] = coefTable[i] >> 16 - shift;
        }

        fixedMask = fixedOne - 1;
        fixedDivide(fixedPi, toFixed(180));
        // degreesPerRadian converts radians to degrees at the current precision.
        degreesPerRadian = fixedDivide(toFixed(180), fixedPi);
    }

    /**
     * The sign is handled separately, so -3 at shift 10 becomes -3072.
     */
    private static int toFixed(int value) {
        if (value < 0) {
            return -(-value << fixedShift);
        }

        return value << fixedShift;
    }

    /**
     * Multiplies two fixed values by splitting each into whole and fraction parts, so no partial
     * product carries both full operands. Example at 10 bits: 1536 times 2048 gives 2048 + 1024 +
     * 0 + 0 = 3072, that is 1.5 times 2.0 = 3.0.
     */
    private static int fixedMultiply(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }

        int negA = 0;
        int negB = 0;
        if (a < 0) {
            negA = 1;
            a = -a;
        }

        if (b < 0) {
            negB = 1;
            b = -b;
        }

        int result = ((a >> fixedShift) * (b >> fixedShift) << fixedShift) + (a & fixedMask) * (b >> fixedShift)
                + (a >> fixedShift) * (b & fixedMask) + ((a & fixedMask) * (b & fixedMask) >> fixedShift);
        if ((negA ^ negB) == 1) {
            result = -result;
        }

        return result;
    }

    /**
     * Divides two fixed values. Division by zero prints a note and returns the largest int
     * magnitude with the sign of a.
     */
    private static int fixedDivide(int a, int b) {
        if (a == 0) {
            return 0;
        }

        if (b == 0) {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            System.out.println("x: " + a + " y: " + b);
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            if (a < 0) {
                return -2147483647;
            }
            return Integer.MAX_VALUE;
        }

        int negA = 0;
        int negB = 0;
        if (a < 0) {
            negA = 1;
            a = -a;
        }

        if (b < 0) {
            negB = 1;
            b = -b;
        }

        // Normalise both operands to keep precision in the integer divide
        int leading = 0;
        int trailing = 0;
        // leading shifts a so that its bit 30 is set, and trailing drops the low zero bits of b;
        // the final shift restores the scale. Example at 10 bits: 3072 over 1024 gives leading 19
        // and trailing 10, so (3072 << 19) / 1 is shifted right by 19 back to 3072, that is 3.0.
        for (; (a & 1 << 30 - leading) == 0; leading++) {
        }
        for (; (b & 1 << trailing) == 0; trailing++) {
        }

        int shift = fixedShift - (leading + trailing);
        int quotient = (a << leading) / (b >> trailing);
        int result;
        if (shift > 0) {
            result = quotient << shift;
        } else {
            result = quotient >> -shift;
        }

        if ((negA ^ negB) == 1) {
            result = -result;
        }

        return result;
    }

    /**
     * Eight Newton steps from (value + 1.0) / 2. Example at 10 bits: 25600 (25.0) converges on
     * 5120 (5.0). For 0 the steps only halve the start, ending at 2.
     */
    public static int fixedSqrt(int value) {
        int root = value + fixedOne >> 1;

        for (int i = 0; i < 8; i++) {
            root = root + fixedDivide(value, root) >> 1;
        }

        return root;
    }

    /**
     * Arcsine as pi/2 minus sqrt(1 - x) times a cubic in x, with the sign of the input applied to
     * the result.
     */
    private static int fixedAsin(int value) {
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }

        int root = fixedSqrt(fixedOne - value);
        int poly = fixedMultiply(fixedMultiply(fixedMultiply(asinCoefA, value) + asinCoefB, value) - asinCoefC, value) + asinCoefD;
        int result = fixedPi / 2 - fixedMultiply(root, poly);
        if (negative != 0) {
            result = -result;
        }
        return result;
    }

    private static int fixedAtan(int value) {
        // atan(value) is taken as asin of value/sqrt(1 + value^2) to recover an angle from the slope
        // ratio.
        return fixedAsin(fixedDivide(value, fixedSqrt(fixedOne + fixedMultiply(value, value))));
    }

    private static int fixedToDegrees(int value) {
        return fixedMultiply(value, degreesPerRadian);
    }

    /**
     * Direction in whole degrees, 0 to 359, of the vector from point 2 to point 1. Axis-aligned
     * cases return 0, 90, 180 or 270 directly. Otherwise, |dx| and |dy| as twentieths of their sum
     * index angleTable, and the quadrant adds 0, 90, 180 or 270. Example: dx -10 and dy 10 give
     * indices 10 and 10, so atan(11/11), about 45 degrees.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int right = 1;
        int down = 1;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx == 0) {
            if (dy >= 0) {
                return 0;
            }
            return 180;
        }
        if (dy == 0) {
            if (dx >= 0) {
                return 270;
            }
            return 90;
        }
        if (dy < 0) {
            down = 0;
        }
        if (dx < 0) {
            right = 0;
        }
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int sum = absX + absY;
        int xIndex = absX * 20 / sum;
        int yIndex = absY * 20 / sum;
        if (right == 0 && down != 0) {
            return angleTable[xIndex * 20 + yIndex];
        }
        if (right == 0) {
            return 90 + angleTable[yIndex * 20 + xIndex];
        }
        if (down == 0) {
            return 180 + angleTable[xIndex * 20 + yIndex];
        }
        return 270 + angleTable[yIndex * 20 + xIndex];
    }

    /**
     * Fills the table with atan((i + 1) / (j + 1)) in degrees at 10-bit precision, then drops the
     * fraction after adding 5. This leaves fixedShift at 10 for every later fixed-point call.
     */
    private static void initAngleTable() {
        setFixedPoint(10);
        angleTable = new byte[400];
        int pos = 0;

        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                int angle = fixedAtan((i + 1 << 10) / (j + 1));
                angleTable[pos] = (byte) (fixedToDegrees(angle) + 5 >> 10);
                pos++;
            }
        }
    }

    /**
     * Builds a sine quarter-wave with an integer recurrence: each step velocity loses the current
     * value while position gains velocity / 57, so the second difference follows minus the value.
     * Index 0 is 0 and index 1 is 17. The second quarter mirrors the first, and 181 to 359 negate
     * 1 to 179.
     */
    private static void initSinTable() {
        sinTable = new short[360];
        int velocity = 1024 * 57;
        int position = 0;

        for (int i = 0; i <= 90; i++) {
            int value = position / 57;
            sinTable[i] = (short) value;
            velocity -= value;
            position += velocity / 57;
        }

        for (int i = 1; i <= 90; i++) {
            sinTable[i + 90] = sinTable[90 - i];
        }

        for (int i = 1; i < 180; i++) {
            sinTable[i + 180] = (short) -sinTable[i];
        }
    }

    /**
     * Folds the angle into the table range, so 370 reads entry 10 and -30 reads entry 330.
     */
    public static int sinDegrees(int angle) {
        if (angle >= 360) {
            angle %= 360;
        } else if (angle < 0) {
            if (angle < -360) {
                angle %= 360;
            }

            angle += 360;
        }

        return sinTable[angle];
    }

    /**
     * Cosine as the sine 90 degrees ahead, so cosDegrees(0) reads sinTable[90].
     */
    public static int cosDegrees(int angle) {
        angle += 90;
        if (angle >= 360) {
            angle %= 360;
        } else if (angle < 0) {
            if (angle < -360) {
                angle %= 360;
            }

            angle += 360;
        }

        return sinTable[angle];
    }
}
