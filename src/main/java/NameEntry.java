public final class NameEntry {

  // key codes of '#' and '2'..'9'
  private static final int[] digitKeys =
    {35, 50, 51, 52, 53, 54, 55, 56, 57};

  private static final int MAX_LEN       = 7;    // longest name

  private static char[] nameBuffer;
  public static int nameLength;

  private static int blinkIndex, blinkTimer;
  private static int lastKey;

  public static void setName(String name) {
    // Eight slots hold at most seven characters plus one spare; unused slots stay as zero chars,
    // which getName trims away.
    nameBuffer = new char[8];

    if (name != null) {
        name = name.trim();
        if (name.length() > MAX_LEN) name = name.substring(0, MAX_LEN);
        for (int i = 0;i < name.length();i++) nameBuffer[i] = name.charAt(i);
        nameLength = name.length();
    } else {
        nameLength = 0;
    }

    lastKey    = 0;
    blinkTimer = 0;
    blinkIndex = 0;
    GameState.clearInput();
  }

  public static String getName() {
    return new String(nameBuffer).trim();
  }

  public static String updateInput() {
    // When the cycling time runs out the cursor moves past the letter that was chosen.
    blinkTimer -= 75;
    if (blinkTimer < 0) {
      if (MenuScreen.selectedIndex < nameLength) MenuScreen.selectedIndex++;
      blinkTimer = 0;
    }

    // ---- handle invoked numerical key ----
    if (GameState.pendingKey != 0) {
        // Index 0 is '#' and 1..8 are '2'..'9'; the index picks its letter set from the strings
        // starting at 172.
        for (int i = digitKeys.length; i-- != 0;) {
            if (GameState.pendingKey == digitKeys[i]) {
                selectKey(i);
                break;
            }
        }

        GameState.pendingKey = 0;
    }

    // ---- handles backspace ----
    if (MenuScreen.selectedIndex > 0 && GameState.isKeyPressed(128)) {
      // a cursor past the name steps back onto its last letter, which is deleted
      if (MenuScreen.selectedIndex == nameLength) MenuScreen.selectedIndex--;
      MenuScreen.menuItems[MenuScreen.selectedIndex][0] = ' ';
      nameBuffer[MenuScreen.selectedIndex] = ' ';
      if (nameLength > 0) nameLength--;
    }
    return null;
  }

  // cycles through the letters of a keypad key, or moves on to the next char
  private static void selectKey(int keyIdx) {
    // same key again while the timer runs: next letter
    if ((blinkTimer > 0) && (keyIdx == lastKey)) {
      if (++blinkIndex >= GameState.strings[172 + keyIdx].length()) blinkIndex = 0;
    }
    else {
      // A new key moves to the next position; the length stops at MAX_LEN, so later letters
      // overwrite the last slot.
      blinkIndex = 0;
      if (MenuScreen.selectedIndex < nameLength) MenuScreen.selectedIndex++;
      if (nameLength < MAX_LEN) nameLength++;
    }

    char invokedChar = GameState.strings[172 + keyIdx].charAt(blinkIndex);

    MenuScreen.menuItems[MenuScreen.selectedIndex][0] = invokedChar;
    nameBuffer[MenuScreen.selectedIndex] = invokedChar;

    lastKey    = keyIdx;

    if (GameState.strings[172 + keyIdx].length() == 1) blinkTimer = 0; // a single letter needs no cycling
    else blinkTimer = 1000;
  }

  }
