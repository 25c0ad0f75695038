/*
 * Checks the first screen, an Information alert that never times out, and that its OK drops the
 * alert and starts the splash, whose first tick loads its image while the main screen's track is
 * still unloaded.
 */
package LandaZa;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends Harness {

    @Test
    public void startShowsTheDemoInformationAndOkLeadsToTheSplash() throws Exception {
        Alert info = (Alert) this.game.display.getCurrent();
        assertEquals("Information", info.getTitle());
        assertEquals(Alert.FOREVER, info.getTimeout());

        this.command(this.game.commandAlertInDemoOK);
        this.waitForCurrent(this.game.gameCanvas);
        this.halt();
        assertNull(this.game.demoAlert);
        // the splash is running: its ticks count, and the main screen's track is not loaded yet
        assertTrue(this.game.stageTicks <= 1);
        assertNull(this.game.trackGrid);
        this.game.splashStage();
        assertTrue(this.game.stageTicks >= 1 && this.game.cancerImage != null);
    }
}
