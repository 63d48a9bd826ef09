/*
 * Ticks the splash into the intro page, then checks the main menu's first item and its cursor
 * wrap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The splash, the intro page and the main menu.
 */
public class StartTest extends MidletHarness
{
    /**
     * The splash bar fills into the intro page, '5' opens the main menu, and its cursor wraps
     */
    @Test
    public void splashIntroAndMainMenu() throws Exception
    {
        assertEquals(app.menuCanvas, app.display.getCurrent());
        int ticks = 0;
        // Capped at 20 ticks, so a splash that never ends fails the assertion instead of looping.
        while (app.menuCanvas.screenState == 0 && ticks < 20)
        {
            tick(1);
            ticks++;
        }
        assertTrue("the bar fills in 14 paints", ticks > 0 && ticks <= 14);
        assertEquals(1, app.menuCanvas.screenState);
        paint();

        key('5');
        assertEquals(2, app.menuCanvas.screenState);
        int[] row = new int[118 * 15];
        // The block where the first item is drawn.
        paint().getRGB(row, 0, 118, 5, 9, 118, 15);
        boolean white = false;
        for (int i = 0; i < row.length; i++)
        {
            white |= (row[i] & 0xFFFFFF) == 0xFFFFFF;
        }
        assertTrue("the first item is written in white", white);

        // -1 moves up, wrapping from item 0 to the last, 6; -2 moves down, back to 0.
        key(-1);
        assertEquals(6, app.menuCanvas.menuCursor);
        key(-2);
        assertEquals(0, app.menuCanvas.menuCursor);
    }
}
