package LandaZa;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameMenuList;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator as the host does, once for each test, and gives the tests
 * the game's own ways in: commands, menu rows, keys, and its stage methods stepped by hand.
 */
public abstract class Harness {

    public LandaZa_2 game;

    @Before
    public void startMIDlet() throws Exception {
        // The system class loader makes the emulator load LandaZa_2 from the test classpath, so
        // the cast below meets the same class. "memory" keeps record stores off disk; the
        // saved-game tests expect an empty store at start.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "LandaZa.LandaZa_2"});
        this.game = (LandaZa_2) MIDletBridge.getCurrentMIDlet();
        // Startup counts as done only once the demo alert is current.
        this.waitForCurrent(this.game.demoAlert);
    }

    @After
    public void stopTimer() {
        // A java.util.Timer thread outlives its MIDlet unless cancelled, and would keep running
        // stage tasks during later tests.
        this.game.timer.cancel();
    }

    /** Display.setCurrent takes effect on the host's event thread, so the tests wait for it. */
    public Displayable waitForCurrent(Displayable expected) throws InterruptedException {
        // 500 checks of 10 ms give the host up to about 5 s; after that the assertion reports the
        // wrong screen.
        for (int i = 0; i < 500 && this.game.display.getCurrent() != expected; ++i) {
            Thread.sleep(10);
        }
        assertSame(expected, this.game.display.getCurrent());
        return expected;
    }

    /** Cancels the running stage task and waits until a run that had already begun is over. */
    public void halt() throws InterruptedException {
        // cancel() does not stop a run already in progress.
        this.game.currentTask.cancel();
        final CountDownLatch done = new CountDownLatch(1);
        // A Timer runs its tasks one at a time on one thread, so this empty task runs only after
        // any stage run in progress has returned.
        this.game.timer.schedule(new TimerTask() {
            public void run() {
                done.countDown();
            }
        }, 0L);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Runs a stage method by hand until it hands over to the next stage, which is halted. */
    public int stepUntilNextStage(Runnable stage, int limit) throws InterruptedException {
        TimerTask task = this.game.currentTask;
        int ticks = 0;
        // A stage hands over by replacing currentTask, so identity shows the handover; limit ends
        // the loop if it never comes.
        while (this.game.currentTask == task && ticks < limit) {
            stage.run();
            ++ticks;
        }
        // The handover scheduled the next stage's task; halting it lets the caller step that stage
        // by hand too.
        this.halt();
        // The count includes the tick that handed over.
        return ticks;
    }

    public void command(javax.microedition.lcdui.Command command) {
        this.game.commandAction(command, this.game.display.getCurrent());
    }

    /** Waits for a menu to show, as after its command or an alert's OK. */
    public GameMenuList waitForMenu() throws InterruptedException {
        for (int i = 0; i < 500 && !(this.game.display.getCurrent() instanceof GameMenuList); ++i) {
            Thread.sleep(10);
        }
        // If no menu shows within about 5 s, the cast fails.
        return (GameMenuList) this.game.display.getCurrent();
    }

    /** Chooses a row of the menu shown, as a player does. */
    public void select(int row) throws InterruptedException {
        GameMenuList menu = this.waitForMenu();
        // The row is selected first so that SELECT_COMMAND finds it selected.
        menu.setSelectedIndex(row, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
    }

    /** Opens a menu with its command and chooses a row. */
    public void choose(javax.microedition.lcdui.Command menuCommand, int row) throws InterruptedException {
        this.command(menuCommand);
        this.select(row);
    }

    /** The commands a screen carries, as the host holds them. */
    public java.util.Vector commandsOf(Displayable screen) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection.
        java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (java.util.Vector) getCommands.invoke(screen);
    }

    public void press(int gameAction) {
        // keyPressed takes a key code, so the game action is mapped to this device's code first.
        this.game.gameCanvas.keyPressed(this.game.gameCanvas.getKeyCode(gameAction));
    }

    /** From the demo alert through the splash to the main screen, halted there. */
    public void toMainScreen() throws InterruptedException {
        this.command(this.game.commandAlertInDemoOK);
        // OK has already scheduled the splash; it is halted and stepped by hand instead. 10 leaves
        // room over its five ticks.
        this.halt();
        this.stepUntilNextStage(this.game::splashStage, 10);
    }

    /** Enters a race of the given stage and mode, halted before its first tick. */
    public void enterRace(int stage, int mode) throws InterruptedException {
        // Mode and stage are set before enterPlayStage starts the race.
        this.game.gameMode = mode;
        this.game.currentStage = stage;
        this.game.enterPlayStage();
        this.halt();
    }
}
