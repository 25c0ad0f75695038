/*
 * Drives the game through its screens and stage tasks as a player would, starting from the demo
 * alert that Harness leaves showing. Each test issues commands, menu rows or keys, then calls the
 * stage methods by hand with stepUntilNextStage and checks the MIDlet's fields. Calling them by
 * hand depends on halt having cancelled the timer's task first, so only the test thread advances a
 * stage. Tick counts are asserted within a range of one because the timer may have run a stage
 * once before halt stopped it.
 */
package LandaZa;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameMenuList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class JobsTest extends Harness {

    @Test
    public void splashShowsForFiveTicksThenTheMainScreen() throws Exception {
        // OK on the demo alert starts the splash task on the timer, and halt stops it so the loop
        // below is the only thing that advances the splash.
        this.command(this.game.commandAlertInDemoOK);
        this.halt();
        // splashStage is called until currentTask changes, capped at 10 calls; the splash hands
        // over after five ticks, or four if the timer already ran one.
        int ticks = this.stepUntilNextStage(this.game::splashStage, 10);
        assertTrue(ticks >= 4 && ticks <= 5);
        // After the handover the splash image is released and the main screen has loaded stage 0,
        // whose track grid the test expects to hold 28 rows.
        assertNull(this.game.cancerImage);
        assertEquals(0, this.game.currentStage);
        assertEquals(28, this.game.trackGrid.length);
    }

    @Test
    public void mainScreenRunsTheOpponentAndCarriesInstructionsAndMenu() throws Exception {
        this.toMainScreen();
        assertTrue(this.commandsOf(this.game.gameCanvas).contains(this.game.commandIstruzioni));
        assertTrue(this.commandsOf(this.game.gameCanvas).contains(this.game.commandSplashMenu));
        int startX = this.game.opponentX;
        boolean blinkOff = false;
        // Over 30 ticks stageTicks must pass 20 at some point and still end below 25, so the
        // counter has to go back down inside the run.
        for (int tick = 0; tick < 30; ++tick) {
            this.game.mainScreenStage();
            blinkOff |= this.game.stageTicks > 20;
        }
        assertTrue(this.game.opponentX > startX);
        assertTrue(blinkOff && this.game.stageTicks < 25);
    }

    @Test
    public void instructionsPauseAndExitResumes() throws Exception {
        this.toMainScreen();
        this.command(this.game.commandIstruzioni);
        Alert instructions = this.game.instructionsAlert;
        this.waitForCurrent(instructions);
        assertEquals("Instructions", instructions.getTitle());
        int x = this.game.opponentX;
        // With the instructions alert up, a main-screen tick leaves opponentX where it was, so
        // showing the alert pauses the stage.
        this.game.mainScreenStage();
        assertEquals(x, this.game.opponentX);

        // Exit restores the canvas, brings pauseDepth back to 0 and clears instructionsAlert,
        // after which a tick moves the opponent again.
        this.command(this.game.commandExit);
        this.waitForCurrent(this.game.gameCanvas);
        assertEquals(0, this.game.pauseDepth);
        assertNull(this.game.instructionsAlert);
        this.game.mainScreenStage();
        assertTrue(this.game.opponentX != x);
    }

    @Test
    public void mainMenuClosesContinuesWithNoSaveAndLeaves() throws Exception {
        this.toMainScreen();
        // Row 0 closes the menu back to the canvas; row 2 is Continue, and since Harness starts
        // the host with an in-memory record store, nothing is saved and an alert says so.
        this.choose(this.game.commandSplashMenu, 0);
        this.waitForCurrent(this.game.gameCanvas);

        this.choose(this.game.commandSplashMenu, 2);
        Alert noSave = this.game.resultAlert;
        this.waitForCurrent(noSave);
        assertEquals("There is no saved game!", noSave.getString());
        // OK on that alert returns to the main menu, menuId 0, and row 3 leaves the game, after
        // which the bridge no longer reports this MIDlet as current.
        this.command(this.game.commandAlertInSplashOK);
        assertEquals(0, this.waitForMenu().menuId);
        this.select(3);
        assertNotSame(this.game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void mainMenuStartGameGoesToTheModeChoice() throws Exception {
        this.toMainScreen();
        // Row 1 starts a game: lives go to 3 and the main screen's Menu command is removed; one
        // ModeChoice call then shows mode 0 selected first.
        this.choose(this.game.commandSplashMenu, 1);
        this.waitForCurrent(this.game.gameCanvas);
        this.halt();
        assertEquals(3, this.game.livesLeft);
        assertFalse(this.commandsOf(this.game.gameCanvas).contains(this.game.commandSplashMenu));
        this.game.ModeChoice();
        assertEquals(0, this.game.selectedMode);
    }

    @Test
    public void modeChoicePicksWithUpAndDownAndFireStartsStageOne() throws Exception {
        this.toMainScreen();
        // FIRE on the main screen also starts a game, and a single mainScreenStage tick is enough
        // for it to hand over to the mode choice.
        this.press(Canvas.FIRE);
        this.stepUntilNextStage(this.game::mainScreenStage, 1);
        assertEquals(3, this.game.livesLeft);

        // Each key press is acted on by the next ModeChoice call: DOWN selects mode 1, UP goes
        // back to 0, and DOWN with FIRE commits gameMode 1 at stage 1 in one call.
        this.press(Canvas.DOWN);
        this.game.ModeChoice();
        assertEquals(1, this.game.selectedMode);
        this.press(Canvas.UP);
        this.game.ModeChoice();
        assertEquals(0, this.game.selectedMode);
        this.press(Canvas.DOWN);
        this.press(Canvas.FIRE);
        this.stepUntilNextStage(this.game::ModeChoice, 1);
        assertEquals(1, this.game.gameMode);
        assertEquals(1, this.game.currentStage);
    }

    @Test
    public void stageIntroShowsNineTicksThenLoadsTheRace() throws Exception {
        // The intro can be entered directly with currentStage set; after nine ticks it loads stage
        // 2, whose grid has 26 rows, and adds the in-game Menu command.
        this.game.currentStage = 2;
        this.game.enterStageIntro();
        this.halt();
        int ticks = this.stepUntilNextStage(this.game::introStage, 20);
        assertTrue(ticks >= 8 && ticks <= 9);
        assertEquals(26, this.game.trackGrid.length);
        assertTrue(this.commandsOf(this.game.gameCanvas).contains(this.game.commandInGameMenu));
    }

    @Test
    public void finishLetsBothCarsCoastAndALossCostsALife() throws Exception {
        // The player never steers, and with the opponent already at 10 laps it finishes first:
        // winner 2, one life lost, and the in-game Menu command taken off during the finish.
        this.game.livesLeft = 3;
        this.enterRace(1, 0);
        this.game.opponentLapCount = 10;
        this.stepUntilNextStage(this.game::playStage, 5000);
        assertEquals(2, this.game.winner);
        assertEquals(2, this.game.livesLeft);
        assertFalse(this.commandsOf(this.game.gameCanvas).contains(this.game.commandInGameMenu));

        // The after-goal phase lasts about 100 ticks, and by its end both speeds have come down to
        // zero.
        int ticks = this.stepUntilNextStage(this.game::playAfterGoal, 200);
        assertTrue(ticks >= 100 && ticks <= 101);
        assertEquals(0, this.game.playerSpeed);
        assertEquals(0, this.game.opponentSpeed);
        // lives are left, so the same stage begins again
        this.stepUntilNextStage(this.game::introStage, 20);
        // The intro reloads stage 1, and opponentLapCount back at 1 shows the race state was reset
        // for the new attempt.
        assertEquals(1, this.game.currentStage);
        assertEquals(1, this.game.opponentLapCount);

        // the best lap keeps two digits of hundredths: 12.05, not 12.5
        java.util.List<Object> digits = new ArrayList<>();
        // The proxy painter records the second argument of each call drawn from the digit font
        // image and ignores all other drawing; with 5 hundredths the last two recorded offsets
        // must be those for digit 0 and digit 5.
        this.game.gameCanvas.painter = (LandaZa_2.Painter) Proxy.newProxyInstance(LandaZa_2.Painter.class.getClassLoader(), new Class[]{LandaZa_2.Painter.class}, (painter, method, args) -> {
            if (args != null && args[0] == this.game.fontNumbersImage) {
                digits.add(args[1]);
            }
            return null;
        });
        this.game.bestLapSeconds = 12;
        this.game.bestLapHundredths = 5;
        this.game.gameCanvas.drawResults();
        assertEquals(Arrays.asList(this.game.digitOffsets[0], this.game.digitOffsets[5]), digits.subList(digits.size() - 2, digits.size()));
    }

    @Test
    public void winningTheLastStageShowsCongratulationsThenGameOverThenTheMainScreen() throws Exception {
        // Lap count, line flag and position are preset so that one playStage tick ends the race
        // with the player ahead; the after-goal phase then moves currentStage to 4, one past stage
        // 3.
        this.enterRace(3, 0);
        this.game.playerLapCount = 10;
        this.game.playerCrossedLine = true;
        this.game.playerX = 100000;
        this.stepUntilNextStage(this.game::playStage, 1);
        this.stepUntilNextStage(this.game::playAfterGoal, 200);
        assertEquals(4, this.game.currentStage);
        // Congratulations runs for 80 ticks and game over for 60, after which the game is back on
        // the main screen at stage 0 with its Menu command.
        int ticks = this.stepUntilNextStage(this.game::complimenti, 200);
        assertTrue(ticks >= 80 && ticks <= 81);
        ticks = this.stepUntilNextStage(this.game::gameOver, 200);
        assertTrue(ticks >= 60 && ticks <= 61);
        assertEquals(0, this.game.currentStage);
        assertTrue(this.commandsOf(this.game.gameCanvas).contains(this.game.commandSplashMenu));
    }

    @Test
    public void inGameMenuPausesClosesSavesQuitsAndLeaves() throws Exception {
        this.toMainScreen();
        this.game.livesLeft = 2;
        this.enterRace(2, 1);
        // Row 0 of the in-game menu closes it and leaves no pause behind.
        this.choose(this.game.commandInGameMenu, 0);
        this.waitForCurrent(this.game.gameCanvas);
        assertEquals(0, this.game.pauseDepth);

        // Row 1 saves; while the result alert is showing, a play tick does not move the player.
        this.choose(this.game.commandInGameMenu, 1);
        int x = this.game.playerX;
        this.game.playStage();
        assertEquals(x, this.game.playerX);
        Alert saved = this.game.resultAlert;
        this.waitForCurrent(saved);
        assertEquals("Game saved.", saved.getString());
        // OK on the save alert returns to the in-game menu, menuId 1.
        this.command(this.game.commandAlertInGameOK);
        GameMenuList menu = this.waitForMenu();
        assertEquals(1, menu.menuId);
        // Quit game is held while it adds the main screen's Menu command, with track 0's shorter
        // AI path already in place: a play tick that comes then finds the race still paused
        this.game.aiWaypoint = this.game.aiPointCount[2] - 1;
        CountDownLatch adding = new CountDownLatch(1);
        CountDownLatch ticked = new CountDownLatch(1);
        Command splashMenu = this.game.commandSplashMenu;
        // getPriority blocks only on the thread named quit: adding signals that Quit game has
        // reached the Menu command, and ticked holds it there until the test's play tick is done.
        this.game.commandSplashMenu = new Command(splashMenu.getLabel(), splashMenu.getCommandType(), splashMenu.getPriority()) {
            public int getPriority() {
                if (Thread.currentThread().getName().equals("quit")) {
                    adding.countDown();
                    try {
                        ticked.await();
                    } catch (InterruptedException e) {
                    }
                }
                return super.getPriority();
            }
        };
        menu.setSelectedIndex(2, true);
        // Quit runs on its own thread so the test thread can run playStage while Quit is held
        // partway.
        Thread quit = new Thread(() -> menu.commandAction(List.SELECT_COMMAND, menu), "quit");
        quit.start();
        assertTrue(adding.await(5, TimeUnit.SECONDS));
        assertEquals(this.game.aiPointCount[0], this.game.aiPath.length);
        // The finally releases the quit thread even if playStage throws, so the join below cannot
        // wait forever.
        try {
            this.game.playStage();
        } finally {
            ticked.countDown();
        }
        quit.join();
        this.waitForCurrent(this.game.gameCanvas);
        this.halt();
        assertEquals(0, this.game.currentStage);
        assertEquals(0, this.game.pauseDepth);

        // Continue must restore the saved mode, stage and lives, overriding the values set just
        // before it.
        this.game.gameMode = 0;
        this.game.livesLeft = 3;
        this.choose(this.game.commandSplashMenu, 2);
        this.waitForCurrent(this.game.gameCanvas);
        this.halt();
        assertEquals(1, this.game.gameMode);
        assertEquals(2, this.game.currentStage);
        assertEquals(2, this.game.livesLeft);

        this.stepUntilNextStage(this.game::introStage, 20);
        // Row 3 of the in-game menu leaves the game, as row 3 of the main menu does.
        this.choose(this.game.commandInGameMenu, 3);
        assertNotSame(this.game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hostPauseFreezesTheRaceAndStartResumesIt() throws Exception {
        // A host pause through MIDletBridge freezes the player's position and the lap clock;
        // startApp clears the pause and leaves trackMap holding the same grid array.
        this.enterRace(1, 1);
        this.game.playStage();
        MIDletBridge.getMIDletAccess(this.game).pauseApp();
        int x = this.game.playerX;
        int hundredths = this.game.lapHundredths;
        this.game.playStage();
        assertEquals(x, this.game.playerX);
        assertEquals(hundredths, this.game.lapHundredths);

        MIDletBridge.getMIDletAccess(this.game).startApp();
        assertEquals(0, this.game.pauseDepth);
        assertSame(this.game.trackGrid, this.game.trackMap.map);
        this.game.playStage();
        assertTrue(this.game.playerX != x);
    }
}
