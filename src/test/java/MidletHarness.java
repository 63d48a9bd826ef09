/*
 * Boots the MIDlet in the emulator's headless host with an in-memory record store, then cancels
 * its timer so that tests advance the game only by calling the tick task themselves. Key, command
 * and type feed input the way the host would, and each is followed by settle, so a test asserts on
 * the state after both the MIDlet and the host have reacted. Settle keeps the host's event thread
 * and the test thread in step by waiting for a serial call, which the display runs only after the
 * repaints and events queued before it.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Assert;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives it by its own keys and ticks.
 */
public abstract class MidletHarness
{
    /** The running MIDlet */
    protected SharkAttackSE1 app;

    /**
     * Start the MIDlet and stop its timer, so that the test counts the ticks
     */
    @Before
    public void startMidlet() throws Exception
    {
        // The system class loader lets the host run the same SharkAttackSE1 class the tests cast
        // to and read fields of.
        org.microemu.app.Headless.main(new String[]
        { "--rms", "memory", "--appclassloader", "system", "SharkAttackSE1" });
        app = (SharkAttackSE1) MIDletBridge.getCurrentMIDlet();
        // With the timer gone, time moves only through tick, so counts such as nine ticks before a
        // submission are exact.
        app.timer.cancel();
        settle();
    }

    /**
     * Wait until the host has handled every repaint and event queued so far, and those that
     * they queued in turn, or until the MIDlet is gone
     */
    protected void settle() throws InterruptedException
    {
        // Two rounds, because work that the first batch of events queues is only done by the time
        // a second serial call comes round.
        for (int round = 0; round < 2; round++)
        {
            final CountDownLatch done = new CountDownLatch(1);
            app.display.callSerially(new Runnable()
            {
                public void run()
                {
                    done.countDown();
                }
            });
            // Gives up after 250 waits of 20 ms, about five seconds, and carries on rather than
            // blocking forever.
            for (int wait = 0; wait < 250 && !done.await(20, TimeUnit.MILLISECONDS); wait++)
            {
                // Once Exit has destroyed the MIDlet there is nothing to wait for, so the exit
                // tests return here instead of sitting out the timeout.
                if (MIDletBridge.getCurrentMIDlet() != app)
                {
                    return;
                }
            }
        }
    }

    /**
     * Run timer ticks, letting the menu repaints that they ask for happen
     */
    protected void tick(int count) throws InterruptedException
    {
        for (int i = 0; i < count; i++)
        {
            // Runs the task body on the test thread in place of the cancelled timer.
            app.tickTask.run();
            // Game ticks skip the wait, so long holds cost no round trips to the host.
            if (app.tickTask.mode == SharkAttackSE1.TickTask.UPDATE_MENU)
            {
                settle();
            }
        }
    }

    /**
     * Press and release a key on the shown canvas, then tick once and let the host catch up
     */
    protected void key(int keyCode) throws InterruptedException
    {
        // Pressed and released before the tick, a key in play counts as one press, not a held key;
        // hold() keeps it down across ticks.
        if (app.display.getCurrent() == app.gameCanvas)
        {
            app.gameCanvas.keyPressed(keyCode);
            app.gameCanvas.keyReleased(keyCode);
        }
        else
        {
            app.menuCanvas.keyPressed(keyCode);
        }
        // The tick lets the MIDlet act on the key, and settle lets any screen switch reach the
        // display before the test reads it.
        tick(1);
        settle();
    }

    /**
     * Hold a key on the game canvas for a number of ticks
     */
    protected void hold(int keyCode, int ticks) throws InterruptedException
    {
        // No settle follows, so a screen change during the hold shows only after a later key or
        // settle.
        app.gameCanvas.keyPressed(keyCode);
        tick(ticks);
        app.gameCanvas.keyReleased(keyCode);
    }

    /**
     * Paint the shown canvas into a 128 by 128 image
     */
    protected Image paint()
    {
        // The returned image lets a test sample pixels, as the HUD and menu checks do.
        Image image = Image.createImage(128, 128);
        if (app.display.getCurrent() == app.gameCanvas)
        {
            app.gameCanvas.paint(image.getGraphics());
        }
        else
        {
            app.menuCanvas.paint(image.getGraphics());
        }
        return image;
    }

    /**
     * Go from the splash to the main menu
     */
    protected void toMainMenu() throws InterruptedException
    {
        // State 0 is the splash; ticks fill its bar until the intro page, state 1, and '5' then
        // opens the main menu.
        while (app.menuCanvas.screenState == 0)
        {
            tick(1);
        }
        key('5');
    }

    /**
     * Go from the main menu through the story and map screens into play on the map picked
     */
    protected void startGame() throws InterruptedException
    {
        // Main menu to story (10), story to map select (20), map select to the map screen (21) for
        // the chosen map, then into play.
        key('5');
        key('5');
        key('5');
        key('5');
    }

    /**
     * Play a run from the main menu until the energy is gone, then go on to the submit prompt
     */
    protected void gameOver() throws InterruptedException
    {
        startGame();
        die();
    }

    /**
     * Move the finish marker one step short of the line and play until the map is complete
     */
    protected void finishMap() throws InterruptedException
    {
        // 51 puts the finish within reach, as in PlayTest, and the loop runs until the completion
        // flag is set.
        app.gameCanvas.finishX = 51;
        while (!app.gameCanvas.levelComplete)
        {
            tick(1);
        }
    }

    /**
     * Cover 470 points of ground, run out of energy, sink, and go on from the game-over screen
     * to the submit prompt
     */
    protected void die() throws InterruptedException
    {
        // 74 leaves 470 points of ground covered, as PlayTest asserts, and zero energy ends the
        // run on the next tick.
        app.gameCanvas.finishX = 74;
        app.gameCanvas.energy = 0;
        // '5' does nothing on the game-over screen until the shark has sunk to y 150, so the loop
        // waits for that first.
        while (app.gameCanvas.sharkY < 150)
        {
            tick(1);
        }
        key('5');
    }

    /**
     * Fire a command of the shown screen the way the host's soft keys do
     */
    protected void command(String label) throws InterruptedException
    {
        // Commands come from the host's UI for the shown screen, so only one that screen offers
        // can be fired.
        DisplayAccess access = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
        for (Object ui : access.getCurrentUI().getCommandsUI())
        {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label))
            {
                access.commandAction(c, access.getCurrent());
                settle();
                return;
            }
        }
        // No label matched, so the test fails naming the screen that was shown.
        Assert.fail("no command " + label + " on " + access.getCurrent());
    }

    /**
     * Type into a field of the name entry form
     */
    protected void type(int field, String text)
    {
        ((TextField) app.nameEntryForm.get(field)).setString(text);
    }

    /**
     * The text of a form, one entry per item
     */
    protected String text(Form form)
    {
        // Every item must be a StringItem, else the cast throws; an empty form gives "".
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++)
        {
            // Each item's text is closed by '|', so one item reads as "text|".
            text.append(((StringItem) form.get(i)).getText()).append('|');
        }
        return text.toString();
    }
}
