/*
 * Checks the game's rules one by one, calling methods directly with fields set by hand: tile
 * blocking and the goal, arctan's quadrants, the AI's turn choice and waypoint wrap, lap counting
 * with the best lap and the lead clock, where each race outcome leads, and saving and loading. The
 * lap and after-race tests halt the task each entry starts, so only the direct calls change state.
 */
package LandaZa;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RulesTest extends Harness {

    @Test
    public void tileMapBlocksWallsAndTheWallSideOfADiagonalAndFindsTheGoal() {
        // columns: wall, road, diagonal (eventTable row 9), goal
        this.game.trackMap.setMap(new int[][]{{0, 13, 9, 22}});
        // Points (45,2) and (59,0) both fall in the diagonal column, yet only the first is
        // blocked, so a diagonal tile blocks one side of its line.
        assertTrue(this.game.trackMap.isBlocked(new int[]{5, 5}));
        assertFalse(this.game.trackMap.isBlocked(new int[]{25, 15}));
        assertTrue(this.game.trackMap.isBlocked(new int[]{45, 2}));
        assertFalse(this.game.trackMap.isBlocked(new int[]{59, 0}));
        assertTrue(this.game.trackMap.isGoalTile(65, 5));
        assertFalse(this.game.trackMap.isGoalTile(25, 5));
    }

    @Test
    public void arctanCoversAllFourQuadrantsAndSteepSlopes() {
        // Each quadrant's diagonal maps to 45, 135, 225 or 315, so the result covers a full
        // circle; in primoQuadrante a large slope gives 90, and so does a dx of 0.
        assertEquals(45, this.game.arctan(10, 10));
        assertEquals(135, this.game.arctan(-10, 10));
        assertEquals(225, this.game.arctan(-10, -10));
        assertEquals(315, this.game.arctan(10, -10));
        assertEquals(63, this.game.primoQuadrante(10, 25));
        assertEquals(90, this.game.primoQuadrante(10, 100));
        assertEquals(90, this.game.primoQuadrante(0, 5));
    }

    @Test
    public void aiTurnsTheShortWayHoldsInsideItsDeadBandAndWrapsItsPath() {
        this.game.aiPath = new int[][]{{200000, 150000}, {200000, 50000}, {200000, 100000}, {100000, 100000}};
        this.game.opponentX = 100000;
        this.game.opponentY = 100000;
        this.game.opponentHeading = 0;
        this.game.opponentSpeed = 0;
        // At speed 0 the AI does not turn whatever its target is.
        assertEquals(0, this.game.AI());
        this.game.opponentSpeed = 6000;
        // At speed 6000, a target to one side gives 1, one to the other side gives -1, and one
        // dead ahead gives 0.
        assertEquals(1, this.game.AI());
        this.game.aiWaypoint = 1;
        assertEquals(-1, this.game.AI());
        this.game.aiWaypoint = 2;
        assertEquals(0, this.game.AI());
        this.game.opponentHeading = 350;
        this.game.aiWaypoint = 0;
        // From heading 350 a target near 26 degrees gives 1, crossing 0 the short way instead of
        // turning 324 degrees the other way.
        assertEquals(1, this.game.AI());
        this.game.aiWaypoint = 3;
        // Waypoint 3 sits on the opponent's own position, so it counts as reached and the index
        // wraps from 3 to 0 on a four-point path.
        assertEquals(0, this.game.AI());
        assertEquals(0, this.game.aiWaypoint);
    }

    @Test
    public void lapsCountInBothDirectionsWithTheBestLapAndTheLeadClock() throws Exception {
        // stage 1, Chasing: the player laps westward over x = 200, the opponent eastward over 520
        this.enterRace(1, 0);
        // The first call at x 260000 marks the line as crossed and counts lap 1; moving to x
        // 200000 finishes the lap, making 12.50 the best lap, resetting the lap clock and setting
        // the lead state.
        this.game.playerTrackIndex = 0;
        this.game.playerX = 260000;
        this.game.playerY = 140000;
        this.game.lapSeconds = 12;
        this.game.lapHundredths = 50;
        this.game.trackProgress();
        assertTrue(this.game.playerCrossedLine);
        assertEquals(1, this.game.playerLapCount);
        this.game.playerX = 200000;
        this.game.trackProgress();
        assertEquals(2, this.game.playerLapCount);
        assertEquals(12, this.game.bestLapSeconds);
        assertEquals(50, this.game.bestLapHundredths);
        assertEquals(0, this.game.lapSeconds);
        assertEquals(1, this.game.overtakeState);
        assertEquals(12, this.game.gapSignDigit);

        // a slower lap keeps the best
        this.game.playerTrackIndex = 0;
        this.game.playerX = 260000;
        this.game.lapSeconds = 15;
        this.game.trackProgress();
        this.game.playerX = 190000;
        this.game.trackProgress();
        assertEquals(3, this.game.playerLapCount);
        // The slower 15-second lap is kept as the last lap, while 12 stays the best.
        assertEquals(15, this.game.lastLapSeconds);
        assertEquals(12, this.game.bestLapSeconds);

        // the lead clock runs in hundredths while one car leads
        this.game.overtakeHundredths = 95;
        // One tick takes 95 hundredths to exactly 100, which rolls over to 1 second and 0
        // hundredths.
        this.game.playStage();
        assertEquals(1, this.game.overtakeSeconds);
        assertEquals(0, this.game.overtakeHundredths);

        this.game.opponentTrackIndex = 0;
        this.game.opponentX = 460000;
        this.game.opponentY = 360000;
        this.game.trackProgress2();
        assertEquals(1, this.game.opponentLapCount);
        this.game.opponentX = 520000;
        this.game.trackProgress2();
        assertEquals(2, this.game.opponentLapCount);
        assertEquals(0, this.game.overtakeState);
    }

    @Test
    public void afterTheRaceQuitWinLastWinLossWithLivesAndLossWithoutEachGoTheirWay() throws Exception {
        // Each entry's task is identified by its class, so the outcome of exitPlayAfterGoal is
        // read from the class of the task it schedules.
        Class<?> intro = this.taskOf(this.game::enterStageIntro);
        Class<?> gameOver = this.taskOf(this.game::enterGameOver);
        Class<?> congratulations = this.taskOf(this.game::enterComplimenti);
        // A win on stage 1 goes to stage 2's intro, a win on stage 3 to congratulations, a loss
        // with lives left replays the stage, and a loss with no lives goes to game over.
        assertSame(intro, this.afterRace(1, 1, 3));
        assertEquals(2, this.game.currentStage);
        assertSame(congratulations, this.afterRace(3, 1, 3));
        assertSame(intro, this.afterRace(2, 2, 1));
        assertEquals(2, this.game.currentStage);
        assertSame(gameOver, this.afterRace(2, 2, 0));
        this.afterRace(100, 2, 3);
        assertEquals(0, this.game.currentStage);
        assertTrue(this.commandsOf(this.game.gameCanvas).contains(this.game.commandSplashMenu));
    }

    private Class<?> taskOf(Runnable enter) throws InterruptedException {
        enter.run();
        // Halting each new task leaves the timer idle before the next case is set up.
        this.halt();
        return this.game.currentTask.getClass();
    }

    private Class<?> afterRace(int stage, int winner, int lives) throws InterruptedException {
        this.game.currentStage = stage;
        this.game.winner = winner;
        this.game.livesLeft = lives;
        return this.taskOf(this.game::exitPlayAfterGoal);
    }

    @Test
    public void savedGameRoundTripsAndAnEmptyOrStageZeroStoreLoadsNothing() {
        this.game.currentStage = 7;
        // A fresh in-memory store has nothing saved, so loadGame returns false and leaves
        // currentStage untouched.
        assertFalse(this.game.loadGame());
        assertEquals(7, this.game.currentStage);

        this.game.gameMode = 1;
        this.game.currentStage = 3;
        this.game.livesLeft = 1;
        this.game.saveGame();
        this.game.gameMode = 0;
        this.game.currentStage = 0;
        this.game.livesLeft = 3;
        assertTrue(this.game.loadGame());
        assertEquals(1, this.game.gameMode);
        assertEquals(3, this.game.currentStage);
        assertEquals(1, this.game.livesLeft);

        this.game.currentStage = 0;
        this.game.saveGame();
        // A saved stage of 0 also counts as nothing to load.
        assertFalse(this.game.loadGame());
    }
}
