/*
 * Runs a two-car racing game as a MIDlet, moving it through a chain of stages: a notice alert,
 * splash credits, a main screen where a computer car laps on its own, mode choice, a stage intro,
 * the race, a coast-down after the finish, and then game over or congratulations. Each stage after
 * the notice runs on one TimerTask on the shared Timer. Its enter method cancels the running task
 * and schedules the stage's tick method at that stage's period. Tick methods update shared public
 * fields and then call a GameCanvasView draw method. Track bytes and waypoint lists are read from
 * resources per stage and handed to TileMap for collision tests. pauseDepth counts open pauses,
 * and the movement ticks skip while it is positive.
 */
package LandaZa;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvasView;
import unnamed.GameMenuList;
import unnamed.TileMap;

/**
 * Acts as the command listener for the canvas, the alerts and the menus, so every Command object
 * has to be told apart by identity in commandAction.
 */
public class LandaZa_2 extends MIDlet implements CommandListener {

    // What GameCanvasView, TileMap and drawCar draw through
    public interface Painter {
        /**
         * The signatures copy those of the same-named Graphics methods, so drawCar can draw into
         * any target that implements them.
         */
        void fillRect(int x, int y, int w, int h);

        void drawString(String s, int x, int y, int anchor);

        void drawImage(Image img, int x, int y, int anchor);

        void drawRegion(Image img, int x, int y, int w, int h, int transform, int x2, int y2, int anchor);

        void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight);

        void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight);

        void drawLine(int x1, int y1, int x2, int y2);

        void setColor(int rgb);

        void setColor(int r, int g, int b);
    }

    /**
     * The constructor appends " demo" to this title before anything reads it.
     */
    public String versionTitle = "Version 1.0";
    /**
     * Code reads these strings by position: 0 to 9 are command and menu labels, 10 is the
     * instructions text, 11 to 14 are alert titles and texts, and 29 is the text of the first
     * alert. Inserting an entry shifts every later index.
     */
    public String[] messages = {"Instructions", "Exit", "Menu", "Close menu.", "Start game.", "Leave INDOOR RACE", "Continue saved game.", "Back to game.", "Save game.", "Quit game.", "Drive your car to its limit and defeat your adversary. \nYou can check his position anytime in the lower screen. \nTo make progress in championship and get access to the following tracks you must win the race. \nEach race is 10 laps long and you need to find the best trajectories to win. \nYour lap time is always visible on screen together with the time distance from your adversary. \nRACE MODES. \nTwo modes are available: 'Chasing' and 'Head to head'. \nIn the Chasing mode you and your adversary start from two opposite points of the track and each one has its own finish line. \nIn the Head to head mode, both start from the same starting line. \nCOMMANDS. \nCommands are very easy: you only need to turn LEFT or RIGHT; no need to accelerate or to brake. \n", "Attention!", "There is no saved game!", "Information", "Game saved.", "CONGRATULATIONS", "You won all", "races!", "You are an ace of", "Lives left: ", "Select", "mode", "Chasing", "Head to head", "presents", "OK to start", "Best time: ", "YOU WIN!!!", "YOU LOSE!!!", "If you like this game and want the extended version with 10 tracks, go to: \nhttp://games.example/LandaZa", "Now continue in", "the extended", "version of"};
    public Image fontNumbersImage;
    public Image lettereImage;
    public Image lapImage;
    /**
     * These are x offsets into fontNumbersImage. Each offset plus its width equals the next offset
     * (0+11=11, 11+10=21, and so on), so the glyphs sit side by side. There are 13 entries, one
     * per character of numberChars.
     */
    public int[] digitOffsets = {0, 11, 21, 32, 42, 53, 63, 74, 84, 95, 106, 110, 121};
    public int[] digitWidths = {11, 10, 11, 10, 11, 10, 11, 10, 11, 11, 4, 11, 7};
    /**
     * One glyph row tall, used for every entry of digitOffsets.
     */
    public int digitHeight = 13;
    public String upperCaseLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public String lowerCaseLetters = "abcdefghijklmnopqrstuvwxyzèéòàù";
    public String punctuationChars = "!',;: ";
    public String numberChars = "0123456789.+-";
    /**
     * There is one row per character set: 26 entries for upperCaseLetters, 31 for lowerCaseLetters
     * (including the five accented letters) and 6 for punctuationChars. The counts must stay equal
     * to the string lengths.
     */
    public int[][] letterOffsets = {{0, 14, 26, 37, 50, 60, 70, 83, 97, 106,
        114, 127, 137, 152, 165, 178, 190, 203, 215, 226, 237, 250, 261, 279,
        291, 301},
        {1, 11, 22, 32, 43, 53, 61, 72, 83, 92, 100, 110, 120, 137, 148, 159,
            170, 182, 189, 198, 206, 216, 226, 242, 253, 262, 272, 283, 292,
            305, 314},
        {1, 7, 12, 18, 25, 35}};
    public int[][] letterWidths = {{13, 11, 10, 13, 11, 10, 13, 14, 9, 8,
            12, 10, 15, 13, 13, 11, 13, 11, 11, 10, 13, 12, 18, 12, 11, 12},
        {10, 11, 9, 11, 9, 8, 10, 10, 6, 7, 9, 5, 16, 10, 11, 11, 11, 6, 8, 8,
            10, 11, 16, 10, 10, 9, 10, 9, 11, 9, 11},
        {5, 5, 7, 7, 5, 5}};
    /**
     * These are the top edges of the three glyph rows in lettereImage. Row heights of 19, 19 and
     * 18 leave a gap of two or three pixels between rows.
     */
    public int[] letterRowY = {0, 21, 43};
    public int[] letterRowHeights = {19, 19, 18};
    public Display display;
    public Timer timer;
    public TimerTask currentTask;
    public GameCanvasView gameCanvas;
    /**
     * Each enter method resets this per-stage tick counter. The splash exits at 5, the main screen
     * cycles 0 to 24, mode choice steps by 20 modulo 156, the intro exits above 8, the coast-down
     * above 100, game over above 60 and congratulations above 80.
     */
    public int stageTicks;
    /**
     * ModeChoice sets selectedMode while the player toggles. It copies the value into gameMode
     * only when the choice is confirmed: 0 after selectChasing, 1 after selectHeadToHead.
     */
    public int selectedMode;
    public int gameMode;
    public int screenWidth = 176;
    public int screenHeight = 200;
    /**
     * These are 88 and 100 for the 176 by 200 screen. enterPlayStage subtracts 10 from each to
     * centre the 21-pixel car sprite.
     */
    public int centerX = screenWidth / 2;
    public int centerY = screenHeight / 2;
    /**
     * This is indexed by angle/90, so an angle must lie in 0 to 359. An angle of 360 would index
     * past the fourth entry.
     */
    public int[] quadrantTransforms = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    public int carDrawX;
    public int carDrawY;
    public Image[] player1CarImages;
    public Image[] player2CarImages;
    /**
     * Row 0 holds the player car frames and row 1 the opponent's, so the carType argument of the
     * draw methods is 0 or 1.
     */
    public Image[][] carImages;
    /**
     * startApp fills this with tiles loaded from files 0.png to 34.png.
     */
    public Image[] trackImages;
    public Image backgroundImage;
    public Image cancerImage;
    public Image mainCarImage;
    public Image titleImage;
    /**
     * Each row holds seven ints. The first column runs from 0 to 34, the same range as the
     * trackImages indices, and the last column takes values from 0 to 7.
     */
    public int[][] eventTable = {{0, 1, 0, 1, 0, -100, 0}, {1, 0, 1, -1, 0, -10,
            0}, {1, 1, 0, -1, 0, -10, 5}, {1, 0, 1, 1, 0, 10, 3}, {1, 1, 0, 1, 0, 10, 6}, {2, 0, 1, -1, 0, -10,
            0}, {2, 1, 0, -1, 0, -10, 5}, {2, 0, 1, 1, 0, 10, 3},
        {2, 1, 0, 1, 0, 10, 6}, {3, 1, 0, 1, 1, -10, 0}, {3, 1, 0, -1, 1, -30,
            5}, {3, 1, 0, -1, -1, -10, 3},
        {3, 1, 0, 1, -1, 10, 6}, {4, 1, 0, -1, 0, 100, 0}, {4, 1, 0, -1, 0, 100,
            5}, {4, 1, 0, -1, 0, 100, 3},
        {4, 1, 0, -1, 0, 100, 6}, {5, 1, 0, -1, 0, 100, 0}, {6, 1, 0, -1, -1, 10,
            0}, {6, 1, 0, 1, -1, 30, 5},
        {6, 1, 0, 1, 1, 10, 3}, {6, 1, 0, -1, 1, -10, 6}, {7, 1, 0, 1, 0, -100,
            0}, {8, 1, 0, -1, -1, 10, 0},
        {8, 1, 0, 1, -1, 30, 5}, {8, 1, 0, 1, 1, 10, 3}, {8, 1, 0, -1, 1, 10, 6}, {9, 1, 0, -1, -1, -10,
            0}, {9, 1, 0, 1, -1, 10, 5},
        {9, 1, 0, 1, 1, -10, 3}, {9, 1, 0, -1, 1, -30, 6}, {10, 1, 0, -1, 0, 100,
            0}, {10, 1, 0, -1, 0, 100, 5},
        {10, 1, 0, -1, 0, 100, 3}, {10, 1, 0, -1, 0, 100, 6}, {11, 1, 0, -1, 0, 100,
            0}, {11, 1, 0, -1, 0, 100, 5},
        {11, 1, 0, -1, 0, 100, 3}, {11, 1, 0, -1, 0, 100, 6}, {12, 1, 0, -1, 0, 100,
            0}, {12, 1, 0, -1, 0, 100, 5},
        {12, 1, 0, -1, 0, 100, 3}, {12, 1, 0, -1, 0, 100, 6}, {13, 1, 0, -1, 0, 100,
            0}, {13, 1, 0, -1, 0, 100, 5},
        {13, 1, 0, -1, 0, 100, 3}, {13, 1, 0, -1, 0, 100, 6}, {11, 1, 0, -1, 0, 100,
            2}, {11, 1, 0, -1, 0, 100, 7},
        {11, 1, 0, -1, 0, 100, 1}, {11, 1, 0, -1, 0, 100, 4}, {12, 1, 0, -1, 0, 100,
            2}, {12, 1, 0, -1, 0, 100, 7},
        {12, 1, 0, -1, 0, 100, 1}, {12, 1, 0, -1, 0, 100, 4}, {13, 1, 0, -1, 0, 100,
            2}, {13, 1, 0, -1, 0, 100, 7},
        {13, 1, 0, -1, 0, 100, 1}, {13, 1, 0, -1, 0, 100, 4}, {14, 1, 0, -2, -1, 0,
            0}, {14, 1, 0, 1, -2, 40, 5},
        {14, 1, 0, 2, 1, 20, 3}, {14, 1, 0, -1, 2, -20, 6}, {14, 1, 0, -2, 1, -20,
            2}, {14, 1, 0, -1, -2, 20, 7},
        {14, 1, 0, 2, -1, 40, 1}, {14, 1, 0, 1, 2, 0, 4}, {15, 1, 0, -1, 0, 100,
            0}, {15, 1, 0, -1, 0, 100, 5},
        {15, 1, 0, -1, 0, 100, 3}, {15, 1, 0, -1, 0, 100, 6}, {15, 1, 0, -1, 0, 100,
            2}, {15, 1, 0, -1, 0, 100, 7},
        {15, 1, 0, -1, 0, 100, 1}, {15, 1, 0, -1, 0, 100, 4}, {22, 1, 0, -2, -1,
            -20, 3}, {22, 1, 0, 1, -2, 20, 6},
        {22, 1, 0, 2, 1, 0, 0}, {22, 1, 0, -1, 2, -40, 5}, {22, 1, 0, -2, 1, -40,
            1}, {22, 1, 0, -1, -2, 0, 4},
        {22, 1, 0, 2, -1, 20, 2}, {22, 1, 0, 1, 2, -20, 7}, {16, 0, 0, -1, 0, -10,
            0}, {16, 1, 0, -1, 0, -10, 5},
        {16, 0, 0, 1, 0, 10, 3}, {16, 1, 0, 1, 0, 10, 6}, {16, 0, 0, 1, 0, 10,
            2}, {16, 1, 0, 1, 0, 10, 7},
        {16, 0, 0, -1, 0, -10, 1}, {16, 1, 0, -1, 0, -10, 4}, {17, 1, 0, 1, 0, -100,
            0}, {18, 1, 0, 1, 0, -100, 0},
        {19, 1, 0, 1, 0, -100, 0}, {19, 1, 0, 1, 0, -100, 5}, {19, 1, 0, 1, 0,
            -100, 3}, {19, 1, 0, 1, 0, -100, 6},
        {20, 1, 0, 1, 0, -100, 0}, {20, 1, 0, 1, 0, -100, 5}, {20, 1, 0, 1, 0,
            -100, 3}, {20, 1, 0, 1, 0, -100, 6},
        {21, 1, 0, 1, 0, -100, 0}, {7, 1, 0, 1, 0, -100, 5}, {7, 1, 0, 1, 0, -100,
            3}, {7, 1, 0, 1, 0, -100, 6},
        {7, 1, 0, 1, 0, -100, 2}, {7, 1, 0, 1, 0, -100, 7}, {7, 1, 0, 1, 0, -100,
            1}, {7, 1, 0, 1, 0, -100, 4},
        {23, 1, 0, 1, 0, -100, 0}, {23, 1, 0, 1, 0, -100, 5}, {23, 1, 0, 1, 0,
            -100, 3}, {23, 1, 0, 1, 0, -100, 6},
        {24, 1, 0, 1, 0, -100, 0}, {24, 1, 0, 1, 0, -100, 5}, {24, 1, 0, 1, 0,
            -100, 3}, {24, 1, 0, 1, 0, -100, 6},
        {25, 1, 0, 1, 0, -100, 0}, {25, 1, 0, 1, 0, -100, 5}, {25, 1, 0, 1, 0,
            -100, 3}, {25, 1, 0, 1, 0, -100, 6},
        {26, 1, 0, 1, 0, -100, 0}, {26, 1, 0, 1, 0, -100, 5}, {26, 1, 0, 1, 0,
            -100, 3}, {26, 1, 0, 1, 0, -100, 6},
        {27, 1, 0, 1, 0, -100, 0}, {27, 1, 0, 1, 0, -100, 5}, {27, 1, 0, 1, 0,
            -100, 3}, {27, 1, 0, 1, 0, -100, 6},
        {28, 1, 0, 1, 0, -100, 0}, {28, 1, 0, 1, 0, -100, 5}, {28, 1, 0, 1, 0,
            -100, 3}, {28, 1, 0, 1, 0, -100, 6},
        {29, 1, 0, 1, 0, -100, 0}, {29, 1, 0, 1, 0, -100, 5}, {29, 1, 0, 1, 0,
            -100, 3}, {29, 1, 0, 1, 0, -100, 6},
        {30, 1, 0, 1, 0, -100, 0}, {30, 1, 0, 1, 0, -100, 5}, {30, 1, 0, 1, 0,
            -100, 3}, {30, 1, 0, 1, 0, -100, 6},
        {31, 1, 0, 1, 0, -100, 0}, {31, 1, 0, 1, 0, -100, 5}, {31, 1, 0, 1, 0,
            -100, 3}, {31, 1, 0, 1, 0, -100, 6},
        {32, 1, 0, 1, 0, -100, 0}, {32, 1, 0, 1, 0, -100, 5}, {32, 1, 0, 1, 0,
            -100, 3}, {32, 1, 0, 1, 0, -100, 6},
        {33, 1, 0, 1, 0, -100, 0}, {33, 1, 0, 1, 0, -100, 5}, {33, 1, 0, 1, 0,
            -100, 3}, {33, 1, 0, 1, 0, -100, 6},
        {34, 1, 0, 1, 0, -100, 0}, {34, 1, 0, 1, 0, -100, 5}, {34, 1, 0, 1, 0,
            -100, 3}, {34, 1, 0, 1, 0, -100, 6}};
    /**
     * playStage reads the player steering flags on every tick. Both can be true at once, in which
     * case the heading changes cancel out.
     */
    public boolean turningLeft;
    public boolean turningRight;
    /**
     * ModeChoice consumes these one-shot flags and clears them on its next tick.
     */
    public boolean selectChasing;
    public boolean selectHeadToHead;
    /**
     * mainScreenStage and playStage set these from the value AI() returns, then apply them to
     * opponentHeading.
     */
    public boolean aiTurningLeft;
    public boolean aiTurningRight;
    /**
     * This is raised outside the shown ticks. The main screen and mode choice ticks poll it to
     * leave their stage, and ModeChoice clears it so the next stage starts unconfirmed.
     */
    public boolean selectionMade;
    /**
     * Lap time is kept as seconds plus hundredths. Each 50 ms play tick adds 5 hundredths, and
     * since 5 divides 100 the hundredths hit exactly 100 and roll over into seconds.
     */
    public int lapHundredths;
    public int lapSeconds;
    public int lastLapHundredths;
    public int lastLapSeconds;
    /**
     * enterPlayStage seeds the best lap as 100 s 0 hundredths, so the first finished lap under 100
     * s replaces it.
     */
    public int bestLapHundredths;
    public int bestLapSeconds;
    public boolean lapCompleted;
    /**
     * The values are 0 (neither car a lap ahead), 1 (the player's lap count went ahead) and 2 (the
     * opponent's went ahead). While it is non-zero, overtakeSeconds and overtakeHundredths count
     * up.
     */
    public int overtakeState;
    public int overtakeHundredths;
    public int overtakeSeconds;
    /**
     * This is an index into the number glyph table. trackProgress sets it to 12 when the player
     * goes ahead and trackProgress2 sets it to 11 when the opponent does.
     */
    public int gapSignDigit = 11;
    /**
     * enterModeChoice sets this to 3, exitPlayStage decrements it on a lost race, and loadGame
     * restores it from the record store.
     */
    public int livesLeft;
    /**
     * This counts nested pauses. pauseApp, opening the instructions and opening the in-game menu
     * each add one, and their matching exits subtract one. The movement ticks do nothing while it
     * is above 0.
     */
    public int pauseDepth = 0;
    // sine and cosine in 15 degree steps, scaled by 1000
    public int[] sinTable = {0, 259, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 259, 0, -259, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -259};
    /**
     * Both tables are indexed by heading/15, which covers 0 to 345 degrees in 24 entries. Because
     * screen y grows downward, a larger heading turns clockwise: heading 90 gives cos 0 and sin
     * 1000, so the car moves straight down.
     */
    public int[] cosTable = {1000, 966, 866, 707, 500, 259, 0, -259, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -259, 0, 259, 500, 707, 866, 966};
    // arctangent in degrees, indexed by ten times the slope (low) and by the slope (high)
    public int[] arctanTableLow = {0, 6, 11, 17, 22, 27, 31, 35, 39, 42, 45, 48, 50, 52, 54, 56, 58, 60, 61, 62, 63};
    /**
     * The high table covers slopes 2 to 9 through index slope-2. For example, y/x of 3.5 gives a
     * ratio of 35, then 35/10-2 = 1, which is 72 degrees.
     */
    public int[] arctanTableHigh = {63, 72, 76, 79, 81, 82, 83, 84};
    public int steerStep = 10;
    /**
     * Adding 350 modulo 360 turns the heading 10 degrees the other way while keeping it
     * non-negative, so heading/15 stays a valid index from 0 to 23. From 5, for example,
     * (5+350)%360 gives 355.
     */
    public int steerStepLeft = 360 - steerStep;
    /**
     * Steering only takes off brakeAmount while the player's speed is above this value, in
     * thousandths of a pixel per tick.
     */
    public int slowdownThreshold = 5000;
    /**
     * enterPlayStage copies this from stageSlowdown, and every entry there from stage 1 on is 0.
     */
    public int brakeAmount;
    public long milliseconds;
    public Command commandIstruzioni;
    public Command commandExit;
    public Command commandSplashMenu;
    public Command commandInGameMenu;
    /**
     * There are three separate OK commands so that commandAction can send each alert back to a
     * different screen: the splash menu, the in-game menu, or the exit from the first alert.
     */
    public Command commandAlertInSplashOK;
    public Command commandAlertInGameOK;
    public Command commandAlertInDemoOK;
    /**
     * This makes sure commandExit only undoes a pause that opening the instructions created.
     */
    public boolean infoShown = false;
    /**
     * This guards removeCommand so the in-game Menu command is removed only once per race.
     */
    public boolean inGameMenuAdded = false;
    public Alert instructionsAlert;
    public Alert resultAlert;
    public Alert demoAlert;
    private GameMenuList inGameMenuList;
    private GameMenuList splashMenuList;
    /**
     * Index 0 belongs to the main-screen track. Index n names race stage n, matching currentStage.
     */
    public String[] trackNames = {"splash", "Monza", "Imola", "Montecarlo", "Suzuka", "Zolder", "Jerez", "Indy", "Estoril", "Sepang", "Adelaide"};
    /**
     * Stage 0 is the main-screen track, 1 to lastStage are races, and 100 marks a game quit from
     * the in-game menu.
     */
    public int currentStage;
    /**
     * Set to 1 when the player finishes totalLaps first and to 2 when the opponent does.
     */
    public int winner;
    public int totalLaps = 10;
    /**
     * The per-stage tables have 11 rows, but winning stops at this stage: passing it leads to the
     * congratulations screen.
     */
    public int lastStage = 3;
    public int[] stageSlowdown = {-666, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Each row is {first dimension, second dimension} of trackGrid for that stage. It is also the
     * number of bytes read from the track file, for example 25 × 39 = 975 for stage 1.
     */
    public int[][] trackSize = {{28, 31}, {25, 39}, {26, 37}, {23, 43},
        {25, 39}, {25, 39}, {30, 31}, {25, 39},
        {23, 43}, {25, 39}, {31, 32}};
    /**
     * This is the number of (x, y) short pairs in each trackAI file. They are read in order and
     * the car loops through them.
     */
    public int[] aiPointCount = {9, 9, 10, 11, 12, 9, 14, 12, 11, 12, 9};
    /**
     * These are the checkpoint counts for the tS1_, tS2_ and tS12_ files of each stage. Row 0 is 0
     * because stage 0 never loads them.
     */
    public int[] sector1Count = {0, 5, 5, 5, 8, 6, 5, 5, 5, 5, 5};
    public int[] sector2Count = {0, 5, 5, 5, 8, 6, 5, 5, 5, 5, 5};
    public int[] sector12Count = {0, 5, 5, 5, 8, 6, 5, 5, 5, 5, 5};
    /**
     * Each row holds two triples {first index, second index, value} written into trackGrid for
     * that stage. For stage 1 in chasing mode, cells [6][10] and [7][10] are set to 33. Row 0 is
     * skipped because patches are only applied from stage 1 on.
     */
    public int[][] trackPatches0 = {{0, 0, 666, 0, 0, 666}, {6, 10, 33, 7, 10, 33}, {12, 18,
            33, 13, 18, 33}, {9, 16, 33, 10, 16, 33}, {10, 21, 31, 11, 21, 31}, {
        7, 10, 31, 8, 10, 31}, {22, 9, 33, 23, 9, 33}, {8, 21, 31, 9, 21, 31}, {
        15, 21, 33, 16, 21, 33}, {6, 19, 31, 7, 19, 31}, {11, 19, 31, 12, 19, 31}
    };
    /**
     * Chasing mode applies this table after trackPatches0. Head to head applies only
     * trackPatches2, which matches this table except for stage 8, where it copies trackPatches0.
     */
    public int[][] trackPatches1 = {{0, 0, 666, 0, 0, 666}, {17, 25, 31, 18, 25, 31}, {17,
            21, 31, 18, 21, 31}, {13, 21, 31, 14, 21, 31}, {17, 22, 33, 18, 22, 33}, {
        11, 27, 33, 12, 27, 33}, {6, 21, 31, 7, 21, 31}, {17, 16, 33, 18, 16, 33}, {
        6, 21, 31, 7, 21, 31}, {14, 19, 31, 15, 19, 31}, {23, 10, 33, 24, 10, 33}
    };
    public int[][] trackPatches2 = {{0, 0, 666, 0, 0, 666}, {17, 25, 31, 18, 25, 31}, {17,
            21, 31, 18, 21, 31}, {13, 21, 31, 14, 21, 31}, {17, 22, 33, 18, 22, 33}, {
        11, 27, 33, 12, 27, 33}, {6, 21, 31, 7, 21, 31}, {17, 16, 33, 18, 16, 33}, {
        15, 21, 33, 16, 21, 33}, {14, 19, 31, 15, 19, 31}, {23, 10, 33, 24, 10, 33}
    };
    /**
     * Start positions are given in whole pixels and multiplied by 1000 when a car is placed. The x
     * value is also kept as that car's start-line reference for lap counting.
     */
    public int[][] playerStartPositions = {{0, 0}, {200, 140},
        {360, 260}, {320, 200},
        {440, 220}, {220, 160},
        {180, 460}, {440, 180},
        {440, 140}, {400, 140},
        {400, 240}};
    public int[][] opponentStartPositions = {{0, 0}, {520, 360},
        {440, 360}, {440, 280},
        {440, 360}, {540, 240},
        {440, 140}, {320, 360},
        {420, 320}, {400, 300},
        {200, 480}};
    /**
     * Head to head puts both cars at this point, the player 10 pixels above and the opponent 10
     * pixels below.
     */
    public int[][] startPositionsMode1 = {{0, 0}, {520, 360},
        {440, 360}, {440, 280},
        {440, 360}, {540, 240},
        {440, 140}, {320, 360},
        {420, 320}, {400, 300},
        {200, 480}};
    /**
     * A value of 1 means a lap counts once the car's x reaches the start x or beyond. A value of
     * -1 means once it reaches the start x or below. Start headings of 0 and 180 pair with 1 and
     * -1 respectively, so each car first heads away from its start line.
     */
    public int[] playerLapDirections = {1, -1, -1, -1,
        1, 1, -1, 1, 1, 1, 1};
    public int[] opponentLapDirections = {1, 1, 1, 1,
        -1, -1, 1, -1, -1, 1, -1};
    public int[] sharedLapDirections = {1, 1, 1, 1, -1,
        -1, 1, -1, -1, 1, -1};
    public int[] playerStartHeadings = {0, 180, 180, 180,
        0, 0, 180, 0, 0, 0, 0};
    public int[] opponentStartHeadings = {0, 0, 0, 0,
        180, 180, 0, 180, 180, 0, 180};
    public int[] sharedStartHeadings = {0, 0, 0, 0,
        180, 180, 0, 180, 180, 0, 180};
    public int playerLapDirection;
    public int opponentLapDirection;
    public TileMap trackMap;
    // car positions are kept in thousandths of a pixel
    public int playerX;
    public int playerY;
    public int playerSpeed;
    public int playerHeading;
    /**
     * This scratch pixel pair is shared by every collision test. The fallback tests change only
     * one entry and rely on the other still holding the value from the previous test, so the order
     * of assignments matters.
     */
    public int[] tileCoords;
    public int opponentX;
    public int opponentY;
    public int opponentSpeed;
    public int opponentHeading;
    public int playerStartX;
    public int playerLapCount;
    public int opponentStartX;
    public int opponentLapCount;
    /**
     * This holds the lap count the leading car reached when overtakeState was set. The state
     * clears once the other car's lap count reaches it.
     */
    public int overtakeTarget;
    public boolean playerCrossedLine;
    public boolean opponentCrossedLine;
    /**
     * Both indices start at 1 rather than 0. A lap flag is raised only after the index wraps past
     * the last checkpoint back to 1.
     */
    public int playerTrackIndex;
    public int opponentTrackIndex;
    /**
     * This is the index in aiPath of the point the computer car is steering toward. AI() advances
     * it modulo the path length.
     */
    public int aiWaypoint;
    /**
     * Each stage load allocates this grid and passes it to trackMap.setMap, and enterPlayStage
     * patches it before that call.
     */
    public int[][] trackGrid;
    public int[][] sector1Points;
    public int[][] sector2Points;
    public int[][] sector12Points;
    /**
     * These arrays alias the sector arrays loaded for the current stage. In head to head both
     * names point to the same array, so its coordinates are scaled only once.
     */
    public int[][] playerCheckpoints;
    public int[][] opponentCheckpoints;
    public int[][] aiPath;

    /**
     * The Display is fetched once here and reused for every setCurrent.
     */
    public LandaZa_2() {
        versionTitle += " demo";
        this.display = Display.getDisplay(this);
    }

    /**
     * Only the first call builds the game. Later calls, after pauseApp, just undo one pause, so
     * nothing is reloaded on resume. If any image fails to load, this returns before the commands,
     * menus and first alert are created.
     */
    public void startApp() {
        if (pauseDepth > 0) {
            --this.pauseDepth;
        } else {
            timer = new Timer();
            gameCanvas = new GameCanvasView(this, false);
            display.setCurrent(gameCanvas);
            trackMap = new TileMap(this);

            player1CarImages = new Image[6];
            player2CarImages = new Image[6];
            carImages = new Image[2][];
            carImages[0] = player1CarImages;
            carImages[1] = player2CarImages;
            trackImages = new Image[35];
            Image[] icons = new Image[6];

            try {
                int i;

                for (i = 0; i < icons.length; ++i) {
                    icons[i] = Image.createImage(getClass().getResourceAsStream("/images/icon/icon" + Integer.toString(i) + ".png"));
                }

                System.out.println("Loading car...");

                // There are six frames per car, from files 0, 15, ... 75, one per 15-degree step
                // within a quadrant.
                for (i = 0; i < 6; ++i) {
                    player1CarImages[i] = Image.createImage(getClass().getResourceAsStream("/images/car1/" + Integer.toString(i * 15) + ".png"));
                    player2CarImages[i] = Image.createImage(getClass().getResourceAsStream("/images/car2/" + Integer.toString(i * 15) + ".png"));
                }

                for (i = 0; i < trackImages.length; ++i) {
                    trackImages[i] = Image.createImage(getClass().getResourceAsStream("/images/track/" + Integer.toString(i) + ".png"));
                }

                fontNumbersImage = Image.createImage(getClass().getResourceAsStream("/images/fontNumbers.png"));
                lettereImage = Image.createImage(getClass().getResourceAsStream("/images/lettere.png"));
                lapImage = Image.createImage(getClass().getResourceAsStream("/images/Lap.png"));
                backgroundImage = Image.createImage(getClass().getResourceAsStream("/images/back1.png"));
                cancerImage = Image.createImage(getClass().getResourceAsStream("/images/cancer.png"));
                mainCarImage = Image.createImage(getClass().getResourceAsStream("/images/main car.png"));
                titleImage = Image.createImage(getClass().getResourceAsStream("/images/indoor race.png"));
            } catch (IOException e) {
                System.out.println("Couldn't load images!!! ?");
                System.out.println(e.getMessage());
                return;
            }

            tileCoords = new int[2];
            // The two Menu commands share messages[2] as a label but are separate objects, so
            // commandAction can tell the splash menu from the in-game menu.
            commandIstruzioni = new Command(messages[0], Command.ITEM, 2);
            commandExit = new Command(messages[1], Command.EXIT, 2);
            commandSplashMenu = new Command(messages[2], Command.EXIT, 2);
            commandInGameMenu = new Command(messages[2], Command.ITEM, 2);
            commandAlertInDemoOK = new Command("OK", Command.EXIT, 2);
            commandAlertInSplashOK = new Command("OK", Command.EXIT, 2);
            commandAlertInGameOK = new Command("OK", Command.EXIT, 2);
            // Entry order fixes the indexes menuCommand switches on: 0 close, 1 start, 2 continue
            // saved, 3 leave. The trailing 0 and 1 here match the two cases of menuCommand.
            splashMenuList = new GameMenuList(this, messages[2], List.IMPLICIT, 0);
            splashMenuList.append(messages[3], icons[0]);
            splashMenuList.append(messages[4], icons[5]);
            splashMenuList.append(messages[6], icons[4]);
            splashMenuList.append(messages[5], icons[3]);
            inGameMenuList = new GameMenuList(this, messages[2], List.IMPLICIT, 1);
            inGameMenuList.append(messages[3], icons[0]);
            inGameMenuList.append(messages[8], icons[1]);
            inGameMenuList.append(messages[9], icons[2]);
            inGameMenuList.append(messages[5], icons[3]);
            // Every command on the canvas goes through commandAction.
            gameCanvas.setCommandListener(this);
            // The game starts on a modal alert. Its OK command leads through exitDemoStage to the
            // splash credits.
            this.enterDemoStage();
        }
    }

    /**
     * This only counts the pause. Running tasks keep firing, but the movement ticks skip while the
     * count is positive.
     */
    public void pauseApp() {
        ++this.pauseDepth;
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * destroyApp has no work, so this simply tells the platform that the MIDlet has ended.
     */
    public void fExit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * This only builds the alert. commandAction makes it current after raising pauseDepth.
     */
    private void showInstructions() {
        instructionsAlert = new Alert(messages[0]);
        instructionsAlert.setString(messages[10]);
        instructionsAlert.addCommand(commandExit);
        instructionsAlert.setTimeout(Alert.FOREVER);
        instructionsAlert.setCommandListener(this);
    }

    /**
     * Dropping the reference lets the next showInstructions build a new alert.
     */
    private void hideInstructions() {
        instructionsAlert = null;
        System.gc();
    }

    public void enterDemoStage() {
        demoAlert = new Alert(messages[13]);
        demoAlert.setString(messages[29]);
        demoAlert.addCommand(commandAlertInDemoOK);
        demoAlert.setCommandListener(this);
        demoAlert.setTimeout(Alert.FOREVER);
        display.setCurrent(demoAlert);
    }

    /**
     * The canvas is made current before the splash task starts, so its first draw lands on a
     * visible screen.
     */
    public void exitDemoStage() {
        display.setCurrent(gameCanvas);
        demoAlert = null;
        enterSplashStage();
    }

    /**
     * The splash ticks every 250 ms and exits on its fifth tick, about one second after it starts
     * (ticks at 0, 250, 500, 750, 1000 ms).
     */
    public void enterSplashStage() {
        stageTicks = 0;

        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                splashStage();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 250L);
    }

    public void splashStage() {
        ++this.stageTicks;
        this.gameCanvas.drawCredits();
        if (this.stageTicks >= 5) {
            this.exitSplashStage();
        }

    }

    public void exitSplashStage() {
        // After the splash the reference to this image is dropped so it can be collected.
        this.cancerImage = null;
        this.enterMainScreen();
    }

    /**
     * Sets up the main screen on track 0, with the computer car placed at pixel (320, 410) heading
     * 0 and stopped. The instructions and Menu commands are added, and mainScreenStage then runs
     * every 50 ms. This is also where game over and a quit from the menu return to.
     */
    public void enterMainScreen() {
        // The arrays are allocated fresh on every call, so the multiply by 1000 below never
        // applies twice to the same data.
        trackGrid = new int[trackSize[0][0]][trackSize[0][1]];
        this.aiPath = new int[aiPointCount[0]][2];
        this.currentStage = 0;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/images/tracks/track" + this.currentStage + ".bin"));

            int i;
            for (i = 0; i < trackSize[this.currentStage][0]; ++i) {
                for (int j = 0; j < trackSize[this.currentStage][1]; ++j) {
                    // The file is read in order, first index outer, one unsigned byte (0 to 255)
                    // per cell.
                    trackGrid[i][j] = stream.readUnsignedByte();
                }
            }

            stream.close();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/images/tracks/trackAI" + this.currentStage + ".bin"));

            for (i = 0; i < aiPointCount[this.currentStage]; ++i) {
                for (int j = 0; j < 2; ++j) {
                    // readShort reads a signed big-endian 16-bit value, giving pixel coordinates
                    // from -32768 to 32767.
                    aiPath[i][j] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException e) {
            System.out.println("Couldn't load track data");
            System.out.println(e.getMessage());
            return;
        }

        gameCanvas.addCommand(commandIstruzioni);
        gameCanvas.addCommand(commandSplashMenu);

        // Scaling by 1000 puts the waypoints in the same thousandths-of-a-pixel units as car
        // positions, so AI() can subtract them directly.
        for (int i = 0; i < this.aiPath.length; ++i) {
            for (int j = 0; j < this.aiPath[i].length; ++j) {
                this.aiPath[i][j] *= 1000;
            }
        }

        this.opponentStartX = 320;
        this.opponentX = this.opponentStartX * 1000;
        opponentY = 410000;
        this.opponentSpeed = 0;
        opponentHeading = 0;
        this.aiWaypoint = 0;
        this.trackMap.setMap(this.trackGrid);
        this.selectionMade = false;
        this.stageTicks = 0;
        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                mainScreenStage();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 50L);
    }

    /**
     * Lets the computer car drive the main-screen track on its own, using the same motion and
     * collision steps as playStage, until a selection is made.
     */
    public void mainScreenStage() {
        if (this.pauseDepth <= 0) {
            // Speed rises by 100 per tick up to 6000, reaching full speed after 60 ticks, or 3 s
            // at 50 ms.
            if (this.opponentSpeed < 6000) {
                this.opponentSpeed += 100;
            }

            int turn;
            switch (turn = this.AI()) {
                case -1:
                    aiTurningLeft = true;
                    this.aiTurningRight = false;
                    break;
                case 0:
                    this.aiTurningLeft = false;
                    this.aiTurningRight = false;
                    break;
                case 1:
                    this.aiTurningLeft = false;
                    this.aiTurningRight = true;
            }

            // At most one of these two branches runs, because AI() returns a single direction.
            if (aiTurningLeft) {
                opponentHeading = (opponentHeading + steerStepLeft) % 360;
            }

            if (aiTurningRight) {
                opponentHeading = (opponentHeading + steerStep) % 360;
            }

            // At speed 6000 and heading 0, nextX = x + 6000*1000/1000, which moves 6 pixels per
            // tick. heading/15 truncates, so a heading of 130 uses the 120-degree entry.
            int nextX = opponentX + this.opponentSpeed * this.cosTable[opponentHeading / 15] / 1000;
            int nextY = opponentY + this.opponentSpeed * this.sinTable[opponentHeading / 15] / 1000;
            tileCoords[0] = nextX / 1000;
            tileCoords[1] = nextY / 1000;
            // If the full move hits a blocked tile, speed halves. The code then tries the vertical
            // part alone (old x, new y), and if that is blocked too, the horizontal part alone
            // (new x, old y). If both are blocked the car stays put, which lets it slide along
            // walls.
            if (this.trackMap.isBlocked(this.tileCoords)) {
                this.opponentSpeed /= 2;
                tileCoords[0] = opponentX / 1000;
                if (this.trackMap.isBlocked(this.tileCoords)) {
                    tileCoords[0] = nextX / 1000;
                    tileCoords[1] = opponentY / 1000;
                    if (!this.trackMap.isBlocked(this.tileCoords)) {
                        opponentX = nextX;
                    }
                } else {
                    opponentY = nextY;
                }
            } else {
                opponentX = nextX;
                opponentY = nextY;
                // A goal tile takes a sixth off the speed on each tick while the speed is above
                // 500, for example 6000 down to 5000.
                if (this.trackMap.isGoalTile(this.tileCoords[0], this.tileCoords[1]) && this.opponentSpeed > 500) {
                    this.opponentSpeed = this.opponentSpeed * 5 / 6;
                }
            }

            // This keeps a counter cycling from 0 to 24 for the main-screen drawing.
            stageTicks = (stageTicks + 1) % 25;
            gameCanvas.drawMainScreen();
            // The frame is drawn before the selection is checked, so a confirmed choice still
            // shows one last main-screen frame.
            if (this.selectionMade) {
                this.exitScreenStage();
            }

        }
    }

    /**
     * Removing these commands leaves the canvas without them during mode choice and the race.
     */
    public void exitScreenStage() {
        this.gameCanvas.removeCommand(this.commandIstruzioni);
        this.gameCanvas.removeCommand(this.commandSplashMenu);
        this.enterModeChoice();
    }

    /**
     * Lives are reset here, so a new game from the main screen always starts with 3. A loaded game
     * skips this method and takes its lives from the record.
     */
    public void enterModeChoice() {
        this.selectedMode = 0;
        stageTicks = 0;
        this.selectionMade = false;
        this.livesLeft = 3;

        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                ModeChoice();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 150L);
    }

    /**
     * This runs every 150 ms. Head to head is checked first and chasing second, so if both flags
     * are set on the same tick, chasing wins.
     */
    public void ModeChoice() {
        if (selectHeadToHead) {
            this.selectedMode = 1;
            this.selectHeadToHead = false;
        }

        if (selectChasing) {
            this.selectedMode = 0;
            this.selectChasing = false;
        }

        // The counter steps 0, 20, ... 140, then (140+20)%156 = 4, 24 and so on, so its phase
        // drifts each cycle.
        stageTicks = (stageTicks + 20) % 156;
        this.gameCanvas.drawOptions();
        if (this.selectionMade) {
            this.selectionMade = false;
            gameMode = this.selectedMode;
            this.exitModeChoice();
        }

    }

    /**
     * A new game always starts at stage 1. Only loadGame can start at a later stage.
     */
    public void exitModeChoice() {
        this.currentStage = 1;
        this.enterStageIntro();
    }

    public void enterStageIntro() {
        stageTicks = 0;

        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                introStage();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 250L);
    }

    /**
     * Draws first and then counts. The ninth tick (> 8), about 2 s in at 250 ms, starts the race.
     */
    public void introStage() {
        gameCanvas.drawStage();
        ++this.stageTicks;
        if (this.stageTicks > 8) {
            this.enterPlayStage();
        }

    }

    /**
     * Loads and sets up the race for currentStage in gameMode. The track bytes, AI path and three
     * checkpoint files are read into new arrays. Checkpoints are chosen and scaled, cell patches
     * are applied, cars are placed with their lap directions and headings, and all timers and lap
     * counters are reset. playStage then runs every 50 ms. On a read failure it returns before any
     * task is rescheduled.
     */
    public void enterPlayStage() {
        String stageName = Integer.toString(this.currentStage);
        brakeAmount = stageSlowdown[this.currentStage];

        trackGrid = new int[trackSize[this.currentStage][0]][trackSize[this.currentStage][1]];
        this.aiPath = new int[aiPointCount[this.currentStage]][2];
        this.sector1Points = new int[sector1Count[this.currentStage]][2];
        this.sector2Points = new int[sector2Count[this.currentStage]][2];
        this.sector12Points = new int[sector12Count[this.currentStage]][2];

        try {
            // File names are built from the stage number, for example track1.bin, trackAI1.bin and
            // tS1_1.bin for stage 1.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/images/tracks/track" + stageName + ".bin"));

            int i;
            for (i = 0; i < this.trackSize[this.currentStage][0]; ++i) {
                for (int j = 0; j < this.trackSize[this.currentStage][1]; ++j) {
                    trackGrid[i][j] = stream.readUnsignedByte();
                }
            }

            stream.close();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/images/tracks/trackAI" + stageName + ".bin"));

            int j;
            for (i = 0; i < this.aiPointCount[this.currentStage]; ++i) {
                for (j = 0; j < 2; ++j) {
                    this.aiPath[i][j] = stream.readShort();
                }
            }

            stream.close();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/images/tracks/tS1_" + stageName + ".bin"));

            for (i = 0; i < this.sector1Count[this.currentStage]; ++i) {
                for (j = 0; j < 2; ++j) {
                    this.sector1Points[i][j] = stream.readShort();
                }
            }

            stream.close();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/images/tracks/tS2_" + stageName + ".bin"));

            for (i = 0; i < this.sector2Count[this.currentStage]; ++i) {
                for (j = 0; j < 2; ++j) {
                    this.sector2Points[i][j] = stream.readShort();
                }
            }

            stream.close();
            stream = new DataInputStream(this.getClass().getResourceAsStream("/images/tracks/tS12_" + stageName + ".bin"));

            for (i = 0; i < this.sector12Count[this.currentStage]; ++i) {
                for (j = 0; j < 2; ++j) {
                    this.sector12Points[i][j] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException e) {
            System.out.println("Couldn't load track data");
            System.out.println(e.getMessage());
            return;
        }

        int i;
        int j;
        // Chasing gives each car its own checkpoint list and start line. The player uses the tS1_
        // points and the opponent the tS2_ points.
        if (this.gameMode == 0) {
            this.playerCheckpoints = this.sector1Points;
            this.opponentCheckpoints = this.sector2Points;

            for (i = 0; i < this.playerCheckpoints.length; ++i) {
                for (j = 0; j < this.playerCheckpoints[i].length; ++j) {
                    this.playerCheckpoints[i][j] *= 1000;
                }
            }

            for (i = 0; i < this.opponentCheckpoints.length; ++i) {
                for (j = 0; j < this.opponentCheckpoints[i].length; ++j) {
                    this.opponentCheckpoints[i][j] *= 1000;
                }
            }

            // The loop steps by 3 through the six values, writing two cells per patch table.
            for (i = 0; i < trackPatches0[this.currentStage].length; i += 3) {
                trackGrid[trackPatches0[this.currentStage][i]][trackPatches0[this.currentStage][i + 1]] = trackPatches0[this.currentStage][i + 2];
            }

            for (i = 0; i < trackPatches1[this.currentStage].length; i += 3) {
                trackGrid[trackPatches1[this.currentStage][i]][trackPatches1[this.currentStage][i + 1]] = trackPatches1[this.currentStage][i + 2];
            }

            this.playerStartX = playerStartPositions[this.currentStage][0];
            this.opponentStartX = opponentStartPositions[this.currentStage][0];
            this.playerX = this.playerStartX * 1000;
            this.playerY = playerStartPositions[this.currentStage][1] * 1000;
            this.opponentX = this.opponentStartX * 1000;
            this.opponentY = opponentStartPositions[this.currentStage][1] * 1000;
            this.playerLapDirection = playerLapDirections[this.currentStage];
            this.opponentLapDirection = opponentLapDirections[this.currentStage];
            this.playerHeading = playerStartHeadings[this.currentStage];
            opponentHeading = opponentStartHeadings[this.currentStage];
        } else {
            // both cars share the same checkpoints and start line
            this.playerCheckpoints = this.opponentCheckpoints = this.sector12Points;

            for (i = 0; i < this.playerCheckpoints.length; ++i) {
                for (j = 0; j < this.playerCheckpoints[i].length; ++j) {
                    this.playerCheckpoints[i][j] *= 1000;
                }
            }

            for (i = 0; i < this.trackPatches2[this.currentStage].length; i += 3) {
                trackGrid[trackPatches2[this.currentStage][i]][trackPatches2[this.currentStage][i + 1]] = trackPatches2[this.currentStage][i + 2];
            }

            this.playerStartX = this.opponentStartX = this.startPositionsMode1[this.currentStage][0];
            this.playerX = this.playerStartX * 1000;
            // For stage 1 at (520, 360) the player starts at y 350 and the opponent at y 370, on
            // the same x start line.
            this.playerY = (this.startPositionsMode1[this.currentStage][1] - 10) * 1000;
            this.opponentX = this.opponentStartX * 1000;
            this.opponentY = (this.startPositionsMode1[this.currentStage][1] + 10) * 1000;
            this.playerLapDirection = this.opponentLapDirection = this.sharedLapDirections[this.currentStage];
            this.playerHeading = opponentHeading = sharedStartHeadings[this.currentStage];
        }

        // The map is set only after patching, so collision tests see the patched cells.
        this.trackMap.setMap(trackGrid);
        this.aiWaypoint = 0;
        this.opponentTrackIndex = 1;
        this.playerTrackIndex = 1;

        for (i = 0; i < this.aiPath.length; ++i) {
            for (j = 0; j < this.aiPath[i].length; ++j) {
                this.aiPath[i][j] *= 1000;
            }
        }

        this.overtakeSeconds = 0;
        this.overtakeHundredths = 0;
        this.lapSeconds = 0;
        this.lapHundredths = 0;
        this.lastLapSeconds = 0;
        this.lastLapHundredths = 0;
        this.bestLapHundredths = 0;
        // Seeding 100 s makes the first lap's comparison total 10000 hundredths.
        this.bestLapSeconds = 100;
        this.lapCompleted = false;
        opponentCrossedLine = false;
        playerCrossedLine = false;
        this.overtakeState = 0;
        this.opponentLapCount = 1;
        this.playerLapCount = 1;
        this.playerSpeed = 0;
        opponentSpeed = 0;

        // The player car is drawn at a fixed point: centre minus half the 21-pixel sprite.
        this.carDrawX = centerX - 10;
        this.carDrawY = centerY - 10;
        // The Menu command is only present during the race, and inGameMenuAdded records that so it
        // is removed exactly once.
        gameCanvas.addCommand(commandInGameMenu);
        inGameMenuAdded = true;

        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                playStage();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 50L);
    }

    /**
     * One 50 ms race tick. Both cars accelerate, and the player's heading follows the input flags
     * while the opponent's follows AI(). Each car then makes the same move, collision and
     * goal-tile step. Lap progress is checked for the player and then the opponent, and the gap
     * and lap timers advance before the status is drawn.
     */
    public void playStage() {
        if (this.pauseDepth <= 0) {
            int nextX;
            int nextY;

            if (this.playerSpeed < 6000) {
                this.playerSpeed += 100;
            }

            if (this.opponentSpeed < 6000) {
                this.opponentSpeed += 100;
            }

            // Each held direction subtracts brakeAmount separately, so holding both at speeds
            // above the threshold subtracts it twice while the heading stays the same.
            if (this.turningLeft) {
                this.playerHeading = (this.playerHeading + this.steerStepLeft) % 360;
                if (this.playerSpeed > this.slowdownThreshold) {
                    this.playerSpeed -= this.brakeAmount;
                }
            }

            if (this.turningRight) {
                this.playerHeading = (this.playerHeading + this.steerStep) % 360;
                if (this.playerSpeed > this.slowdownThreshold) {
                    this.playerSpeed -= this.brakeAmount;
                }
            }

            if (!this.turningLeft && !this.turningRight) {
                // snap the heading to the 15 degree grid
                this.playerHeading /= 15;
                this.playerHeading *= 15;
            }

            nextX = this.playerX + this.playerSpeed * this.cosTable[this.playerHeading / 15] / 1000;
            nextY = this.playerY + this.playerSpeed * this.sinTable[this.playerHeading / 15] / 1000;
            this.tileCoords[0] = nextX / 1000;
            this.tileCoords[1] = nextY / 1000;
            if (this.trackMap.isBlocked(this.tileCoords)) {
                this.playerSpeed /= 2;
                this.tileCoords[0] = this.playerX / 1000;
                if (this.trackMap.isBlocked(this.tileCoords)) {
                    this.tileCoords[0] = nextX / 1000;
                    this.tileCoords[1] = this.playerY / 1000;
                    if (!this.trackMap.isBlocked(this.tileCoords)) {
                        this.playerX = nextX;
                    }
                } else {
                    this.playerY = nextY;
                }
            } else {
                this.playerX = nextX;
                this.playerY = nextY;
                if (this.trackMap.isGoalTile(this.tileCoords[0], this.tileCoords[1]) && this.playerSpeed > 500) {
                    this.playerSpeed = this.playerSpeed * 5 / 6;
                }
            }

            // The opponent steers the same way as on the main screen: one 10-degree step toward
            // its current waypoint.
            int turn = this.AI();
            switch (turn) {
                case -1:
                    aiTurningLeft = true;
                    this.aiTurningRight = false;
                    break;
                case 0:
                    this.aiTurningLeft = false;
                    this.aiTurningRight = false;
                    break;
                case 1:
                    this.aiTurningLeft = false;
                    this.aiTurningRight = true;
            }

            if (aiTurningLeft) {
                opponentHeading = (opponentHeading + steerStepLeft) % 360;
            }

            if (aiTurningRight) {
                opponentHeading = (opponentHeading + steerStep) % 360;
            }

            nextX = opponentX + this.opponentSpeed * this.cosTable[opponentHeading / 15] / 1000;
            nextY = opponentY + this.opponentSpeed * this.sinTable[opponentHeading / 15] / 1000;
            this.tileCoords[0] = nextX / 1000;
            this.tileCoords[1] = nextY / 1000;
            if (this.trackMap.isBlocked(this.tileCoords)) {
                this.opponentSpeed /= 2;
                this.tileCoords[0] = opponentX / 1000;
                if (this.trackMap.isBlocked(this.tileCoords)) {
                    this.tileCoords[0] = nextX / 1000;
                    this.tileCoords[1] = opponentY / 1000;
                    if (!this.trackMap.isBlocked(this.tileCoords)) {
                        opponentX = nextX;
                    }
                } else {
                    opponentY = nextY;
                }
            } else {
                opponentX = nextX;
                opponentY = nextY;
                if (this.trackMap.isGoalTile(this.tileCoords[0], this.tileCoords[1]) && this.opponentSpeed > 500) {
                    this.opponentSpeed = this.opponentSpeed * 5 / 6;
                }
            }

            // The player is checked first. Either call can call exitPlayStage, which swaps the
            // scheduled task, but the rest of this tick still runs and draws the status.
            this.trackProgress();
            this.trackProgress2();
            // The gap timer runs only while one car is a lap ahead. It restarts from zero each
            // time a car goes ahead.
            if (this.overtakeState != 0) {
                this.overtakeHundredths += 5;
                if (this.overtakeHundredths == 100) {
                    ++this.overtakeSeconds;
                    this.overtakeHundredths = 0;
                }
            }

            // 20 ticks of 5 hundredths make one second at the 50 ms period.
            this.lapHundredths += 5;
            if (this.lapHundredths == 100) {
                ++this.lapSeconds;
                this.lapHundredths = 0;
            }
            gameCanvas.drawStatus();
        }

    }

    /**
     * A lost race costs a life before the coast-down. The Menu command is removed so the menu
     * cannot be opened after the finish.
     */
    public void exitPlayStage() {
        if (this.winner == 2) {
            --this.livesLeft;
        }

        if (inGameMenuAdded) {
            gameCanvas.removeCommand(commandInGameMenu);
            inGameMenuAdded = false;
        }

        this.enterPlayAfterGoal();
    }

    public void enterPlayAfterGoal() {
        stageTicks = 0;

        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                playAfterGoal();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 50L);
    }

    /**
     * Coasts both cars to a stop after the finish, taking 100 off each speed per tick with no
     * steering or lap tracking. From 6000 a car stops after 60 ticks. On the 101st tick, about 5 s
     * in, it moves on, and that tick still completes its movement and draw.
     */
    public void playAfterGoal() {
        if (this.pauseDepth <= 0) {
            ++this.stageTicks;
            if (this.stageTicks > 100) {
                this.exitPlayAfterGoal();
            }

            if (this.playerSpeed > 100) {
                this.playerSpeed -= 100;
            } else {
                this.playerSpeed = 0;
            }

            if (this.opponentSpeed > 100) {
                this.opponentSpeed -= 100;
            } else {
                this.opponentSpeed = 0;
            }

            int nextX = this.playerX + this.playerSpeed * this.cosTable[this.playerHeading / 15] / 1000;
            int nextY = this.playerY + this.playerSpeed * this.sinTable[this.playerHeading / 15] / 1000;
            this.tileCoords[0] = nextX / 1000;
            this.tileCoords[1] = nextY / 1000;
            if (this.trackMap.isBlocked(this.tileCoords)) {
                this.playerSpeed /= 2;
                this.tileCoords[0] = this.playerX / 1000;
                if (this.trackMap.isBlocked(this.tileCoords)) {
                    this.tileCoords[0] = nextX / 1000;
                    this.tileCoords[1] = this.playerY / 1000;
                    if (!this.trackMap.isBlocked(this.tileCoords)) {
                        this.playerX = nextX;
                    }
                } else {
                    this.playerY = nextY;
                }
            } else {
                this.playerX = nextX;
                this.playerY = nextY;
                if (this.trackMap.isGoalTile(this.tileCoords[0], this.tileCoords[1]) && this.playerSpeed > 500) {
                    this.playerSpeed = this.playerSpeed * 5 / 6;
                }
            }

            nextX = opponentX + this.opponentSpeed * this.cosTable[opponentHeading / 15] / 1000;
            nextY = opponentY + this.opponentSpeed * this.sinTable[opponentHeading / 15] / 1000;
            this.tileCoords[0] = nextX / 1000;
            this.tileCoords[1] = nextY / 1000;
            if (this.trackMap.isBlocked(this.tileCoords)) {
                this.opponentSpeed /= 2;
                this.tileCoords[0] = opponentX / 1000;
                if (this.trackMap.isBlocked(this.tileCoords)) {
                    this.tileCoords[0] = nextX / 1000;
                    this.tileCoords[1] = opponentY / 1000;
                    if (!this.trackMap.isBlocked(this.tileCoords)) {
                        opponentX = nextX;
                    }
                } else {
                    opponentY = nextY;
                }
            } else {
                opponentX = nextX;
                opponentY = nextY;
                if (this.trackMap.isGoalTile(this.tileCoords[0], this.tileCoords[1]) && this.opponentSpeed > 500) {
                    this.opponentSpeed = this.opponentSpeed * 5 / 6;
                }
            }

            this.gameCanvas.drawResults();
        }

    }

    /**
     * Decides where play goes after the coast-down. A quit returns to the main screen. A win
     * advances the stage, for example winning stage 3 with lastStage 3 gives stage 4 and the
     * congratulations screen. A loss with lives left replays the same stage, because currentStage
     * has not changed. Otherwise the game ends.
     */
    public void exitPlayAfterGoal() {
        if (inGameMenuAdded) {
            gameCanvas.removeCommand(this.commandInGameMenu);
            this.inGameMenuAdded = false;
        }

        // stage 100 marks a game quit from the in-game menu
        if (currentStage == 100) {
            this.enterMainScreen();
        } else if (this.winner == 1) {
            ++this.currentStage;
            if (this.currentStage > this.lastStage) {
                this.enterComplimenti();
            } else {
                this.enterStageIntro();
            }
        } else if (this.livesLeft > 0) {
            this.enterStageIntro();
        } else {
            this.enterGameOver();
        }
    }

    public void enterGameOver() {
        stageTicks = 0;

        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                gameOver();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 50L);
    }

    /**
     * Ends after 61 ticks, about 3 s at 50 ms. enterMainScreen cancels this task from inside its
     * own run, which lets the current run finish.
     */
    public void gameOver() {
        ++this.stageTicks;
        this.gameCanvas.drawGameOver();
        if (this.stageTicks > 60) {
            this.enterMainScreen();
        }
    }

    public void enterComplimenti() {
        stageTicks = 0;

        if (currentTask != null) {
            currentTask.cancel();
        }

        this.currentTask = new TimerTask() {
            public final void run() {
                complimenti();
            }
        };
        System.gc();
        this.timer.schedule(this.currentTask, 0L, 50L);
    }

    /**
     * Shows for 81 ticks, about 4 s, then always goes on to the game-over screen.
     */
    public void complimenti() {
        ++this.stageTicks;
        this.gameCanvas.drawComplimenti();
        if (this.stageTicks > 80) {
            this.enterGameOver();
        }

    }

    /**
     * Expects x and y to be non-negative. The slope is kept as the integer y*10/x. Ratios up to 20
     * use the fine table, for example x 10 and y 5 give 5 and 27 degrees. Ratios 21 to 90 use the
     * coarse table, for example 35 gives index 1 and 72 degrees. Ratios 21 to 29 share index 0 at
     * 63 degrees. A larger ratio, or x equal to 0, returns 90.
     */
    public int primoQuadrante(int x, int y) {
        int ratio = 0;
        if (x != 0) {
            if ((ratio = y * 10 / x) <= 20) {
                return this.arctanTableLow[ratio];
            }

            if (ratio <= 90) {
                return this.arctanTableHigh[ratio / 10 - 2];
            }
        }

        return 90;
    }

    /**
     * Folds any vector into the first quadrant and mirrors the angle back, giving 0 to 360 in the
     * same clockwise, y-down sense as the headings. For example, x -10 and y 5 give 180 - 27 =
     * 153. A small negative y with positive x can return exactly 360, which the wrap in AI()
     * treats the same as 0.
     */
    public int arctan(int x, int y) {
        return x >= 0 ? (y >= 0 ? this.primoQuadrante(x, y) : 360 - this.primoQuadrante(x, -y)) : (y >= 0 ? 180 - this.primoQuadrante(-x, y) : 180 + this.primoQuadrante(-x, -y));
    }

    /**
     * Returns -1 to steer left, 1 to steer right, or 0 to keep straight, for the next step toward
     * aiWaypoint. A stopped car gets 0 and does not advance the waypoint.
     */
    public int AI() {
        if (this.opponentSpeed == 0) {
            return 0;
        }
        // Differences are taken in thousandths and then cut to whole pixels before squaring, so
        // the squares stay well within int range for track-sized distances.
        int dx = this.aiPath[this.aiWaypoint][0] - this.opponentX;
        int dy = this.aiPath[this.aiWaypoint][1] - this.opponentY;
        int ix = dx / 1000;
        int iy = dy / 1000;
        int dist2 = ix * ix + iy * iy;
        int turnCmd = 0;
        // Within 5 pixels (25 = 5²) the waypoint counts as reached and the car holds its heading
        // on that tick.
        boolean reached = dist2 < 25;
        if (reached) {
            this.aiWaypoint = (this.aiWaypoint + 1) % this.aiPath.length;
        } else {
            int targetAngle = arctan(ix, iy);
            // The difference is wrapped into -180 to 180 so the car turns the short way. For
            // example, target 10 and heading 350 give -340, which wraps to +20, so the car turns
            // right.
            int diff = targetAngle - opponentHeading;
            if (diff > 180) {
                diff = -360 + diff;
            } else if (diff < -180) {
                diff = 360 + diff;
            }
            // Differences within ±10 degrees give 0. This matches the 10-degree step, so the car
            // does not swing back and forth across the target.
            boolean needLeft = diff < -10;
            if (!needLeft) {
                boolean needRight = diff > 10;
                if (needRight) {
                    turnCmd = 1;
                }
            } else {
                turnCmd = -1;
            }
        }
        return turnCmd;
    }

    /**
     * Advances the player through its checkpoints, each counting within 40 pixels (1600 = 40²).
     * Once the index wraps back to 1, the lap is counted the first time the car's x passes its
     * start x in the lap direction. A lap records the times, may end the race and updates the lead
     * state.
     */
    public void trackProgress() {
        int dx = this.playerCheckpoints[this.playerTrackIndex][0] - this.playerX;
        int dy = this.playerCheckpoints[this.playerTrackIndex][1] - this.playerY;
        int ix = dx / 1000;
        int iy = dy / 1000;
        int dist2 = ix * ix + iy * iy;
        boolean nearCheckpoint = dist2 <= 1600;
        if (nearCheckpoint) {
            this.playerTrackIndex = (this.playerTrackIndex + 1) % this.playerCheckpoints.length;
            if (this.playerTrackIndex == 1) {
                this.playerCrossedLine = true;
            }
        }
        if (this.playerCrossedLine) {
            int px = this.playerX / 1000;
            int startPx = this.playerStartX;
            // Multiplying both sides by the direction flips the test for -1. With direction -1 and
            // start 200, a pixel x of 199 gives -199 ≥ -200, so the lap counts.
            if (this.playerLapDirection * px >= this.playerLapDirection * startPx) {
                this.playerCrossedLine = false;
                ++this.playerLapCount;
                this.lastLapHundredths = this.lapHundredths;
                this.lastLapSeconds = this.lapSeconds;
                this.lapCompleted = true;
                // Passing totalLaps (10) means the lap count has reached 11, so the player has
                // finished and wins. The code after this still runs for the same lap.
                if (this.playerLapCount > this.totalLaps) {
                    this.winner = 1;
                    this.exitPlayStage();
                }
                // Both totals are in hundredths. A lap of 45 s 35 gives 4535, which beats the
                // seeded 10000 and becomes the best lap.
                int lastTotal = this.lastLapSeconds * 100 + this.lapHundredths;
                int bestTotal = this.bestLapHundredths + this.bestLapSeconds * 100;
                if (lastTotal < bestTotal) {
                    this.bestLapHundredths = this.lapHundredths;
                    this.bestLapSeconds = this.lapSeconds;
                }
                this.lapSeconds = 0;
                this.lapHundredths = 0;
                // When the player's lap count goes ahead and nobody is marked ahead, the lead is
                // recorded and the gap timer restarts. A lead held by the opponent ends once the
                // player's count reaches the opponent's target.
                if (this.overtakeState == 0 && this.playerLapCount > this.opponentLapCount) {
                    this.overtakeHundredths = 0;
                    this.overtakeSeconds = 0;
                    this.overtakeState = 1;
                    this.gapSignDigit = 12;
                    this.overtakeTarget = this.playerLapCount;
                } else if (this.overtakeState == 2 && this.playerLapCount >= this.overtakeTarget) {
                    this.overtakeState = 0;
                }
            }
        }
    }

    /**
     * Mirrors trackProgress for the opponent's checkpoints and start line. It keeps no lap times,
     * sets winner 2 when the opponent finishes first, and records or clears the opponent's lead.
     */
    public void trackProgress2() {
        int dx = this.opponentCheckpoints[this.opponentTrackIndex][0] - this.opponentX;
        int dy = this.opponentCheckpoints[this.opponentTrackIndex][1] - this.opponentY;
        int ix = dx / 1000;
        int iy = dy / 1000;
        int dist2 = ix * ix + iy * iy;
        boolean nearCheckpoint = dist2 <= 1600;
        if (nearCheckpoint) {
            this.opponentTrackIndex = (this.opponentTrackIndex + 1) % this.opponentCheckpoints.length;
            if (this.opponentTrackIndex == 1) {
                this.opponentCrossedLine = true;
            }
        }
        if (this.opponentCrossedLine) {
            int px = this.opponentX / 1000;
            int startPx = this.opponentStartX;
            if (this.opponentLapDirection * px >= this.opponentLapDirection * startPx) {
                this.opponentCrossedLine = false;
                ++this.opponentLapCount;
                if (this.opponentLapCount > this.totalLaps) {
                    this.winner = 2;
                    this.exitPlayStage();
                }
                if (this.overtakeState == 0 && this.opponentLapCount > this.playerLapCount) {
                    this.overtakeHundredths = 0;
                    this.overtakeSeconds = 0;
                    this.overtakeState = 2;
                    this.gapSignDigit = 11;
                    this.overtakeTarget = this.opponentLapCount;
                } else if (this.overtakeState == 1 && this.opponentLapCount >= this.overtakeTarget) {
                    this.overtakeState = 0;
                }
            }
        }
    }

    /**
     * The sprite images hold only 0..75 degrees in 15 degree steps, one file per step. The
     * quadrant, angle/90, picks a rotation transform from quadrantTransforms: none, 90, 180 or 270
     * degrees. For example, angle 100 uses frame 0 rotated by 90 degrees.
     */
    public void drawCenteredCar(Graphics g, int angle, int carType) {
        // The same mapping as drawCar below, but drawn straight to a Graphics object at the fixed
        // screen spot carDrawX, carDrawY.
        int frame = (angle / 15) % 6;
        int transform = quadrantTransforms[angle / 90];
        g.drawRegion(carImages[carType][frame], 0, 0, 21, 21, transform, carDrawX, carDrawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Picks the frame and rotation the same way as drawCenteredCar, and centres the 21-pixel
     * sprite on (x, y) by subtracting 10.
     */
    public void drawCar(Painter target, int x, int y, int angle, int carType) {
        int frame = (angle / 15) % 6;
        int transform = quadrantTransforms[angle / 90];
        target.drawRegion(carImages[carType][frame], 0, 0, 21, 21, transform, x - 10, y - 10, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Dispatches by object identity. Only the instructions command and the in-game Menu command
     * raise pauseDepth here. The splash Menu command leaves the main-screen car running behind the
     * list.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == commandIstruzioni) {
            ++this.pauseDepth;
            this.infoShown = true;
            this.showInstructions();
            this.display.setCurrent(this.instructionsAlert);
        } else if (command == commandExit) {
            // An Exit press counts only when the instructions were opened, so pauseDepth is
            // lowered only once for each raise.
            if (infoShown) {
                --this.pauseDepth;
                this.infoShown = false;
                this.display.setCurrent(this.gameCanvas);
                hideInstructions();
            }
        } else if (command == commandSplashMenu) {
            this.display.setCurrent(this.splashMenuList);
        } else if (command == commandInGameMenu) {
            // The pause stays in place while the in-game menu or its alerts are shown.
            // menuCommand's first entry and the quit entry undo it.
            ++this.pauseDepth;
            this.display.setCurrent(this.inGameMenuList);
        } else if (command == commandAlertInDemoOK) {
            exitDemoStage();
        } else if (command == commandAlertInSplashOK) {
            this.display.setCurrent(this.splashMenuList);
        } else if (command == commandAlertInGameOK) {
            this.display.setCurrent(this.inGameMenuList);
        }

    }

    /**
     * Stores gameMode, currentStage and livesLeft as decimal strings in records 1, 2 and 3; record
     * IDs start at 1. For example, mode 1, stage 2 and 3 lives store "1", "2" and "3". On failure
     * the store is closed before returning.
     */
    public void saveGame() {
        RecordStore store = null;
        try {
            // On first use three placeholder records are added, so that setRecord has IDs 1 to 3
            // to overwrite.
            if ((store = RecordStore.openRecordStore("gameLandaZa 1.0", true)).getNumRecords() == 0) {
                // create the three records that are overwritten below
                byte[] initial = "crea".getBytes();
                store.addRecord(initial, 0, initial.length);
                store.addRecord(initial, 0, initial.length);
                store.addRecord(initial, 0, initial.length);
            }

            byte[] bytes = Integer.toString(gameMode).getBytes();
            store.setRecord(1, bytes, 0, bytes.length);
            bytes = Integer.toString(this.currentStage).getBytes();
            store.setRecord(2, bytes, 0, bytes.length);
            bytes = Integer.toString(this.livesLeft).getBytes();
            store.setRecord(3, bytes, 0, bytes.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("Record store failed!");
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException closeFailed) {
            }
        }

    }

    /**
     * Returns true only when the store has records and the stored stage is above 0. Only then are
     * the mode and lives read, so a false result leaves them as they were.
     */
    public boolean loadGame() {
        boolean loaded = false;

        try {
            RecordStore store;
            // Opening with create set to true makes an empty store if none exists, and that case
            // reports no saved game.
            if ((store = RecordStore.openRecordStore("gameLandaZa 1.0", true)).getNumRecords() != 0) {
                byte[] record = store.getRecord(2);
                this.currentStage = Integer.valueOf(new String(record));
                if (this.currentStage > 0) {
                    record = store.getRecord(1);
                    this.gameMode = Integer.valueOf(new String(record));
                    record = store.getRecord(3);
                    this.livesLeft = Integer.valueOf(new String(record));
                    loaded = true;
                }
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("Record load failed!");
        }

        return loaded;
    }

    /**
     * Handles a selection from one of the two menus: 0 for the splash menu and 1 for the in-game
     * menu, with branches keyed to the order of entries appended in startApp.
     */
    public void menuCommand(int menu) {
        switch (menu) {
            case 0:
                switch (this.splashMenuList.getSelectedIndex()) {
                    case 0:
                        this.display.setCurrent(this.gameCanvas);
                        return;
                    case 1:
                        this.display.setCurrent(this.gameCanvas);
                        // Starting a game goes back to the canvas and on to mode choice, which
                        // also cancels the main-screen task.
                        this.exitScreenStage();
                        return;
                    case 2:
                        // If nothing could be loaded, an alert is shown whose OK returns to the
                        // splash menu.
                        if (!this.loadGame()) {
                            this.resultAlert = new Alert(messages[11]);
                            this.resultAlert.setString(messages[12]);
                            this.resultAlert.addCommand(this.commandAlertInSplashOK);
                            this.resultAlert.setCommandListener(this);
                            this.resultAlert.setTimeout(Alert.FOREVER);
                            this.display.setCurrent(this.resultAlert);
                            return;
                        }

                        this.display.setCurrent(this.gameCanvas);
                        this.gameCanvas.removeCommand(this.commandIstruzioni);
                        this.gameCanvas.removeCommand(this.commandSplashMenu);
                        // A loaded game skips mode choice and restarts the saved stage with the
                        // saved mode and lives.
                        this.enterStageIntro();
                        return;
                    case 3:
                        // The MIDlet ends here, so falling into the default case only returns.
                        this.fExit();
                    default:
                        return;
                }
            case 1:
                switch (this.inGameMenuList.getSelectedIndex()) {
                    case 0:
                        // Closing the menu undoes the pause added when it opened, and the race
                        // resumes.
                        --this.pauseDepth;
                        this.display.setCurrent(this.gameCanvas);
                        return;
                    case 1:
                        // The pause is kept, because the alert's OK returns to the in-game menu
                        // rather than to the race.
                        this.saveGame();
                        this.resultAlert = new Alert(messages[13]);
                        this.resultAlert.setString(messages[14]);
                        this.resultAlert.addCommand(this.commandAlertInGameOK);
                        this.resultAlert.setCommandListener(this);
                        this.resultAlert.setTimeout(Alert.FOREVER);
                        this.display.setCurrent(this.resultAlert);
                        return;
                    case 2:
                        // Forces the end-of-game path through the stage 100 marker, and undoes
                        // the pause only once the main screen has replaced the play task.
                        this.display.setCurrent(this.gameCanvas);
                        this.currentStage = 100;
                        this.exitPlayAfterGoal();
                        --this.pauseDepth;
                        return;
                    case 3:
                        this.fExit();
                    default:
                        return;
                }
            default:
        }
    }
}
