/*
 * Plays the game through the harness, either by keys and counted ticks or by writing positions,
 * energy and timers straight into GameCanvas fields so that an event happens on the next tick.
 * Each test starts at the splash, reaches play with startGame, and reads results from GameCanvas,
 * MenuCanvas or fresh HighScores reads of the saved data. States used: 10 story, 20 map select, 21
 * map screen, 24 submit prompt, 3 game menu; in play '4' and '6' move left and right, '2' up, -2
 * down, '*' opens the game menu and '#' pauses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From Start Game through play, level complete, game over, pause and the game menu,
 * with the rules they rest on.
 */
public class PlayTest extends MidletHarness
{
    /**
     * Start Game leads through the story pages and the map screens into play
     */
    @Test
    public void startGameLeadsThroughStoryAndMapsIntoPlay() throws Exception
    {
        toMainMenu();
        key('5');
        assertEquals(10, app.menuCanvas.screenState);
        key('8');
        // On the story, '8' pages forward and '2' back.
        assertEquals(1, app.menuCanvas.pageIndex);
        key('2');
        assertEquals(0, app.menuCanvas.pageIndex);
        key('5');
        assertEquals(20, app.menuCanvas.screenState);
        key('5');
        assertEquals(21, app.menuCanvas.screenState);
        key('5');
        assertEquals(app.gameCanvas, app.display.getCurrent());
        // Entering play switches the tick task to game mode.
        assertEquals(SharkAttackSE1.TickTask.UPDATE_GAME, app.tickTask.mode);
        tick(1);
        assertEquals(4, app.gameCanvas.scrollX);
    }

    /**
     * The keys move the shark within its bounds, the scene scrolls, the clock runs, the
     * HUD shows the energy, and hunger costs 5 energy every 140 ticks
     */
    @Test
    public void playMovesTheSharkWithinBoundsAndRunsTheClockAndHunger() throws Exception
    {
        toMainMenu();
        startGame();
        // Holding right for 25 ticks leaves the shark at x 90, its right bound, with the scroll
        // speed at 2.
        hold('6', 25);
        assertEquals(90, app.gameCanvas.sharkX);
        assertEquals(2, app.gameCanvas.scrollSpeed);
        // -2 is the host's down key; 30 ticks reach the bottom bound, y 110. At about ten ticks to
        // the second, the 55 ticks held so far show 5 seconds.
        hold(-2, 30);
        assertEquals(110, app.gameCanvas.sharkY);
        assertEquals(5, app.gameCanvas.seconds);
        int scroll = app.gameCanvas.scrollX;
        // Hunger strikes on the 140th tick counted from the holds: 25 + 30 + 84 is 139, so energy
        // is still the full 60, and one more takes 5, when the clock reads 14.
        tick(84);
        assertEquals(60, app.gameCanvas.energy);
        assertTrue(app.gameCanvas.scrollX != scroll);
        tick(1);
        assertEquals(55, app.gameCanvas.energy);
        assertEquals(14, app.gameCanvas.seconds);
        int[] bar = new int[1];
        // Samples one pixel of the HUD energy bar at x 6, y 123, compared without its alpha byte.
        paint().getRGB(bar, 0, 1, 6, 123, 1, 1);
        assertEquals(0xFF0013, bar[0] & 0xFFFFFF);

        // The other bounds: left at x -10, top at y 28.
        hold('4', 60);
        assertEquals(-10, app.gameCanvas.sharkX);
        hold('2', 50);
        assertEquals(28, app.gameCanvas.sharkY);
    }

    /**
     * Eating a swimmer gives 10 points and 5 energy, a barrel 5 and 5
     */
    @Test
    public void eatingSwimmersAndBarrels() throws Exception
    {
        toMainMenu();
        startGame();
        SharkAttackSE1.GameCanvas game = app.gameCanvas;
        // Energy below the full 60 leaves room for the 5 gained to show.
        game.energy = 40;
        // Offsets of 2 and 4 put the swimmer where the next tick counts it as eaten.
        game.swimmerX[0] = game.sharkX + 2;
        game.swimmerY[0] = game.sharkY + 4;
        tick(1);
        assertEquals(10, game.levelScore);
        assertEquals(45, game.energy);
        assertEquals(8, game.swimmerState[0]);

        // Waits until hurt is false again before the barrel check.
        while (game.hurt)
        {
            tick(1);
        }
        game.energy = 40;
        game.barrelX[0] = game.sharkX;
        game.barrelY[0] = game.sharkY + 4;
        tick(1);
        assertEquals(15, game.levelScore);
        assertEquals(45, game.energy);
        // An eaten barrel goes back to x 210, beyond the 128-wide screen.
        assertEquals(210, game.barrelX[0]);
    }

    /**
     * Map select goes up only to the last map unlocked, and down to the first
     */
    @Test
    public void mapSelectStopsAtTheLastUnlockedMapAndAtZero() throws Exception
    {
        // Level 1 unlocks maps 0 and 1 only.
        app.highScores.level = 1;
        toMainMenu();
        key('5');
        key('5');
        // At map select '2' steps up; the second press stays at map 1.
        key('2');
        key('2');
        assertEquals(1, app.menuCanvas.mapSelection);
        key('8');
        key('8');
        assertEquals(0, app.menuCanvas.mapSelection);
    }

    /**
     * Each map has its own hazards: corals on maps 1 and 3, the fish on 2 and 3, the bomb on 3
     */
    @Test
    public void eachMapHasItsOwnHazards() throws Exception
    {
        // Rows are maps 0 to 3, columns the energy lost to coral, bomb and fish; 0 means that
        // hazard does nothing on that map even when placed on the shark.
        int[][] losses =
        { { 0, 0, 0 }, { 5, 0, 0 }, { 0, 0, 5 }, { 5, 10, 5 } };
        app.highScores.level = 3;
        toMainMenu();
        // Only one '5' here: each round's first '5' takes the story to map select, and each round
        // ends back at the story.
        key('5');
        for (int map = 0; map < 4; map++)
        {
            key('5');
            while (app.menuCanvas.mapSelection < map)
            {
                key('2');
            }
            key('5');
            key('5');
            SharkAttackSE1.GameCanvas game = app.gameCanvas;

            game.coralX[0] = game.sharkX;
            game.coralY[0] = game.sharkY;
            assertEquals("coral on map " + map, losses[map][0], lossOfOneTick());
            // Moves the coral far off so its contact adds nothing to the bomb and fish checks.
            game.coralX[0] = -200;

            game.bombX = game.sharkX + 5;
            game.bombY = game.sharkY + 1;
            assertEquals("bomb on map " + map, losses[map][1], lossOfOneTick());

            game.fishX = game.sharkX + 2;
            game.fishY = game.sharkY + 4;
            assertEquals("fish on map " + map, losses[map][2], lossOfOneTick());

            // Game menu, New Game, then a tick to show the story again for the next round.
            key('*');
            key('8');
            key('5');
            tick(1);
        }
    }

    /**
     * The energy lost in one tick, from full
     */
    private int lossOfOneTick() throws InterruptedException
    {
        // Refilling to 60 first makes the loss 60 minus what is left.
        app.gameCanvas.energy = 60;
        tick(1);
        return 60 - app.gameCanvas.energy;
    }

    /**
     * At the finish the bonuses are added; '5' unlocks, saves and plays the next map, and
     * after the last map the submit prompt shows
     */
    @Test
    public void levelCompleteUnlocksTheNextMapUntilTheSubmitPrompt() throws Exception
    {
        toMainMenu();
        startGame();
        SharkAttackSE1.GameCanvas game = app.gameCanvas;
        // With 3:30 on the clock and eventTick at 18 the time bonus comes to 390, and full energy
        // gives a health bonus of 600; 710 + 390 + 600 makes the level's 1700.
        game.minutes = 3;
        game.seconds = 30;
        game.eventTick = 18;
        game.finishX = 51;
        tick(1);
        assertTrue(game.levelComplete);
        assertEquals(710, game.distance);
        assertEquals(390, game.timeBonus);
        assertEquals(600, game.healthBonus);
        assertEquals(1700, game.levelScore);
        // On the first map the total equals the level score.
        assertEquals(1700, game.totalScore);
        paint();

        for (int map = 1; map < 4; map++)
        {
            // '5' on the level-complete screen saves the unlocked map, read back by a fresh
            // HighScores, and opens its map screen.
            key('5');
            assertEquals(21, app.menuCanvas.screenState);
            assertEquals(map, app.menuCanvas.mapSelection);
            assertEquals(map, new SharkAttackSE1.HighScores().level);
            key('5');
            assertEquals(app.gameCanvas, app.display.getCurrent());
            finishMap();
        }
        // After map 3, the last, '5' opens the submit prompt instead of another map.
        key('5');
        assertEquals(24, app.menuCanvas.screenState);
        assertEquals(app.menuCanvas, app.display.getCurrent());
    }

    /**
     * Finishing an earlier map again keeps the later maps unlocked
     */
    @Test
    public void replayingAnEarlierMapKeepsTheLaterMapsUnlocked() throws Exception
    {
        app.highScores.level = 3;
        toMainMenu();
        startGame();
        finishMap();
        key('5');
        // Finishing map 0 would unlock only map 1; the saved level keeps the higher 3.
        assertEquals(3, new SharkAttackSE1.HighScores().level);
    }

    /**
     * With no energy left the run is scored by the ground covered, the shark sinks, and
     * '5' on the game-over screen opens the submit prompt
     */
    @Test
    public void gameOverSinksTheSharkThenOpensTheSubmitPrompt() throws Exception
    {
        toMainMenu();
        startGame();
        SharkAttackSE1.GameCanvas game = app.gameCanvas;
        // 74 and no energy end the run on the next tick with 470 points of ground, the whole total
        // of a first run.
        game.finishX = 74;
        game.energy = 0;
        tick(1);
        assertTrue(game.gameOver);
        assertEquals(470, game.distance);
        assertEquals(470, game.totalScore);
        // '5' while the shark is still sinking keeps the game screen.
        key('5');
        assertEquals(app.gameCanvas, app.display.getCurrent());
        // Only once the shark reaches y 150 does '5' move on.
        while (game.sharkY < 150)
        {
            tick(1);
        }
        paint();
        key('5');
        assertEquals(24, app.menuCanvas.screenState);
        assertEquals(app.menuCanvas, app.display.getCurrent());
    }

    /**
     * '#' pauses the play and resumes it, and a pause and resume by the platform keep it
     */
    @Test
    public void poundPausesAndResumes() throws Exception
    {
        toMainMenu();
        startGame();
        // key() ticks once after the press, so scrollX is read after that paused tick, and five
        // more leave it unchanged.
        key('#');
        int scroll = app.gameCanvas.scrollX;
        tick(5);
        assertEquals(scroll, app.gameCanvas.scrollX);
        paint();
        // On resume, the key's own tick already moves the scroll.
        key('#');
        assertFalse(app.gameCanvas.scrollX == scroll);

        // A platform pause and resume put the game canvas back on the display.
        app.pauseApp();
        app.startApp();
        settle();
        assertEquals(app.gameCanvas, app.display.getCurrent());
    }

    /**
     * The game menu continues the game, goes to the main menu whose first item continues
     * it too, and starts a new game at the story
     */
    @Test
    public void gameMenuContinuesOrStartsAgain() throws Exception
    {
        toMainMenu();
        startGame();
        // Five ticks right leave the shark at x 60, a position checked after each return to play.
        hold('6', 5);
        key('*');
        assertEquals(3, app.menuCanvas.screenState);
        assertEquals(app.menuCanvas, app.display.getCurrent());
        key('5');
        tick(1);
        assertEquals(app.gameCanvas, app.display.getCurrent());
        assertEquals(SharkAttackSE1.TickTask.UPDATE_GAME, app.tickTask.mode);
        assertEquals(60, app.gameCanvas.sharkX);

        key('*');
        // Game menu item 2 leads to the main menu, whose first item then reads Continue Game.
        key('8');
        key('8');
        key('5');
        assertEquals(2, app.menuCanvas.screenState);
        assertEquals("Continue Game", app.menuCanvas.mainMenuItems[0]);
        key('5');
        tick(1);
        assertEquals(app.gameCanvas, app.display.getCurrent());
        assertEquals(60, app.gameCanvas.sharkX);

        key('*');
        // Item 1 starts a new game, which after a tick shows the story again.
        key('8');
        key('5');
        tick(1);
        assertEquals(10, app.menuCanvas.screenState);
        assertEquals(app.menuCanvas, app.display.getCurrent());
        key('5');
        assertEquals(20, app.menuCanvas.screenState);
    }
}
