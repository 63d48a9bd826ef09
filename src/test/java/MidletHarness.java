import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.Before;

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
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[]
        { "--rms", "memory", "--appclassloader", "system", "SharkAttackSE1" });
        app = (SharkAttackSE1) org.microemu.MIDletBridge.getCurrentMIDlet();
        app.timer.cancel();
        settle();
    }

    /**
     * Wait until the host has handled every repaint and event queued so far
     */
    protected void settle() throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch(1);
        app.display.callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    /**
     * Run timer ticks, letting the menu repaints that they ask for happen
     */
    protected void tick(int count) throws InterruptedException
    {
        for (int i = 0; i < count; i++)
        {
            app.tickTask.run();
            if (app.tickTask.mode == SharkAttackSE1.TickTask.UPDATE_NONE)
            {
                settle();
            }
        }
    }

    /**
     * Press and release a key on the shown canvas, then tick once
     */
    protected void key(int keyCode) throws InterruptedException
    {
        if (app.display.getCurrent() == app.gameCanvas)
        {
            app.gameCanvas.keyPressed(keyCode);
            app.gameCanvas.keyReleased(keyCode);
        }
        else
        {
            app.menuCanvas.keyPressed(keyCode);
        }
        tick(1);
    }

    /**
     * Paint the shown canvas into a 128 by 128 image
     */
    protected Image paint()
    {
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
        while (app.menuCanvas.screenState == 0)
        {
            tick(1);
        }
        key('5');
    }
}
