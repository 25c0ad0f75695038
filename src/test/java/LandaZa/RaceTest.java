/*
 * Races every stage in both modes through playStage, once with the player idle so the opponent
 * wins and once with the test steering the player along the AI's own path so the player wins.
 * steerPlayer runs before each playStage tick and sets only the two turning flags, so the game's
 * own movement code drives the car. A separate test checks that the opponent keeps lapping track 0
 * on the main screen.
 */
package LandaZa;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RaceTest extends Harness {

    @Test
    public void theOpponentKeepsLappingTrackZeroOnTheMainScreen() throws Exception {
        // A lap is counted each time aiWaypoint falls back to 0 from another index, and 3000 ticks
        // must give at least three.
        this.toMainScreen();
        int laps = 0;
        for (int tick = 0; tick < 3000; ++tick) {
            int before = this.game.aiWaypoint;
            this.game.mainScreenStage();
            if (this.game.aiWaypoint == 0 && before != 0) {
                ++laps;
            }
        }
        assertTrue("laps " + laps, laps >= 3);
    }

    @Test
    public void everyStageInBothModesIsRacedToTenLaps() throws Exception {
        for (int stage = 1; stage <= this.game.lastStage; ++stage) {
            for (int mode = 0; mode < 2; ++mode) {
                String race = "stage " + stage + " mode " + mode;
                this.enterRace(stage, mode);
                this.stepUntilNextStage(this.game::playStage, 10000);
                assertEquals(race, 2, this.game.winner);
                // In the idle race the opponent's count of 11 means ten laps done, while the
                // player stays at 1.
                assertEquals(race, 11, this.game.opponentLapCount);
                assertEquals(race, 1, this.game.playerLapCount);

                this.enterRace(stage, mode);
                // The first target is the waypoint most nearly ahead, so the car does not turn
                // back toward waypoint 0 if that lies behind it.
                this.playerWaypoint = this.waypointAhead();
                this.stepUntilNextStage(() -> {
                    this.steerPlayer();
                    this.game.playStage();
                }, 10000);
                assertEquals(race, 1, this.game.winner);
                assertEquals(race, 11, this.game.playerLapCount);
                assertTrue(race, this.game.bestLapSeconds < 30);
                // The flags are cleared so the next race does not begin with the player already
                // turning.
                this.game.turningLeft = this.game.turningRight = false;
            }
        }
    }

    private int playerWaypoint;

    /** The AI path's waypoint most nearly straight ahead of the player, the nearest of equals. */
    private int waypointAhead() {
        int ahead = 0;
        // Any real facing score is at least about -1, so -2 lets the first waypoint always win.
        double best = -2;
        for (int k = 0; k < this.game.aiPath.length; ++k) {
            double dx = this.game.aiPath[k][0] - this.game.playerX;
            double dy = this.game.aiPath[k][1] - this.game.playerY;
            double d = Math.hypot(dx, dy);
            // The table values divided by 1000 and by the distance give the cosine between the
            // heading and the waypoint; subtracting d over 1e12 favours the nearer waypoint only
            // when two cosines are equal.
            double facing = (dx * this.game.cosTable[this.game.playerHeading / 15] + dy * this.game.sinTable[this.game.playerHeading / 15]) / 1000 / d - d / 1e12;
            if (facing > best) {
                best = facing;
                ahead = k;
            }
        }
        return ahead;
    }

    /** Steers the player along the AI path as a player would, turning within a 10 degree band. */
    private void steerPlayer() {
        int[][] path = this.game.aiPath;
        int px = this.game.playerX / 1000;
        int py = this.game.playerY / 1000;
        int dx = path[this.playerWaypoint][0] / 1000 - px;
        int dy = path[this.playerWaypoint][1] / 1000 - py;
        // Positions are kept in thousandths; within 40 whole units, since 40 squared is 1600, the
        // target moves on and wraps to 0 after the last waypoint.
        if (dx * dx + dy * dy < 1600) {
            this.playerWaypoint = (this.playerWaypoint + 1) % path.length;
        }
        int diff = this.game.arctan(dx, dy) - this.game.playerHeading;
        // Folds the difference into -180 to 180, so a target at 10 with heading 350 gives -340,
        // then 20, and the car turns right.
        diff = diff > 180 ? diff - 360 : diff < -180 ? diff + 360 : diff;
        this.game.turningLeft = diff < -10;
        this.game.turningRight = diff > 10;
    }
}
