/*
 * Runs the game as a MIDlet: it owns the menus, the level list, the saved best scores and short
 * tone playback, and hands play over to a GameCanvas. The constructor reads the platform name,
 * loads the metadata and level resources, and builds the canvas; through initialize it then sets
 * up the score table, the saved scores and the main menu. commandAction routes the menu, level
 * list and back commands, and every level start goes through startLevel, which stops and restarts
 * the canvas timer. Best scores are written to a record store as one text record per level on
 * destroyApp and read back at startup.
 */
package app.game;

import com.nokia.mid.sound.Sound;

import app.resources.ResourceReader;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SkateMidlet
        extends MIDlet
        implements CommandListener {

    private static final boolean DEBUG = false;
    private String statusText = "";

    private GameCanvas gameCanvas = null;

    private Command exitCommand;
    private Command backCommand;
    private Command doItCommand;

    private List levelList;
    private List menuList;

    private LevelData levelData;
    ResourceReader dataFile;

    /**
     * When true, the main menu gains a leading Continue entry, which shifts every other choice
     * down by one.
     */
    public boolean canContinue = false;

    Form infoForm = null;

    private static final int STATE_NONE = 0;
    private static final int STATE_PLAYING = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_OVER = 2;
    private static final int STATE_WON = 3;

    public static final String GAME_NAME = "SK8";

    /**
     * Labels are padded with spaces; formatLevelName trims them before use.
     */
    public static final String[] levelLabels = {"1    ", "2    ", "3    ", "4    ", "5    ", "6    ", "7    ", "8    ",
                                               "9    ", "10    ", "11    "};

    public int[] requiredScores = {1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000};
    /**
     * A value of 1 marks a level as open; buildLevelList rewrites entries 0 to 10, and
     * findLevelIndex and findNextLevel read them.
     */
    public int[] levelUnlocked = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Canvas time saved when the main menu opens over a running game; -1 means there is nothing to
     * restore.
     */
    private long resumeTime = -1;
    private static final int LEVEL_COUNT = 11;

    public LevelScore[] levelScores = new LevelScore[LEVEL_COUNT];

    private RecordStore recordStore = null;

    /**
     * One shared player, so a new tone can stop the one still playing.
     */
    private static Sound sound = null;

    public static final String SOUND_CRASH = "024A3A5DD5B9A5C9A5B99C04002298EBE823038C0000";
    public static final String SOUND_SUCCESS = "024A3A5DD5B9A5C9A5B99C04002698EBEA22C2C822C2C80000";
    public static final String SOUND_FAILURE =
            "024A3A5DD5B9A5C9A5B99C04003098EBE4905108368491420D20E20CA0000";
    public static final String SOUND_TARGET = "024A3A5DD5B9A5C9A5B99C04002A98EBE4505505905D8610A2280000";
    public static final String SOUND_BEEP_4 = "024A3A5DD5B9A5C9A5B99C04002098EBEA2500000";
    public static final String SOUND_BEEP_3 = "024A3A5DD5B9A5C9A5B99C04002098EBEA2700000";
    public static final String SOUND_BEEP_2 = "024A3A5DD5B9A5C9A5B99C04002098EBEA2900000";
    public static final String SOUND_BEEP_1 = "024A3A5DD5B9A5C9A5B99C04002098EBEA2B00000";
    public static final String SOUND_BEEP_0 = "024A3A5DD5B9A5C9A5B99C04002098EBEA2D00000";

    public boolean levelSelectEnabled = false;
    private int currentLevel = -1;

    public static final int PLATFORM_6310I = 0;
    public static final int PLATFORM_OTHER = 1;
    public static final int PLATFORM_3410 = 2;
    public static int platformType = PLATFORM_6310I;

    public SkateMidlet() {
        String sPlatform = System.getProperty("microedition.platform");
        // The platform type comes from prefixes of the microedition.platform property; any
        // unmatched name falls to PLATFORM_OTHER.
        if (sPlatform.startsWith("Nokia6310i")) {
            platformType = PLATFORM_6310I;
        }
        else if (sPlatform.startsWith("Nokia3410")) {
            platformType = PLATFORM_3410;
        }
        else {
            platformType = PLATFORM_OTHER;
        }

        dataFile = new ResourceReader("/res/metadata_mono.dat");
        levelData = new LevelData();

        gameCanvas = new GameCanvas(dataFile, levelData);
        // The canvas gets a back reference to this MIDlet through gameState.
        gameCanvas.gameState = this;

        backCommand = new Command("Back", Command.BACK, 0);
        exitCommand = new Command("Back", Command.EXIT, 0);
        doItCommand = new Command("DoIt", Command.SCREEN, 0);

        // initialize shows the main menu, and startApp then makes the canvas current.
        initialize();
    }

    public void startApp() {
        Display disp = Display.getDisplay(this);
        disp.setCurrent(gameCanvas);

        // Each start or resume from the system restarts the canvas timer that pauseApp stops.
        gameCanvas.startTimer();
    }

    public void initialize() {
        initLevelScores();
        loadGame();
        showMainMenu();
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.stopTimer();
        }
    }

    public void destroyApp(boolean unconditional) {
        // Scores are saved before the timer stops and the display is cleared.
        saveGame();
        if (gameCanvas != null) {
            gameCanvas.stopTimer();
        }
        Display.getDisplay(this).setCurrent(null);
        levelData = null;
    }

    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == backCommand) {
            showMainMenu();
        }
        else if (s == levelList) {
            if (c == List.SELECT_COMMAND) {
                // The list shows only unlocked levels, so the selected row must be mapped back to
                // a level index.
                startLevel(findLevelIndex(levelList.getSelectedIndex()));
            }
        }
        else if (s == menuList) {
            if (c == doItCommand) {
                // DoIt bypasses the menu choice and starts the next unlocked level after the
                // current one, passing -1 on when none is left.
                startLevel(findNextLevel(currentLevel));
                return;
            }
            // With a game in progress the menu starts with an extra "Continue" entry
            switch (menuList.getSelectedIndex()) {
                case 0: {
                    if (canContinue) {
                        Display.getDisplay(this).setCurrent(gameCanvas);
                        gameCanvas.startTimer();
                        // showMainMenu took resumeTime when the menu opened, so the canvas clock
                        // resumes from where it stopped.
                        if (resumeTime > -1) {
                            gameCanvas.resetTimer(true, resumeTime, true);
                        }
                    }
                    else {
                        showLevelSelect();
                    }
                    break;
                }
                case 1: {
                    if (canContinue) {
                        showLevelSelect();
                    }
                    else {
                        showInstructions();
                    }
                    break;
                }
                case 2: {
                    if (canContinue) {
                        showInstructions();
                    }
                    else {
                        showHighScores();
                    }
                    break;
                }
                case 3: {
                    if (canContinue) {
                        showHighScores();
                    }
                    else {
                        showCredits();
                    }
                    break;
                }
                case 4: {
                    if (canContinue) {
                        showCredits();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Maps a position in the level list to a level index by counting unlocked levels in order.
     * With levels 0 to 4 and 6 open, position 5 is the sixth unlocked level, which is index 6.
     * Returns -1 when the position is past the number of unlocked levels.
     */
    private int findLevelIndex(int uiIndex) {
        int count = 0;
        for (int i = 0; i < LEVEL_COUNT; i++) {
            if (levelUnlocked[i] == 1) {
                count++;
            }
            else {
                continue;
            }
            if ( (uiIndex + 1) == count) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first unlocked level after the real level index given, or -1 when none is.
     */
    private int findNextLevel(int levelIndex) {
        for (int i = levelIndex + 1; i < LEVEL_COUNT; i++) {
            if (levelUnlocked[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    public void startLevel(int levelIndex) {
        if (gameCanvas != null) {
            gameCanvas.stopTimer();
        }
        // An out-of-range index, at or above the count or the -1 from findLevelIndex or
        // findNextLevel, goes to level 0.
        if (levelIndex >= levelData.getLevelCount() || levelIndex < 0) {
            levelIndex = 0;
        }
        currentLevel = levelIndex;
        // The canvas loads the level before it becomes current and before its timer starts.
        gameCanvas.selectLevel(currentLevel);
        Display.getDisplay(this).setCurrent(gameCanvas);
        try {
            gameCanvas.startTimer();
        }
        catch (Error ex) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void advanceLevel() {
        if (gameCanvas != null) {
            gameCanvas.stopTimer();
        }
        // With level select on, the unlock table is rebuilt from the latest scores before the next
        // open level is chosen; when none is left, the Continue entry is dropped.
        if (levelSelectEnabled) {
            buildLevelList();
            levelList = null;
            int next = findNextLevel(currentLevel);
            if (next != -1) {
                startLevel(next);
            }
            else {
                canContinue = false;
                showMainMenu();
            }
        }
        else {
            showMainMenu();
        }
    }

    private void buildLevelList() {
        levelList = new List("Choose Level", Choice.IMPLICIT);
        for (int l = 0; l < LEVEL_COUNT; l++) {
            // Required scores are refreshed from the level data and every unlock flag is cleared
            // before the rules below set them again.
            requiredScores[l] = levelData.getRequiredScore(l);
            levelUnlocked[l] = -1;
        }
        int qualifying = 0;
        // Levels 0 to 4 are always open and count toward the ten needed for the last level.
        for (int i = 0; i < 5; i++) {
            levelList.append(formatLevelName("Level %d", levelLabels[i]), null);
            levelUnlocked[i] = 1;
            qualifying++;
        }

        for (int i = 0; i < 5; i++) {
            // Reaching level i's required score opens level i + 5, which counts as qualifying only
            // if its own best is strictly above its required score. Level 10 opens when all ten
            // qualify. Rows are appended in ascending unlock order, which is the order
            // findLevelIndex counts.
            if (levelScores[i].bestScore >= requiredScores[i]) {
                levelList.append(formatLevelName("Level %d", levelLabels[i + 5]), null);
                levelUnlocked[i + 5] = 1;
                if (levelScores[i + 5].bestScore > requiredScores[i + 5]) {
                    qualifying++;
                }
            }
        }
        if (qualifying == 10) {
            levelList.append(formatLevelName("Level %d", levelLabels[10]), null);
            levelUnlocked[10] = 1;
        }
    }

    private void showLevelSelect() {
        buildLevelList();
        levelList.addCommand(backCommand);
        Display.getDisplay(this).setCurrent(levelList);
        levelList.setCommandListener(this);
    }

    public void showMainMenu() {
        menuList = new List(GAME_NAME, Choice.IMPLICIT);
        // Opening the menu over a game saves the canvas time and stops the timer, so Continue can
        // resume it.
        if (canContinue) {
            menuList.append("Continue", null);
            if (gameCanvas != null) {
                resumeTime = gameCanvas.milliseconds;
                gameCanvas.stopTimer();
            }
            else {
                resumeTime = -1;
            }
        }
        menuList.append("New Game", null);
        menuList.append("Instructions", null);
        menuList.append("High Scores", null);
        menuList.append("Credits", null);
        menuList.addCommand(exitCommand);
        menuList.addCommand(doItCommand);
        Display.getDisplay(this).setCurrent(menuList);
        menuList.setCommandListener(this);
    }

    private void showInstructions() {
        infoForm = new Form("Instructions");
        infoForm.append(
                "Do double jumps skate backwards grind and flip to score points. Beat the required score in each location to move to the next.");
        infoForm.append(
                "Controls: Kick left - 4 Kick right - 6 Jump - 2 Flip - 5 Grind - 7. Press jump twice to double jump.");
        infoForm.addCommand(backCommand);
        Display.getDisplay(this).setCurrent(infoForm);
        infoForm.setCommandListener(this);
    }

    private void showHighScores() {
        infoForm = new Form("High Scores");
        for (int i = 0; i < LEVEL_COUNT; i++) {
            // Levels that were never scored are left out.
            if (levelScores[i].bestScore > 0) {
                infoForm.append(levelScores[i].levelName + "  " + levelScores[i].bestScore + "\n");
            }
        }
        infoForm.addCommand(backCommand);
        Display.getDisplay(this).setCurrent(infoForm);
        infoForm.setCommandListener(this);
    }

    private void showCredits() {
        infoForm = new Form("Credits");
        infoForm.append("Copyright \u00a9 2002 Acme Games. All rights reserved.");
        infoForm.addCommand(backCommand);
        Display.getDisplay(this).setCurrent(infoForm);
        infoForm.setCommandListener(this);
    }

    private void initLevelScores() {
        for (int j = 0; j < LEVEL_COUNT; j++) {
            levelScores[j] = new LevelScore(formatLevelName("Level %d", levelLabels[j]), 0);
        }
    }

    public synchronized void saveGame() {
        // The whole store is deleted and rewritten, so records 1 to 11 always hold the levels in
        // order, each as decimal text.
        deleteRecordStore();
        openRecordStore();
        for (int i = 0; i < LEVEL_COUNT; i++) {
            addRecord(String.valueOf(levelScores[i].bestScore));
        }
        closeRecordStore();
    }

    public synchronized void loadGame() {
        openRecordStore();
        // Scores are read only if the store has records; with a fresh store every best score stays
        // 0.
        if (recordStore != null) {
            try {
                if (recordStore.getNumRecords() > 0) {
                    readScores();
                }
                closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }

    public void openRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore(GAME_NAME, true);
        }
        catch (Exception rse) {
            // If the store cannot be opened it is deleted, and recordStore keeps its previous
            // value.
            deleteRecordStore();
        }
    }

    public void closeRecordStore() {
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception rse) {}
    }

    public void deleteRecordStore() {
        // listRecordStores returns null when the suite has no stores, so deletion is tried only
        // when at least one exists.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore(GAME_NAME);
            }
            catch (Exception rse) {}
        }
    }

    public void addRecord(String str) {
        byte[] data = str.getBytes();
        try {
            recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception rse) {}
    }

    public void readScores() {
        try {
            byte[] buf = new byte[50];
            // Record IDs start at 1, so record i fills level i - 1. Each score's text is read into
            // the 50-byte buffer; any exception stops the loop and leaves the remaining scores
            // unchanged.
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                int numBytes = recordStore.getRecord(i, buf, 0);
                levelScores[i - 1].bestScore = Integer.parseInt(new String(buf, 0, numBytes));
            }
        }

        catch (Exception ex) {}
    }

    private static byte[] hexToBytes(String str) throws Exception {
        // Each pair of hex digits becomes one byte, e.g. FF gives (byte) 255 = -1. A trailing odd
        // digit is ignored, and a bad digit raises a plain Exception that playSound catches.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String sub = str.substring(2 * i, 2 * i + 2);
            int value;
            try {
                value = Integer.parseInt(sub, 16);
            }
            catch (NumberFormatException nfe) {
                throw new Exception("");
            }
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * Any sound still playing is stopped first. If building the new Sound fails, nothing plays.
     */
    public static void playSound(String hexSoundString) {
        if (SkateMidlet.sound != null) {
            SkateMidlet.sound.stop();
        }
        try {
            // The bytes go to the device tone player as tone-format data and are played once.
            SkateMidlet.sound = new Sound(SkateMidlet.hexToBytes(hexSoundString), Sound.FORMAT_TONE);
        }
        catch (Exception ex) {
            return;
        }
        SkateMidlet.sound.play(1);
    }

    public static String formatLevelName(String format, String num) {
        String result = null;
        // Replaces the first %d with the trimmed number, e.g. Level %d with "10    " gives Level
        // 10; a format without %d is returned unchanged.
        int start = format.indexOf("%d");
        if (start >= 0) {
            int end = start + "%d".length();
            result = format.substring(0, start) + num.trim() +
                     format.substring(end);
        }
        else {
            result = format;
        }
        return result;
    }

    /**
     * Best score and display name for one level. initLevelScores creates one per level; the scores
     * are saved, loaded and shown in the high score list.
     */
    public class LevelScore {
        public String levelName = " ";
        public int bestScore = 0;

        public LevelScore(String levelName, int bestScore) {
            this.levelName = levelName;
            this.bestScore = bestScore;
        }
    }

}
