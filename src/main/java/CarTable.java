/**
 * Game data (cars, AI group, cups, challenges and their levels, tracks) and the career state
 * kept in memory: money, coins, kudos points and record times.
 */
public final class CarTable {
    // ---- cars, by car id ----
    public static final int[] carIds = {0, 1, 2, 3};
    /**
     * Every table from here to stats is indexed by car id, so each one needs an entry for every id
     * in carIds.
     */
    public static final int[] nameIndex = {130, 131, 132, 133};
    public static final int[] speedTable = {150, 170, 190, 210};
    public static final int[] powerTable = {40, 45, 55, 65};
    public static final int[] gripTable = {5, 6, 7, 8};
    public static final int[][] speedCurveTable = {{8, 6, 4, 3, 2}, {8, 6, 4, 3, 2}, {8, 6, 5, 4, 3, 2}, {8, 6, 5, 4, 3, 2}};
    public static final int[] prices = {0, 2000, 5000, 9000};
    // menu stats 0..10: speed, acceleration, grip, handling
    public static final int[][] stats = {{4, 4, 5, 5}, {5, 5, 6, 6}, {7, 6, 7, 7}, {9, 8, 8, 8}};
    public static String[] carNames;
    public static final int[][] groups = {{0, 1, 2, 3}};
    public static int groupIndex;
    // cars the player owns
    public static boolean[] cars;

    // ---- cups (one per location, environment = cup) and their challenges ----
    public static final int[] locationNames = {100, 101, 102, 103, 104};
    public static final int[] trackNames = {105, 106, 107, 108, 109};
    /**
     * Each row must have as many entries as the challenges row of the same cup. results and points
     * are sized from these rows but are indexed by challenge.
     */
    public static final byte[][] raceTracks = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}};
    // mode, time limit (ms) where the level's target is not a time, title, description
    public static final int[][][] challenges = {
        {{0, 0, 30, 40}, {1, 0, 31, 41}},
        {{2, 0, 32, 42}, {3, 60000, 33, 43}},
        {{4, 0, 34, 44}, {5, 0, 35, 45}},
        {{6, 0, 36, 46}, {7, 60000, 37, 47}},
        {{0, 0, 38, 48}, {8, 0, 39, 49}}};
    // level targets of each mode, easiest first: a position, a time (ms), kudos or overtakes; the
    // last level wins the best coin (tier 0)
    public static final int[][] targets = {{5, 4, 3, 2, 1}, {80000, 70000, 62000, 55000, 50000},
        {70000, 60000, 52000, 46000, 40000}, {150, 250, 400, 600, 800}, {1, 1, 1, 1, 1},
        {50000, 45000, 40000, 36000, 33000}, {50000, 44000, 40000, 37000, 34000}, {1, 2, 3, 4, 5},
        {45000, 40000, 36000, 33000, 31000}};
    /**
     * Indexed by level, easiest first.
     */
    public static final int[] prizes = {250, 500, 1000, 1500, 2500};
    public static byte currentCup;
    public static byte currentRace;
    public static int currentTrack = -1;
    public static int resultCup;
    public static int resultRace;

    // ---- career state ----
    // credits, kudos
    public static int[] money;
    // coin tier 0..4 of each challenge, 5 = none
    public static int[][] results;
    // best kudos of each challenge
    public static int[][] points;
    // best time (ms) of each track and the car that set it, -1 = none
    public static int[] recordTimes;
    public static int[] recordHolders;
    // finishing position of each row of the records screen shown
    public static int[] positions;
    // records of the races, best first: {kudos or time (ms), finishing position, car}
    public static int[][] scoreRecords = {{1000, 1, 0}, {800, 2, 0}, {600, 3, 0}, {400, 4, 0}, {200, 5, 0}};
    public static int[][] timeRecords = {{60000, 1, 0}, {70000, 2, 0}, {80000, 3, 0}, {90000, 4, 0}, {100000, 5, 0}};

    public static void load() {
        // Runs once: a later call keeps the career in memory.
        if (money != null) {
            return;
        }
        money = new int[2];
        cars = new boolean[carIds.length];
        cars[0] = true;
        results = new int[raceTracks.length][];
        points = new int[raceTracks.length][];
        for (int i = 0; i < raceTracks.length; i++) {
            results[i] = new int[raceTracks[i].length];
            points[i] = new int[raceTracks[i].length];
            for (int j = 0; j < results[i].length; j++) {
                // A fresh career has no coin anywhere.
                results[i][j] = 5;
            }
        }
        recordTimes = new int[trackNames.length];
        recordHolders = new int[trackNames.length];
        for (int i = 0; i < recordTimes.length; i++) {
            // A record of -1 counts as no record, so the first finishing time always becomes the
            // record.
            recordTimes[i] = -1;
        }
    }

    public static String formatRecord(int cup, int race, int value) {
        int mode = challenges[cup][race][0];
        if (mode == 0 || mode == 4) {
            return MenuScreen.formatPosition(value);
        }
        if (mode == 3) {
            return value + "K";
        }
        if (mode == 7) {
            return "" + value;
        }
        // Time modes show the placeholder for 0 or less, which means no time was set.
        return value > 0 ? RaceGame.formatTime(value, true, false) : "-:--.--";
    }

    /**
     * Counts the challenges whose best coin is exactly this tier. Tier 5 counts the challenges
     * without a coin.
     */
    public static int coinCount(int tier) {
        int count = 0;
        for (int i = 0; i < results.length; i++) {
            for (int j = 0; j < results[i].length; j++) {
                if (results[i][j] == tier) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A race's kudos and time go into the records where they beat an entry. */
    public static void addRecord(int kudos, int time, int position, int car) {
        // Every race enters the kudos table. A time enters only when it is positive, since 0 or
        // less means no time.
        insert(scoreRecords, new int[] {kudos, position, car}, false);
        if (time > 0) {
            insert(timeRecords, new int[] {time, position, car}, true);
        }
    }

    /**
     * Shifts the entries from the first one the new record beats down one place, and the last
     * entry drops out. Ties go below the older entry. Example: kudos 700 among {1000, 800, 600,
     * 400, 200} lands at index 2, and 200 is lost.
     */
    private static void insert(int[][] records, int[] record, boolean lowest) {
        for (int i = 0; i < records.length; i++) {
            if (lowest ? record[0] < records[i][0] : record[0] > records[i][0]) {
                System.arraycopy(records, i, records, i + 1, records.length - 1 - i);
                records[i] = record;
                return;
            }
        }
    }

    /** Called when a menu screen is rebuilt: nothing of the cars changes between frames. */
    public static void tickCars() {
    }
}
