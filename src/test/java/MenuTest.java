/*
 * Drives the MIDlet through the harness's key, command and type helpers to check the post-game
 * prompt, name entry, the top five table and the main menu pages. Saved data is read back by
 * building a fresh HighScores or NameEntryForm, which load what the running MIDlet stored. A fresh
 * run ended by gameOver totals 470, and screen state 2 is the main menu throughout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The submit prompt, name entry, the menu pages, sound, exit and what
 * is saved, with the rules they rest on.
 */
public class MenuTest extends MidletHarness
{
    /**
     * Yes opens name entry with submission, No opens it without when the total beats one
     * of the top five, and goes straight to the main menu when it beats none
     */
    @Test
    public void submitPromptYesAndNo() throws Exception
    {
        toMainMenu();
        gameOver();
        // '*' answers Yes on the submit prompt.
        key('*');
        assertEquals(app.nameEntryForm, app.display.getCurrent());
        assertTrue(app.nameEntryForm.submitted);
        // Cancel leaves name entry for the main menu whichever answer opened it.
        command("Cancel");
        assertEquals(app.menuCanvas, app.display.getCurrent());
        assertEquals(2, app.menuCanvas.screenState);

        gameOver();
        // '#' is No; the fresh table's entries of 0 are below 470, so name entry still opens, only
        // without submission.
        key('#');
        assertEquals(app.nameEntryForm, app.display.getCurrent());
        assertFalse(app.nameEntryForm.submitted);
        command("Cancel");

        // 470 merely equals the fifth entry, so it beats none: a tie earns no place, and No skips
        // name entry for the main menu.
        app.highScores.scores = new int[]
        { 900, 800, 700, 600, 470 };
        gameOver();
        key('#');
        assertEquals(2, app.menuCanvas.screenState);
        assertEquals(app.menuCanvas, app.display.getCurrent());
    }

    /**
     * OK with an empty name keeps the form and stores nothing; with a name the top five
     * takes the score and the profile and table are saved, then the submit form or main menu
     * shows; Cancel on the submit form returns to the main menu
     */
    @Test
    public void nameEntryStoresTheScoreAndProfile() throws Exception
    {
        toMainMenu();
        gameOver();
        key('#');
        // OK with the name field still empty, so nothing is written: the first score stays 0 and
        // no profile exists.
        command("OK");
        assertEquals(app.nameEntryForm, app.display.getCurrent());
        assertEquals(0, app.highScores.scores[0]);
        assertNull(app.highScores.profile);

        type(0, "Red");
        type(1, "red@fin.example");
        type(2, "NZ");
        command("OK");
        assertEquals(app.menuCanvas, app.display.getCurrent());
        assertEquals(2, app.menuCanvas.screenState);
        // A fresh HighScores reads what OK stored, so these checks see the saved record, not the
        // MIDlet's in-memory copy.
        SharkAttackSE1.HighScores saved = new SharkAttackSE1.HighScores();
        assertEquals(470, saved.scores[0]);
        assertEquals("Red", saved.names[0]);
        // The profile keeps name, email and country, each followed by "::".
        assertEquals("Red::red@fin.example::NZ::", saved.profile);

        gameOver();
        // The name entry fields keep their text from the last OK, so Yes then OK submits without
        // retyping.
        key('*');
        command("OK");
        assertEquals(app.scoreSubmitForm, app.display.getCurrent());
        // The details and score sit in one StringItem, hence a single '|' from text().
        assertEquals("Name: Red\nEmail: red@fin.example\nContrystr: NZ\nScore: 470\n|", text(app.scoreSubmitForm));
        command("Cancel");
        assertEquals(app.menuCanvas, app.display.getCurrent());
        // Cancel also empties the submit form, leaving no items.
        assertEquals("", text(app.scoreSubmitForm));
    }

    /**
     * The top five takes a new score below the first lower one, names moving with their
     * scores, and an equal older score stays ahead
     */
    @Test
    public void topFiveInsertKeepsOrder() throws Exception
    {
        app.highScores.scores = new int[]
        { 50, 40, 30, 20, 10 };
        app.highScores.names = new String[]
        { "A", "B", "C", "D", "E" };
        toMainMenu();
        gameOver();
        key('#');
        // The score is read when OK is pressed, not at game over: the prompt judged 470 and opened
        // name entry, and 35 is what gets placed.
        app.gameCanvas.totalScore = 35;
        type(0, "New");
        command("OK");
        // 35 lands below 40 at index 2; C and D move down one place with their scores, and E's 10
        // drops out.
        assertArrayEquals(new int[]
        { 50, 40, 35, 30, 20 }, app.highScores.scores);
        assertArrayEquals(new String[]
        { "A", "B", "New", "C", "D" }, app.highScores.names);

        gameOver();
        key('#');
        app.gameCanvas.totalScore = 40;
        type(0, "Eq");
        command("OK");
        // 40 ties B's 40 and lands after it, so New and C move down and D's 20 drops out.
        assertArrayEquals(new int[]
        { 50, 40, 40, 35, 30 }, app.highScores.scores);
        assertArrayEquals(new String[]
        { "A", "B", "Eq", "New", "C" }, app.highScores.names);
    }

    /**
     * Top Score, Instructions and About show, and '5' goes back
     */
    @Test
    public void topScoreInstructionsAndAboutPagesGoBack() throws Exception
    {
        toMainMenu();
        // Indexes of Top Score, Instructions and About; opening item n shows screen state 10 + n,
        // so 13, 11 and 15.
        int[] items =
        { 3, 1, 5 };
        for (int i = 0; i < items.length; i++)
        {
            // '8' steps down and wraps at the end, so every item is reached and the loop ends.
            while (app.menuCanvas.menuCursor != items[i])
            {
                key('8');
            }
            key('5');
            assertEquals(10 + items[i], app.menuCanvas.screenState);
            // Paints the page once so its drawing runs before leaving it.
            paint();
            key('5');
            assertEquals(2, app.menuCanvas.screenState);
        }
    }

    /**
     * The sound item toggles its label
     */
    @Test
    public void soundItemToggles() throws Exception
    {
        toMainMenu();
        // Two steps down reach item 2, the sound item.
        key('8');
        key('8');
        key('5');
        assertEquals("Sound OFF", app.menuCanvas.mainMenuItems[2]);
        // Toggling leaves the main menu up instead of opening a page.
        assertEquals(2, app.menuCanvas.screenState);
        key('5');
        assertEquals("Sound ON", app.menuCanvas.mainMenuItems[2]);
    }

    /**
     * Exit on the main menu or on the game menu destroys the MIDlet
     */
    @Test
    public void exitDestroysTheMidlet() throws Exception
    {
        toMainMenu();
        // '2' steps up from the first item and wraps to the last, Exit, item 6 as StartTest shows.
        key('2');
        key('5');
        // A destroyed MIDlet is no longer the host's current one; the settle inside key returns
        // early for the same reason.
        assertFalse(MIDletBridge.getCurrentMIDlet() == app);

        // The MIDlet from the @Before step is gone, so a second one is started here.
        startMidlet();
        toMainMenu();
        startGame();
        // '*' in play opens the game menu, where '2' again wraps to its last item, Exit.
        key('*');
        key('2');
        key('5');
        tick(1);
        assertFalse(MIDletBridge.getCurrentMIDlet() == app);
    }

    /**
     * The top five, the unlocked maps and the profile are read back as a restart reads
     * them, and the profile refills the name entry fields unless a value held "::"
     */
    @Test
    public void savedDataSurvivesARestart() throws Exception
    {
        toMainMenu();
        startGame();
        // Finishing map 0 and pressing '5' twice saves map 1 as unlocked and plays it, so the
        // total holds map 0's score plus this run's.
        finishMap();
        key('5');
        key('5');
        die();
        key('#');
        type(0, "Red");
        type(1, "red@fin.example");
        type(2, "NZ");
        command("OK");

        // Replacing highScores with a fresh read acts as a restart: only what reached the record
        // store survives.
        app.highScores = new SharkAttackSE1.HighScores();
        assertEquals(1, app.highScores.level);
        assertEquals("Red", app.highScores.names[0]);
        assertEquals(app.gameCanvas.totalScore, app.highScores.scores[0]);
        // A new NameEntryForm fills its three fields from the saved profile.
        SharkAttackSE1.NameEntryForm form = new SharkAttackSE1.NameEntryForm(app);
        assertEquals("Red", ((TextField) form.get(0)).getString());
        assertEquals("red@fin.example", ((TextField) form.get(1)).getString());
        assertEquals("NZ", ((TextField) form.get(2)).getString());

        gameOver();
        key('#');
        // A name holding "::", the profile's separator, keeps the stored profile from reading back
        // as three values; though "NZ" was still in the country field when OK saved, only that
        // field's coming back empty is checked.
        type(0, "Red::Fin");
        type(1, "red.fin@reef.example");
        command("OK");
        app.highScores = new SharkAttackSE1.HighScores();
        form = new SharkAttackSE1.NameEntryForm(app);
        assertEquals("", ((TextField) form.get(2)).getString());
    }
}
