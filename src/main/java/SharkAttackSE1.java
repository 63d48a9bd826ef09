/*
 * Runs a small-screen shark game on MIDP, driven by one timer task that ticks every 60 ms. On each
 * tick it calls the menu canvas repaint, the game canvas frame update, or the tick handler of one
 * of the two network forms, as its mode field selects. Screens hand control to one another by
 * setting that mode, the menu canvas screenState and the Display's current displayable, and every
 * inner class reaches the others through the shared MIDlet reference. The game canvas scores a
 * finished level or a death into totalScore. The name entry form then inserts that total into the
 * local top five, which HighScores keeps in one record-store record with the unlocked level and
 * the player profile, and may pass it to the submit form for an HTTP request. The global score
 * form fetches a ranking over HTTP and parses it into a table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The SharkAttackSE1 MIDlet class.
 * 
 */
public class SharkAttackSE1 extends MIDlet
{
    /** The timer tick task */
    TickTask tickTask = new TickTask(this);

    /** The Timer instance */
    Timer timer = new Timer();

    /** The Display instance */
    Display display = Display.getDisplay(this);

    /** The Menu Canvas object */
    MenuCanvas menuCanvas = new MenuCanvas(this);

    /** Text rendering utility */
    TextRenderer textRenderer = new TextRenderer();

    /** The High Scores object */
    HighScores highScores;

    /** The Global Score Form object */
    GlobalScoreForm globalScoreForm;

    /** The Game Canvas object */
    GameCanvas gameCanvas;

    /** The Name Entry Form object */
    NameEntryForm nameEntryForm;

    /** The Score Submit Form object */
    ScoreSubmitForm scoreSubmitForm;

    /** Creates a new instance of SharkAttackSE1 */
    public SharkAttackSE1()
    {
        // Fonts are created before any screen can be painted; drawText and drawTextFont read them,
        // and the first paint comes after startApp makes the menu canvas current.
        textRenderer.initFonts();
        // HighScores reads the record store in its constructor, and it must exist before
        // NameEntryForm is built, because that form's constructor reads the saved profile from it
        // to prefill its text fields.
        highScores = new HighScores();
        // The forms and the game canvas keep this MIDlet reference and reach each other only
        // through its fields; during construction the one cross-read is NameEntryForm reading
        // highScores.
        globalScoreForm = new GlobalScoreForm(this);

        // All sprite images are loaded here once, so resetGame later only reloads the map
        // background and, for map 2, the rock images.
        gameCanvas = new GameCanvas(this);
        nameEntryForm = new NameEntryForm(this);
        scoreSubmitForm = new ScoreSubmitForm(this);
    }

    /**
     * Initialize and start the game
     */
    public void startApp()
    {
        // The timer ticks every 60 ms from the start. In UPDATE_MENU mode each tick repaints the
        // menu canvas that is shown next, which starts at screenState 0, the splash bar. A resume
        // after pauseApp finds a screen already shown and keeps the running timer and that screen.
        if (display.getCurrent() == null)
        {
            timer.schedule(tickTask, 0, 60);
            display.setCurrent(menuCanvas);
        }
    }

    /**
     * Pause the game
     */
    public void pauseApp()
    {
    }

    /**
     * Destroy game resources
     * 
     * @param unconditional
     *            Conditional termination flag
     */
    public void destroyApp(boolean unconditional)
    {
        // Cancelling the Timer stops all further ticks, so no screen advances after this; the
        // menu's exit state 16 calls this method right before notifyDestroyed.
        timer.cancel();
    }

    /**
     * The ScoreSubmitForm class
     */
    static class ScoreSubmitForm extends Form implements CommandListener
    {
        /** Reference to the main application */
        private SharkAttackSE1 app;

        /** Command to execute on "OK" action */
        private Command okCommand;

        /** Command to execute on "Cancel" action */
        private Command cancelCommand;

        /** Command to execute on "Retry" action */
        private Command retryCommand;

        /** Player name text field */
        private TextField nameField;

        /** Player name */
        private String playerName;

        /** Player score */
        private int score;

        /** The number of times we've tried submitting an http request */
        private int submitCount;

        /** Ticks to remain idle, before submitting a high score to the server */
        public int waitTicks;

        /**
         * Creates a new instance of ScoreSubmitForm
         */
        ScoreSubmitForm(SharkAttackSE1 midlet)
        {
            // The form starts empty; setResult appends the score summary and adds the OK command
            // each time a score is handed over.
            super("Submit Points");
            this.app = midlet;

            // OK, Try Again and Cancel are all created here, but only Cancel is attached now;
            // setResult adds OK, and a failed submission swaps OK for Try Again.
            okCommand = new Command("OK", Command.SCREEN, 1);
            retryCommand = new Command("Try Again", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            addCommand(cancelCommand);
            setCommandListener(this);
        }

        /**
         * Perform actions after each tick event
         */
        void onTick()
        {
            // waitTicks is 0 while idle. OK or Try Again sets it to 1, and each tick then adds
            // one, so the request goes out on the ninth tick after the press (1 to 10), about 540
            // ms at the 60 ms period. That gap lets the wait message be drawn before the blocking
            // HTTP call runs on the timer thread.
            if (waitTicks > 0)
            {
                waitTicks++;
            }

            // After a failed attempt waitTicks keeps counting past 10, so no second request is
            // sent until Try Again sets it back to 1; after a success the tick mode leaves
            // UPDATE_SCORE_SUBMIT_FORM and onTick stops being called.
            if (waitTicks == 10)
            {
                submitScore();
            }
        }

        /**
         * Percent-encode a value for use in a URL query
         * 
         * @param value
         *            The value to encode
         * @return String The encoded value
         */
        private static String encodeParam(String value) throws UnsupportedEncodingException
        {
            // The value becomes UTF-8 bytes and each byte is handled on its own, so a non-ASCII
            // character turns into several escapes; String.valueOf turns a null value into the
            // four letters null instead of throwing.
            byte[] bytes = String.valueOf(value).getBytes("UTF-8");
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++)
            {
                // Masking with 0xFF turns the signed byte into 0 to 255, so bytes of multi-byte
                // characters aren't negative when they index the hex digits; for example the byte
                // -61 becomes 0xC3.
                int ch = bytes[i] & 0xFF;
                // Letters, digits and the four marks - _ . @ pass through unchanged, so a name
                // like big_fish or an address made of those characters is sent as typed.
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_' || ch == '.' || ch == '@')
                {
                    sb.append((char) ch);
                }
                else
                {
                    // Any other byte becomes % plus two upper-case hex digits: for 0xC3 the high
                    // nibble 12 gives C and the low nibble 3 gives 3, so é, bytes C3 A9, is sent
                    // as %C3%A9, and a space would be %20.
                    sb.append('%');
                    sb.append("0123456789ABCDEF".charAt(ch >> 4));
                    sb.append("0123456789ABCDEF".charAt(ch & 0x0F));
                }
            }
            return sb.toString();
        }

        /**
         * Submit High score
         */
        void submitScore()
        {
            try
            {
                // The query carries the game name, the player name with spaces turned into
                // underscores before encoding, the integer score, the series tag, and the email
                // and country held by the name entry form; a name like big fish goes out as
                // big_fish.
                HttpConnection conn = (HttpConnection) Connector.open("http://www.reefbyte.example/backend/scoresubmission.asp?game=SharkAttack&name="
                        + encodeParam(playerName.replace(' ', '_'))
                        + "&score="
                        + score
                        + "&series=SE1"
                        + "&email="
                        + encodeParam(app.nameEntryForm.email) + "&country=" + encodeParam(app.nameEntryForm.country));
                // Asking for the response code makes the connection send the request and wait for
                // the reply; the code isn't compared with anything, so any reply that arrives
                // without an exception takes the path below.
                conn.getResponseCode();
                conn.close();

                // Remove form elements
                while (size() > 0)
                {
                    // Deleting from the end empties the form of the summary, wait and failure
                    // items, so the next setResult starts from an empty form.
                    delete(size() - 1);
                }

                // Remove commands
                removeCommand(okCommand);
                // Cancel stays attached from the constructor; only OK and Try Again are removed
                // here, and setResult adds OK back for the next score.
                removeCommand(retryCommand);

                // Change to main menu
                app.menuCanvas.screenState = 2;
                // Switching the mode back to UPDATE_MENU stops the onTick calls and lets the timer
                // repaint the main menu, screenState 2, which becomes current on the next line.
                app.tickTask.mode = TickTask.UPDATE_MENU;
                app.display.setCurrent(app.menuCanvas);
            }
            catch (Exception e)
            {
                // Any failure, from opening the connection to reading the response, lands here;
                // the form then offers Try Again in place of OK and shows a single failure line.
                e.printStackTrace();

                removeCommand(okCommand);
                addCommand(retryCommand);

                // Remove form elements
                while (size() >= 1)
                {
                    delete(size() - 1);
                }

                // Resetting submitCount to 0 re-arms the guard in commandAction, so the first Try
                // Again press counts as 1 and starts a new countdown while further presses are
                // ignored.
                submitCount = 0;
                append("Connection Failed\n");
            }
        }

        /**
         * Respond to commands
         * 
         * @param c
         *            The command
         * @param d
         *            The displayable object
         */
        public void commandAction(Command c, Displayable d)
        {
            // Cancel works at any point: it empties the form, drops OK and Try Again, resets the
            // press count and returns to the main menu, so no old summary is left for the next
            // score.
            if (c == cancelCommand)
            {
                while (size() > 0)
                {
                    delete(size() - 1);
                }

                removeCommand(okCommand);
                removeCommand(retryCommand);
                submitCount = 0;

                // Change to main menu
                app.menuCanvas.screenState = 2;
                app.tickTask.mode = TickTask.UPDATE_MENU;
                app.display.setCurrent(app.menuCanvas);
            }
            else if (c == okCommand)
            {
                // submitCount counts presses since the last setResult or failure; only the press
                // that brings it to 1 starts the countdown, so repeated OK presses during the wait
                // don't queue extra requests.
                submitCount++;
                if (submitCount == 1)
                {
                    waitTicks = 1;
                    append("Submiting your score please wait...");
                }
            }
            else if (c == retryCommand)
            {
                submitCount++;
                if (submitCount == 1)
                {
                    waitTicks = 1;
                    // Everything after the first item is removed, which keeps the Connection
                    // Failed line on screen and drops any older wait message before a new one is
                    // appended.
                    while (size() > 1)
                    {
                        delete(size() - 1);
                    }
                    append("Submiting your score please wait...");
                }
            }
        }

        /**
         * Set High score result
         * 
         * @param score
         *            High score
         * @param name
         *            Name of high scorer
         */
        void setResult(int score, String name)
        {
            // NameEntryForm calls this just before showing the form. It clears both counters so
            // the first OK press starts a submission, and appends a fresh summary item, relying on
            // a success or Cancel to have emptied the form before.
            this.score = score;
            waitTicks = 0;
            submitCount = 0;
            playerName = name;
            // The summary reads email and country from NameEntryForm, which copied them from its
            // text fields just before calling this method, so the summary matches what will be
            // sent.
            append("Name: " + name + "\nEmail: " + app.nameEntryForm.email + "\nContrystr: " + app.nameEntryForm.country + "\nScore: " + this.score + "\n");
            addCommand(okCommand);
        }

        /**
         * Get High score
         * 
         * @return int High score
         */
        int getScore()
        {
            // Returns the score last passed to setResult.
            return score;
        }
    }

    /**
     * The NameEntryForm class
     */
    static class NameEntryForm extends Form implements CommandListener
    {
        /** Reference to the main application */
        private SharkAttackSE1 app;

        /** Player name text field */
        private TextField nameField;

        /** Email text field */
        private TextField emailField;

        /** Country text field */
        private TextField countryField;

        /**
         * email and country are package-visible so ScoreSubmitForm can show and send them; they
         * hold the saved profile values from construction until OK overwrites them with the text
         * field contents.
         */
        String email;

        String country;

        /**
         * name stays null until the first accepted OK; insertHighScore writes it into the names
         * table beside the score.
         */
        String name;

        /**
         * score copies gameCanvas.totalScore at the moment OK is accepted.
         */
        int score;

        /**
         * The menu canvas sets submitted before showing this form: true after the player answers
         * Yes on the submit prompt, false after No when the total still beats a stored score; OK
         * then leads to the submit form or to the main menu.
         */
        boolean submitted;
        
        /**
         * savedData holds the part of the profile not yet split; each loop step cuts the text up
         * to the next :: into savedFields and keeps the remainder here.
         */
        private String savedData;
        private String[] savedFields;

        /** Command to execute on "OK" action */
        private Command okCommand;

        /** Command to execute on "Cancel" action */
        private Command cancelCommand;

        /**
         * Creates a new instance of NameEntryForm
         */
        NameEntryForm(SharkAttackSE1 midlet)
        {
            super("Submit your score");
            this.app = midlet;
            // Four slots for a string that carries three fields. Every "::" fills one slot, up to
            // four; a fourth means a value held "::" itself, and such a profile leaves the fields
            // empty.
            savedFields = new String[4];

            okCommand = new Command("OK", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);
            // The fields accept up to 15 characters for name and country and 30 for email, and the
            // saved profile is built from these same fields.
            nameField = new TextField("Your name:", "", 15, TextField.ANY);
            emailField = new TextField("Email:", "", 30, TextField.ANY);
            countryField = new TextField("Country:", "", 15, TextField.ANY);
            // A profile exists only after some OK has saved one; on a fresh install profile is
            // null, the fields stay empty and email and country stay null.
            if (midlet.highScores.profile != null && midlet.highScores.profile != "")
            {
                savedData = midlet.highScores.profile;
                int counter = 0;
                // Example: the profile Ray::r::NZ:: splits into Ray, r and NZ with counter 3 and
                // an empty remainder; the loop ends when no :: is left or all four slots are
                // filled.
                while(counter < savedFields.length && savedData.indexOf("::") != -1)
                {
                    // indexOf finds the first :: each time on the same text, so the cut, the
                    // remainder and the loop test all agree on the same separator.
                    savedFields[counter] = savedData.substring(0, savedData.indexOf("::"));
                    savedData = savedData.substring(savedData.indexOf("::") + 2);
                    counter++;
                }
                if (counter > 3)
                    savedFields = new String[]
                    { "", "", "" };
                nameField.setString(savedFields[0]);
                emailField.setString(savedFields[1]);
                // The profile values are also kept in email and country, which hold them until OK
                // replaces them with the edited text.
                email = savedFields[1];
                countryField.setString(savedFields[2]);
                country = savedFields[2];
            }
            // The form is built once and reused, so its fields keep whatever was typed on the
            // previous visit rather than being refilled from the profile.
            addCommand(okCommand);
            addCommand(cancelCommand);
            append(nameField);
            append(emailField);
            append(countryField);
            setCommandListener(this);
        }

        /**
         * Insert High score
         */
        void insertHighScore()
        {
            // Scans from the top for the first slot whose score is strictly lower than totalScore,
            // so a tie keeps the older entry above. Example with 50, 40, 30, 20, 10 and a total of
            // 35: i is 2, the inner loop moves 30 to slot 3 and 20 to slot 4, 10 drops off, and 35
            // then fills slot 2, giving 50, 40, 35, 30, 20.
            for (int i = 0; i < app.highScores.scores.length; i++)
            {
                // When no slot is lower, for example a total of 5 against the table above, the
                // loop ends without changing anything.
                if (app.highScores.scores[i] < app.gameCanvas.totalScore)
                {
                    // Slot i acts as the carry: each step writes the carried entry one slot
                    // further down and picks up the one it displaced, moving names together with
                    // scores so each pair stays matched.
                    for (int ii = i; ii < app.highScores.scores.length - 1; ii++)
                    {
                        int nextScore = app.highScores.scores[ii + 1];
                        String nextName = app.highScores.names[ii + 1];

                        app.highScores.scores[ii + 1] = app.highScores.scores[i];
                        app.highScores.names[ii + 1] = app.highScores.names[i];
                        app.highScores.scores[i] = nextScore;
                        app.highScores.names[i] = nextName;
                    }

                    // The break stops the scan so the new score lands in exactly one slot.
                    app.highScores.scores[i] = app.gameCanvas.totalScore;
                    app.highScores.names[i] = name;
                    break;
                }

            }
        }

        /**
         * Respond to commands
         * 
         * @param c
         *            The command
         * @param d
         *            The displayable object
         */
        public void commandAction(Command c, Displayable d)
        {
            if (c == okCommand)
            {
                // An empty name makes OK do nothing; the form stays on screen and neither the
                // table nor the profile is changed.
                if (nameField.getString().length() != 0)
                {

                    // The score comes from gameCanvas.totalScore, which sums every level played
                    // since a map was last chosen on the map screen.
                    score = app.gameCanvas.totalScore;
                    name = nameField.getString();
                    email = emailField.getString();
                    country = countryField.getString();

                    // Insert high score
                    insertHighScore();

                    // Save high scores
                    app.highScores.profile = name + "::" + email +  "::" + country + "::"; 
                    // The profile is kept in the "name::email::country::" form the constructor
                    // parses. save() runs only after both that text and the table insert are
                    // updated.
                    app.highScores.save();

                    // Submit High score?
                    if (submitted)
                    {
                        // The submit form is driven by the timer, so the mode is switched before
                        // the form is filled and shown; its onTick only starts counting once OK is
                        // pressed there.
                        app.tickTask.mode = TickTask.UPDATE_SCORE_SUBMIT_FORM;
                        // setResult receives the values just read from the fields, so the summary
                        // and the request match what was saved.
                        app.scoreSubmitForm.setResult(score, name);
                        app.display.setCurrent(app.scoreSubmitForm);
                    }
                    else
                    {
                        // Change to main menu
                        app.menuCanvas.screenState = 2;
                        // The tick mode is already UPDATE_MENU here, as it was when the submit
                        // prompt was shown, so the menu repaints without a mode change.
                        app.display.setCurrent(app.menuCanvas);
                    }
                }
            }
            else if (c == cancelCommand)
            {
                // Change to main menu
                app.menuCanvas.screenState = 2;
                // Cancel skips the insert and the save, so the score isn't kept locally either.
                app.display.setCurrent(app.menuCanvas);
            }
        }
    }

    /**
     * The GlobalScoreForm class
     */
    static class GlobalScoreForm extends Form implements CommandListener
    {

        /** Reference to the main application object */
        private SharkAttackSE1 app;

        /** Row count of score table */
        public static final int ROW_COUNT = 10;

        /** Column count of score table */
        public static final int COLUMN_COUNT = 2;

        /** The score table */
        private String[][] scoreTable;

        /** Raw response text */
        private String responseText;

        /** Back command */
        private Command backCommand;

        /** Alert for connections error */
        private Alert errorAlert;

        /** High score ticks */
        int fetchTicks;

        /** Fetch ticks delay */
        public static final int FETCH_DELAY = 10;

        /**
         * Creates a new instance of GlobalScoreForm
         */
        GlobalScoreForm(SharkAttackSE1 midlet)
        {
            // Like the submit form, this one starts empty: a visit adds a wait message, then the
            // table and a Back command, and Back or a failure removes them again.
            super("Global Scorecard");
            this.app = midlet;
            backCommand = new Command("Back", Command.BACK, 1);

            // The alert stays up for 3000 ms and then gives way to the menu canvas, which
            // fetchScores passes with it to Display.setCurrent.
            errorAlert = new Alert("Connection Error");
            errorAlert.setString("Couldn't retrieve data from the server.");
            errorAlert.setType(AlertType.ERROR);
            errorAlert.setTimeout(3000);

            setCommandListener(this);
        }

        /**
         * Perform actions after each tick event
         */
        public void onTick()
        {
            // The order of the three checks matters. The menu sets a count of 1 before showing
            // this form; that first appends the wait message and moves to 2, and the fetch fires
            // when the count reads 10, nine ticks later, so the message is on screen before the
            // blocking request runs on the timer thread.
            if (fetchTicks == FETCH_DELAY)
            {
                fetchScores();
            }

            if (fetchTicks == 1)
            {
                // This message is item 0 of the form, which parseScores deletes first.
                append("Please wait while retrieving online scores...");
            }

            if (fetchTicks > 0)
            {
                // parseScores sets fetchTicks to 0 on success, so counting stops here; after a
                // failure the mode leaves UPDATE_GLOBAL_SCORE and the count stops advancing until
                // the menu sets it back to 1.
                fetchTicks++;
            }
        }

        /**
         * Fetch from the server
         */
        public void fetchScores()
        {
            try
            {
                // One row more than ROW_COUNT is allocated because a separator after the last
                // score opens a new row: ten name and score pairs, each followed by ~~, end with r
                // at 10.
                scoreTable = new String[ROW_COUNT + 1][COLUMN_COUNT];
                // responseText is rebuilt from empty on each fetch and grows by one character per
                // byte through string concatenation.
                responseText = "";

                // The top parameter asks the service for ROW_COUNT entries; the table below shows
                // at most that many rows.
                final HttpConnection conn = (HttpConnection) Connector.open("http://www.reefbyte.example/backend/globalhighscore.asp?game=SharkAttack&series=SE1&top="
                        + ROW_COUNT);

                // The stream is opened before the length is read; getType and getResponseCode are
                // called but their results aren't kept.
                final InputStream is = conn.openInputStream();
                conn.getType();
                // getLength gives -1 when the server sends no length; that, or 0, selects the
                // read-until-end loop below, while a positive length is read in one readFully
                // call.
                final int streamLength = (int) conn.getLength();
                conn.getResponseCode();

                // Fetch response from server
                if (streamLength > 0)
                {
                    final byte[] data = new byte[streamLength];
                    new DataInputStream(is).readFully(data);
                    for (int i = 0; i < data.length; ++i)
                    {
                        // Each byte is appended as one char with no charset decoding, so the
                        // parser sees the ~~ separators as plain ASCII characters.
                        responseText += (char) data[i];
                    }
                }
                else
                {
                    int ch;

                    while ((ch = is.read()) != -1)
                    {
                        responseText += (char) ch;
                    }
                }
                is.close();
                conn.close();

                // Parse the scores
                parseScores();
            }

            catch (Exception e)
            {
                // On any failure the player is sent back to the main menu behind the error alert,
                // the mode switch stops onTick, and the form is emptied so the next visit starts
                // clean.
                app.menuCanvas.screenState = 2;
                app.tickTask.mode = TickTask.UPDATE_MENU;
                app.display.setCurrent(errorAlert, app.menuCanvas);

                // delete form content
                while (size() > 0)
                {
                    delete(size() - 1);
                }
                e.printStackTrace();
            }
        }

        /**
         * Parse the score table
         */
        private void parseScores()
        {
            try
            {
                // delete(0) removes the wait message appended on the first tick, before the table
                // items are added.
                delete(0);

                // parse the scores
                int r = 0;
                int c = 0;

                // The parser walks the text once, filling cell [r][c]; a pair of ~ ends the
                // current cell, moving from column 0 to 1 or, after column 1, to column 0 of the
                // next row. Example: Ray~~900~~Bo~~850 gives rows {Ray, 900} and {Bo, 850}.
                scoreTable[r][c] = "";

                for (int i = 0; i < responseText.length(); i++)
                {
                    if (responseText.charAt(i) == '~' && responseText.charAt(i + 1) == '~')
                    {
                        if (c == 1)
                        {
                            r++;
                            c = 0;
                        }
                        else
                        {
                            c++;
                        }

                        scoreTable[r][c] = "";
                        // i is advanced one extra step so the second ~ isn't read again as the
                        // start of another separator.
                        i++;
                    }
                    else
                    {
                        // Any other character, a single ~ included, is appended to the current
                        // cell.
                        scoreTable[r][c] += responseText.charAt(i);
                    }
                }

                // Display the global scores on the form
                try
                {
                    // delete form content
                    while (size() > 0)
                    {
                        delete(size() - 1);
                    }

                    append("Top 10 scores\n");
                    for (int i = 0; i < ROW_COUNT; i++)
                    {
                        // A row is printed when its name cell was started and it is either
                        // non-empty or has a score cell. Rows never reached stay null and are
                        // skipped, so a reply of three pairs with a trailing separator lists three
                        // lines, the empty fourth row being dropped.
                        if (scoreTable[i][0] != null && (scoreTable[i][0].length() != 0 || scoreTable[i][1] != null))
                        {
                            // Ranks come from the row index, so the order shown is the order the
                            // server sent.
                            append("" + (i + 1) + ". " + scoreTable[i][0] + " - " + scoreTable[i][1] + "\n");
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Back appears once the table is built; fetchTicks 0 stops the countdown while
                // ticks keep arriving in UPDATE_GLOBAL_SCORE mode.
                addCommand(backCommand);
                fetchTicks = 0;
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Respond to commands
         * 
         * @param c
         *            The command
         * @param d
         *            The displayable object
         */
        public void commandAction(Command c, Displayable d)
        {
            // Back returns to the main menu, empties the form and removes itself, so the next
            // visit shows only the wait message until the new table arrives.
            if (c == backCommand)
            {
                // Change to main menu
                app.menuCanvas.screenState = 2;
                app.tickTask.mode = TickTask.UPDATE_MENU;
                app.display.setCurrent(app.menuCanvas);

                // Delete form content
                while (size() > 0)
                {
                    delete(size() - 1);
                }

                removeCommand(backCommand);
            }
        }
    }

    /**
     * The GameCanvas class
     */
    static class GameCanvas extends Canvas
    {
        /** Reference to the main application object */
        private SharkAttackSE1 app;

        /** Sprite Images */

        Image sharkBodyImage1;

        Image sharkBodyImage2;

        Image sharkBodyImage3;

        /**
         * drawSharkHead picks the head and body images from animFrame and hurtFrame; heads 4 and 5
         * are drawn only during the bite sequence.
         */
        Image sharkHeadImage1;

        Image sharkHeadImage2;

        Image sharkHeadImage3;

        Image sharkHeadImage4;

        Image sharkHeadImage5;

        /**
         * The three background fish images are drawn by drawBackdrop on every map except 2.
         */
        Image bgFishImage1;

        Image bgFishImage2;

        Image bgFishImage3;

        /**
         * Bubble images 1 to 3 drift across the scene at the bgX and bgY offsets; 4 and 5 are also
         * drawn in the bite frames and above divers in swimmer states 2 and 3.
         */
        Image blebImage1;

        Image blebImage2;

        Image blebImage3;

        Image blebImage4;

        Image blebImage5;

        /**
         * fishFrame1 to fishFrame3 are the three barrel fish, one image per barrel slot.
         */
        Image fishFrame1;

        Image fishFrame2;

        Image fishFrame3;

        /**
         * manBodyImage with the leg and hand images builds a swimming diver in states 0 to 3;
         * manBodyImage1 and manBodyImage2 alone draw the distressed states 5 and 6.
         */
        Image manBodyImage;

        Image manBodyImage1;

        Image manBodyImage2;

        Image manLegImage1;

        Image manLegImage2;

        Image manLegImage3;

        /**
         * The two die images together draw a diver in state 8 while it sinks.
         */
        Image manDieImage1;

        Image manDieImage2;

        Image manHandImage1;

        Image manHandImage2;

        /**
         * bloodImage1 and 2 go with the bite frames, 3 and 4 flash while damaged, and 5 and 6 mark
         * energy of 25 or less.
         */
        Image bloodImage1;

        Image bloodImage2;

        Image bloodImage3;

        Image bloodImage4;

        Image bloodImage5;

        Image bloodImage6;

        /**
         * The boat, its crew images and the arrows are drawn only on maps 1 and 3.
         */
        Image boatImage;

        Image boatManImage1;

        Image boatManImage2;

        Image boatManImage3;

        /**
         * coralType 0, 1 and 2 select coralImage1, 2 and 3 in paint.
         */
        Image coralImage1;

        Image coralImage2;

        Image coralImage3;

        /**
         * Arrow frames are indexed backwards: projectileType 1 draws arrowFrame3 and type 3 draws
         * arrowFrame1.
         */
        Image arrowFrame1;

        Image arrowFrame2;

        Image arrowFrame3;

        /**
         * sprayFrame1 and 2 alternate behind the boat by frameCounter parity; 3 and 4 are the
         * shark's surface spray.
         */
        Image sprayFrame1;

        Image sprayFrame2;

        Image sprayFrame3;

        Image sprayFrame4;

        /**
         * fishFrame4 is the fish of maps 2 and 3; fishFrame5 replaces it for the 20 ticks after it
         * touches the shark body.
         */
        Image fishFrame4;

        Image fishFrame5;

        /**
         * bombImage is the bomb at bombStage 0; bombFrame1 to 4 are explosion stages 1 to 4.
         */
        Image bombImage;

        Image bombFrame1;

        Image bombFrame2;

        Image bombFrame3;

        Image bombFrame4;

        /**
         * The three HUD images are the bottom bar, the top bar and the finish marker, which is
         * drawn at finishX.
         */
        Image gameButtonImage;

        Image gameButton1Image;

        Image gameButton2Image;

        Image gameOverImage;

        /**
         * Rock images are loaded by resetGame only for map 2, where drawBackdrop draws them
         * instead of background fish.
         */
        Image rockUp1Image;

        Image rockUp2Image;

        Image rockUp3Image;

        Image rockDown2Image;

        Image rockDown3Image;

        Image rockDown4Image;

        Image rockDown5Image;

        /**
         * backgroundImage is loaded per map in resetGame, so it stays null until the first game
         * starts.
         */
        Image backgroundImage;

        /** Game state flags */
        boolean resumeRequested;

        /**
         * The pound key toggles paused; while it is set, updateFrame changes nothing and doesn't
         * repaint, and paint draws only the pause bar.
         */
        boolean paused;

        /**
         * levelComplete is set once finishX reaches 50, after the level bonuses are added; it
         * freezes the game state until the select key moves on.
         */
        boolean levelComplete;

        /**
         * gameOver is set when energy reaches 0; each later tick sinks the shark 3 pixels until
         * sharkY reaches 150, where the result screen appears.
         */
        boolean gameOver;

        /**
         * collidesWithMouth sets hurt on a bite; it is cleared after hurtFrame steps 0 to 3 at one
         * step per 4 ticks, so no new bite counts for 13 to 16 ticks, depending on the frame
         * counter phase.
         */
        boolean hurt;

        /**
         * damaged marks a hit on the shark body and drives the 4-tick blood flash.
         */
        boolean damaged;

        /**
         * fishEaten is set when the fish touches the shark body and cleared 20 ticks later through
         * fishEatenFrames; while it is set, the body check for the fish is skipped.
         */
        boolean fishEaten;

        /**
         * bombDropped starts the fall and bombExploded starts the explosion stages; both are
         * cleared when bombStage reaches 5.
         */
        boolean bombDropped;

        boolean bombExploded;

        /** Various counters */
        int frameCounter;

        /**
         * frameTick counts the ticks within one game second, from 0 to 9.
         */
        int frameTick;

        int minutes;

        int seconds;

        /**
         * Bites and hits clamp energy to the range 0 to 60 in steps of 5 or 10; paint draws it as
         * a bar energy / 2 pixels wide, so 60 fills the 30-pixel frame.
         */
        int energy;

        /**
         * finishX is the x of the finish marker: it starts at 121 and moves left one pixel per 30
         * ticks, and the level ends at 50, so 121 - finishX measures the ground covered.
         */
        int finishX;

        /**
         * eventTick cycles 0 to 29; several timed events fire at one fixed value of it, once every
         * 30 ticks.
         */
        int eventTick;

        /**
         * flashFrame counts 0 to 3 while damaged, and its parity picks the blood image.
         */
        int flashFrame;

        /**
         * keyDirection holds the direction key being held: 1 up, 2 down, 3 right, 4 left, 0 none.
         */
        int keyDirection;

        /**
         * animFrame cycles 0 to 3, one step per 4 ticks, and picks the shark's head and body
         * frame.
         */
        int animFrame;

        /**
         * hurtFrame picks one of the four bite frames while hurt is set.
         */
        int hurtFrame;

        /** Scroll and cycle helpers */
        int prevBgIndex;

        /**
         * prevBgIndex and bgIndex pick which of the two backdrop patterns fills the left and the
         * right 176-pixel span.
         */
        int bgIndex;

        /**
         * scrollX is the backdrop scroll within one 176-pixel span, from 0 to 175.
         */
        int scrollX;

        /**
         * scrollSpeed is 6 - sharkX / 20 in integer division: the start position 50 gives 4, the
         * right limit 90 gives 2, and the left limit -10 gives 6 because -10 / 20 is 0.
         */
        int scrollSpeed;

        /**
         * Bubble x offsets, each wrapped to 0 after passing its own limit of 128, 156 or 176.
         */
        int bgX1, bgX2, bgX3;

        /**
         * Bubble y offsets, set on each wrap to a random value within plus or minus 7, 15 or 24.
         */
        int bgY1, bgY2, bgY3;

        /**
         * projectileType is 0 while no arrow is flying, otherwise 1, 2 or 3 for the aim chosen
         * when it was fired.
         */
        int projectileType;

        int projectileX, projectileY;

        /**
         * hungerTimer counts up one per tick; at 140 it resets and costs 5 energy, and each meal
         * takes 10 off it, not below 0, delaying the next loss.
         */
        int hungerTimer;

        /**
         * Bonuses and distance are filled in when the level ends or the shark dies and are shown
         * on the result screens.
         */
        int healthBonus;

        int timeBonus;

        int distance;

        /**
         * bombStage is 0 while the bomb is whole and 1 to 4 during the explosion.
         */
        int bombStage;

        int fishEatenFrames;

        /**
         * levelScore collects 10 per diver bitten or eaten and 5 per barrel fish, plus the
         * end-of-level amounts; resetGame clears it.
         */
        int levelScore;

        /**
         * totalScore is cleared when a map is chosen on the map screen and grows by each finished
         * or failed level's score, so it spans consecutive maps played from that choice.
         */
        int totalScore;

        /** Shark x and y coordinates */
        int sharkX, sharkY;

        /** Boat x and y coordinates */
        int boatX, boatY;

        /** Boat movement flag, the boat moves while it is 0 */
        int boatMoving;

        /** Bomb x and y coordinates */
        int bombX, bombY;

        /** Fish x and y coordinates */
        int fishX, fishY;

        /** Barrel and Swimmer animation parameters */
        int[] barrelX, barrelY;

        /**
         * Two swimmer slots: states 0 to 3 swim, 5 and 6 are distressed after a nose hit, 8 is
         * eaten and sinking; swimmerY 215 marks a slot that has left the scene, and swimmerHit 1
         * stops that diver hitting the shark again until its swim cycle wraps.
         */
        int[] swimmerX, swimmerY, swimmerState, swimmerHit, swimmerDirection;

        /** Coral X, Y, and type arrays */
        int coralX[], coralY[], coralType[];

        /** Random number generator */
        Random random;

        /**
         * Creates a new instance of GameCanvas
         */
        GameCanvas(SharkAttackSE1 midlet)
        {
            // The random generator feeds respawn positions, coral types, arrow chances, boat
            // movement and the backdrop pattern.
            this.app = midlet;
            random = new Random();
            // Images are loaded once here; the game state itself is set up by resetGame, which the
            // menu calls when it reaches screenState 34.
            loadImages();
        }

        /**
         * Load game sprite images
         */
        void loadImages()
        {
            // Any failing load ends the try, leaving that image and every later one in the list
            // null; the exception is swallowed.
            try
            {
                /** Shark head and body images */
                sharkBodyImage1 = Image.createImage("/sharkBody1.png");
                sharkBodyImage2 = Image.createImage("/sharkBody2.png");
                sharkBodyImage3 = Image.createImage("/sharkBody3.png");

                sharkHeadImage1 = Image.createImage("/sharkHead1.png");
                sharkHeadImage2 = Image.createImage("/sharkHead2.png");
                sharkHeadImage3 = Image.createImage("/sharkHead3.png");
                sharkHeadImage4 = Image.createImage("/sharkHead4.png");
                sharkHeadImage5 = Image.createImage("/sharkHead5.png");

                /** Background Fish, Bleb, and Enemy Fish */
                bgFishImage1 = Image.createImage("/BGFish1.png");
                bgFishImage2 = Image.createImage("/BGFish2.png");
                bgFishImage3 = Image.createImage("/BGFish3.png");

                blebImage1 = Image.createImage("/bleb1.png");
                blebImage2 = Image.createImage("/bleb2.png");
                blebImage3 = Image.createImage("/bleb3.png");
                blebImage4 = Image.createImage("/bleb4.png");
                blebImage5 = Image.createImage("/bleb5.png");

                fishFrame1 = Image.createImage("/fish1.png");
                fishFrame2 = Image.createImage("/fish2.png");
                fishFrame3 = Image.createImage("/fish3.png");

                /** Diver and his accessories */
                manBodyImage = Image.createImage("/manBody.png");

                manBodyImage1 = Image.createImage("/manBody1.png");
                manBodyImage2 = Image.createImage("/manBody2.png");

                manLegImage1 = Image.createImage("/manLeg1.png");
                manLegImage2 = Image.createImage("/manLeg2.png");
                manLegImage3 = Image.createImage("/manLeg3.png");

                manDieImage1 = Image.createImage("/manDie1.png");
                manDieImage2 = Image.createImage("/manDie2.png");

                manHandImage1 = Image.createImage("/manHand1.png");
                manHandImage2 = Image.createImage("/manHand2.png");

                /** Doodads */
                bloodImage1 = Image.createImage("/blood1.png");
                bloodImage2 = Image.createImage("/blood2.png");
                bloodImage3 = Image.createImage("/blood3.png");
                bloodImage4 = Image.createImage("/blood4.png");
                bloodImage5 = Image.createImage("/blood5.png");
                bloodImage6 = Image.createImage("/blood6.png");

                boatImage = Image.createImage("/boat.png");

                boatManImage1 = Image.createImage("/boatMan1.png");
                boatManImage2 = Image.createImage("/boatMan2.png");
                boatManImage3 = Image.createImage("/boatMan3.png");

                coralImage1 = Image.createImage("/coral1.png");
                coralImage2 = Image.createImage("/coral2.png");
                coralImage3 = Image.createImage("/coral3.png");

                arrowFrame1 = Image.createImage("/arrow1.png");
                arrowFrame2 = Image.createImage("/arrow2.png");
                arrowFrame3 = Image.createImage("/arrow3.png");

                sprayFrame1 = Image.createImage("/spray1.png");
                sprayFrame2 = Image.createImage("/spray2.png");

                fishFrame4 = Image.createImage("/fish4.png");
                fishFrame5 = Image.createImage("/fish5.png");

                bombImage = Image.createImage("/bomb.png");

                bombFrame1 = Image.createImage("/bomb1.png");
                bombFrame2 = Image.createImage("/bomb2.png");
                bombFrame3 = Image.createImage("/bomb3.png");
                bombFrame4 = Image.createImage("/bomb4.png");

                /** Main game graphics */
                gameButtonImage = Image.createImage("/gameBnt.png");
                gameButton1Image = Image.createImage("/gameBnt1.png");
                gameButton2Image = Image.createImage("/gameBnt2.png");

                gameOverImage = Image.createImage("/gameOver.png");

                sprayFrame3 = Image.createImage("/spray3.png");
                sprayFrame4 = Image.createImage("/spray4.png");
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Initialize and start game
         */
        public void resetGame()
        {
            // Puts the per-level variables back to their starting values: energy 60, finish marker
            // at 121, shark at 50, 60, boat at 170, 16 with the bomb on it, and fresh sprite
            // arrays. totalScore isn't touched, so it carries over from earlier maps.
            healthBonus = 0;
            timeBonus = 0;
            distance = 0;
            scrollX = 0;
            prevBgIndex = 0;
            bgIndex = 1;
            minutes = 0;
            seconds = 0;
            projectileType = 0;
            eventTick = 0;
            energy = 60;
            hurtFrame = 0;
            hurt = false;
            gameOver = false;
            levelComplete = false;
            bombDropped = false;
            damaged = false;
            bombExploded = false;
            flashFrame = 0;
            sharkX = 50;
            sharkY = 60;
            boatX = 170;
            boatY = 16;
            // The bomb rests 34 pixels into the boat and 7 below its top; the same offsets are
            // used when it is re-armed after an explosion and when the boat wraps.
            bombX = boatX + 34;
            bombY = boatY + 7;
            bombStage = 0;
            // The fish starts off screen at -86 and swims right one pixel per tick.
            fishX = -86;
            fishY = 64;
            levelScore = 0;
            finishX = 121;
            // scrollSpeed is derived from sharkX the same way the left and right keys recompute
            // it, giving 4 here.
            scrollSpeed = 6 - sharkX / 20;
            fishEaten = false;

            // Most swimmers, barrels and corals start at negative x, left of the screen, and
            // scroll in over the first ticks.
            swimmerX = new int[]
            { -90, -50 };
            swimmerY = new int[]
            { 60, 83 };
            swimmerState = new int[]
            { 0, 0 };
            barrelX = new int[]
            { -57, -122, -212 };
            barrelY = new int[]
            { 38, 57, 75 };
            swimmerHit = new int[]
            { 0, 0 };
            swimmerDirection = new int[]
            { 0, 0 };
            coralX = new int[]
            { -30, 23, 87, 129 };
            coralY = new int[]
            { 94, 99, 94, 96 };
            coralType = new int[]
            { 0, 0, 0, 2 };

            try
            {
                // The background is loaded each time a level starts: maps 0, 1 and 3 share one
                // image, while map 2 has its own and also loads the rock images its backdrop
                // draws.
                switch (app.menuCanvas.mapSelection)
                {
                    case 0:
                        backgroundImage = Image.createImage("/gameBg1.png");
                        break;
                    case 1:
                        backgroundImage = Image.createImage("/gameBg1.png");
                        break;
                    case 2:
                        backgroundImage = Image.createImage("/gameBg2.png");
                        rockUp1Image = Image.createImage("/rockUP1.png");
                        rockUp2Image = Image.createImage("/rockUP2.png");
                        rockUp3Image = Image.createImage("/rockUP3.png");

                        rockDown2Image = Image.createImage("/rockDown2.png");
                        rockDown3Image = Image.createImage("/rockDown3.png");
                        rockDown4Image = Image.createImage("/rockDown4.png");
                        rockDown5Image = Image.createImage("/rockDown5.png");
                        break;
                    case 3:
                        backgroundImage = Image.createImage("/gameBg1.png");
                        break;
                }
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Draw scrolling background
         * 
         * @param g
         *            The Graphics object
         * @param which
         *            Which background layer to draw
         * @param xPan
         *            Horizontal panning offset
         */
        void drawBackdrop(Graphics g, int which, int xPan)
        {
            // Each pattern spans 176 pixels. paint draws the previous pattern with xPan 0 and the
            // new one with xPan 176, so with scrollX at 40 the previous one sits 40 pixels right
            // and the new one starts 136 pixels left. When scrollX reaches 176, the new pattern
            // becomes the previous one at offset 0.
            if (app.menuCanvas.mapSelection != 2)
            {
                switch (which)
                {
                    // Pattern 0 places five background fish and pattern 1 places six, at fixed
                    // heights between y 71 and 111.
                    case 0:
                        g.drawImage(bgFishImage2, 87 + scrollX - xPan, 71, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage1, 12 + scrollX - xPan, 83, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage2, 30 + scrollX - xPan, 102, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage3, 165 + scrollX - xPan, 92, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage1, 154 + scrollX - xPan, 81, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(bgFishImage1, 53 + scrollX - xPan, 71, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage2, 8 + scrollX - xPan, 82, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage2, 74 + scrollX - xPan, 103, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage2, 127 + scrollX - xPan, 78, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage3, 162 + scrollX - xPan, 71, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(bgFishImage1, 97 + scrollX - xPan, 111, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
            else
            {
                // Map 2 draws rocks instead: a row hanging from y 8 at the top and a row standing
                // on the floor from y 87 to 107.
                switch (which)
                {
                    case 0:
                        g.drawImage(rockUp3Image, 0 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockUp2Image, 19 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockUp1Image, 62 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockUp3Image, 87 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockUp3Image, 107 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown3Image, 0 + scrollX - xPan, 87, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown5Image, 41 + scrollX - xPan, 107, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown4Image, 56 + scrollX - xPan, 97, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown2Image, 91 + scrollX - xPan, 91, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        g.drawImage(rockUp2Image, 0 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockUp3Image, 60 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockUp2Image, 73 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockUp1Image, 139 + scrollX - xPan, 8, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown4Image, 0 + scrollX - xPan, 97, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown5Image, 51 + scrollX - xPan, 107, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown2Image, 74 + scrollX - xPan, 91, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(rockDown3Image, 116 + scrollX - xPan, 87, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }

        /**
         * Draw the shark's head and body
         * 
         * @param g
         *            The graphics object
         * @param whichHead
         *            Which head to draw
         * @param x
         *            The X coordinate of the shark head
         * @param y
         *            The Y coordinate of the shark head
         */
        void drawSharkHead(Graphics g, int whichHead, int x, int y)
        {
            // whichHead is animFrame 0 to 3, cycling the shark's swim frames. While hurt is set,
            // the four hurtFrame steps replace them with the bite sequence, and in steps 2 and 3
            // the whole sprite shifts 6 pixels right with bubbles and blood at the mouth.
            switch (whichHead)
            {
                case 0:
                    if (hurt)
                    {

                        switch (hurtFrame)
                        {
                            case 0:
                                g.drawImage(sharkHeadImage1, x + 0, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage1, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                // At 25 energy or less a blood overlay is drawn on the body,
                                // placed from sharkX and sharkY, which equal x and y in the single
                                // call from paint.
                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                g.drawImage(sharkHeadImage4, x + 0, y - 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage1, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage1, x - 1, y - 4, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage1, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage4, x + 13, y + 6, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 13, y + 3, Graphics.TOP | Graphics.LEFT);

                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 17, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage1, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage5, x + 13, y + 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 13, y + 3, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                    else
                    {
                        g.drawImage(sharkHeadImage1, x + 0, y, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(sharkBodyImage1, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                        if (energy <= 25)
                            g.drawImage(bloodImage5, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                // Frames 1 and 3 draw the second head and body images at offsets a pixel apart,
                // and use the second low-energy overlay, bloodImage6.
                case 1:
                    if (hurt)
                    {
                        switch (hurtFrame)
                        {
                            case 0:
                                g.drawImage(sharkHeadImage2, x + 0, y - 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                g.drawImage(sharkHeadImage4, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage1, x - 3, y - 4, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage4, x + 13, y + 6, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 11, y + 3, Graphics.TOP | Graphics.LEFT);

                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 17, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage5, x + 13, y + 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 11, y + 3, Graphics.TOP | Graphics.LEFT);

                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 17, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                    else
                    {
                        g.drawImage(sharkHeadImage2, x + 0, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(sharkBodyImage2, x + 11, y - 10, Graphics.TOP | Graphics.LEFT);
                        if (energy <= 25)
                            g.drawImage(bloodImage6, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:

                    // Frame 2 draws the body before the head, so here the head overlaps the body
                    // instead of the other way round.
                    if (hurt)
                    {
                        switch (hurtFrame)
                        {
                            case 0:
                                g.drawImage(sharkBodyImage3, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkHeadImage3, x - 2, y, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                g.drawImage(sharkBodyImage3, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkHeadImage4, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage1, x - 3, y - 4, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                g.drawImage(sharkBodyImage3, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage4, x + 13, y + 6, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 11, y + 3, Graphics.TOP | Graphics.LEFT);

                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 17, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                g.drawImage(sharkBodyImage3, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage5, x + 13, y + 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 11, y + 3, Graphics.TOP | Graphics.LEFT);

                                if (energy <= 25)
                                    g.drawImage(bloodImage5, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                        }
                    }
                    else
                    {
                        g.drawImage(sharkBodyImage3, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(sharkHeadImage3, x - 2, y, Graphics.TOP | Graphics.LEFT);
                        if (energy <= 25)
                            g.drawImage(bloodImage5, sharkX + 15, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 3:
                    if (hurt)
                    {

                        switch (hurtFrame)
                        {
                            case 0:
                                g.drawImage(sharkHeadImage2, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                g.drawImage(sharkHeadImage4, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage1, x - 3, y - 4, Graphics.TOP | Graphics.LEFT);
                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage4, x + 13, y + 6, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 11, y + 3, Graphics.TOP | Graphics.LEFT);

                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 17, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                g.drawImage(sharkHeadImage5, x + 6, y, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(sharkBodyImage2, x + 16, y - 10, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(blebImage5, x + 13, y + 1, Graphics.TOP | Graphics.LEFT);
                                g.drawImage(bloodImage2, x + 11, y + 3, Graphics.TOP | Graphics.LEFT);

                                if (energy <= 25)
                                    g.drawImage(bloodImage6, sharkX + 17, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                                break;
                        }

                    }
                    else
                    {
                        g.drawImage(sharkHeadImage2, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(sharkBodyImage2, x + 10, y - 10, Graphics.TOP | Graphics.LEFT);
                        if (energy <= 25)
                            g.drawImage(bloodImage6, sharkX + 11, sharkY - 2, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }

            // The damage flash alternates two blood images by flashFrame parity, on top of the
            // shark, for the 4 ticks damaged lasts.
            if (damaged)
            {
                if (flashFrame % 2 == 0)
                {
                    g.drawImage(bloodImage3, sharkX + 24, sharkY - 5, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(bloodImage4, sharkX + 24, sharkY - 5, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Near the surface, with sharkY at 35 or less and the top limit at 28, spray is drawn
            // at fixed heights above the shark; map 2, with its rocks along the top, shows none.
            if (sharkY <= 35 && app.menuCanvas.mapSelection != 2)
            {
                if (whichHead % 2 == 0)
                {
                    g.drawImage(sprayFrame3, sharkX + 20, 16, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(sprayFrame4, sharkX + 20, 17, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /**
         * Draw a diver
         * 
         * @param g
         *            The Graphics object
         * @param whichSprite
         *            Which sprite image to draw
         * @param x
         *            The x coordinate to draw at
         * @param y
         *            The y coordinate to draw at
         * @param whichHand
         *            Which hand image to draw
         */
        void drawDiver(Graphics g, int whichSprite, int x, int y, int whichHand)
        {
            // whichSprite is the swimmer state. States 0 to 3 build the swimming diver from body,
            // leg and hand images, with bubbles in 2 and 3; 5 and 6 are single distressed images,
            // and 8 is the dead diver. States 4 and 7 draw nothing, but updateFrame wraps them to
            // 0 and 5 in the same step they are reached.
            switch (whichSprite)
            {
                case 0:
                    g.drawImage(manBodyImage, x, y, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(manLegImage1, x + 13, y + 1, Graphics.TOP | Graphics.LEFT);
                    // whichHand is swimmerHit: 1 draws the other hand image, 7 pixels further
                    // left, in the swim frames 0 and 1.
                    if (whichHand == 0)
                    {
                        g.drawImage(manHandImage1, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.drawImage(manHandImage2, x - 7, y + 3, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 1:
                    g.drawImage(manBodyImage, x, y, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(manLegImage2, x + 13, y + 2, Graphics.TOP | Graphics.LEFT);
                    if (whichHand == 0)
                    {
                        g.drawImage(manHandImage1, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.drawImage(manHandImage2, x - 7, y + 3, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 2:
                    g.drawImage(manBodyImage, x, y, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(manLegImage3, x + 12, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(manHandImage1, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(blebImage4, x + 3, y - 5, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    g.drawImage(manBodyImage, x, y, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(manLegImage2, x + 13, y + 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(manHandImage1, x + 2, y + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(blebImage5, x + 3, y - 12, Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    g.drawImage(manBodyImage1, x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 6:
                    g.drawImage(manBodyImage2, x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 8:
                    g.drawImage(manDieImage1, x + 2, y + 6, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(manDieImage2, x + 12, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }

        /**
         * Check if shark mouth collides with another sprite
         * 
         * @param mX
         *            The x coordinate of the sprite
         * @param mY
         *            The y coordinate of the sprite
         * @param mWidth
         *            The width of the sprite
         * @param mHeight
         *            The height of the sprite
         * @return boolean True in case of collision
         */
        boolean collidesWithMouth(int mX, int mY, int mWidth, int mHeight)
        {
            // Tests whether any of the four corners of the other box, right edge first, falls in
            // the mouth window: x from sharkX+1 to sharkX+16, y from sharkY+3 to sharkY+13. A
            // counted hit sets hurt, and a hit while hurt is already set returns false. Example:
            // with the shark at 50, 60, a barrel fish at 40, 65 that is 14 wide has its right edge
            // at 54, which is inside 51 to 66, so it counts.
            if (mX + mWidth >= sharkX + 1 && mX + mWidth <= sharkX + 16 && mY >= sharkY + 3 && mY <= sharkY + 13)
            {
                if (hurt == false)
                {
                    hurt = true;
                    return true;
                }
            }
            else if (mX + mWidth >= sharkX + 1 && mX + mWidth <= sharkX + 16 && mY + mHeight >= sharkY + 3 && mY + mHeight <= sharkY + 13)
            {
                if (hurt == false)
                {
                    hurt = true;
                    return true;
                }
            }
            else if (mX >= sharkX + 1 && mX <= sharkX + 16 && mY >= sharkY + 3 && mY <= sharkY + 13)
            {
                if (hurt == false)
                {
                    hurt = true;
                    return true;
                }
            }
            else if (mX >= sharkX + 1 && mX <= sharkX + 16 && mY + mHeight >= sharkY + 3 && mY + mHeight <= sharkY + 13)
            {
                if (hurt == false)
                {
                    hurt = true;
                    return true;
                }
            }

            return false;
        }

        /**
         * Check if shark body collides with another sprite
         * 
         * @param mX
         *            The x coordinate of the sprite
         * @param mY
         *            The y coordinate of the sprite
         * @param mWidth
         *            The width of the sprite
         * @param mHeight
         *            The height of the sprite
         * @return boolean True in case of collision
         */
        boolean collidesWithSharkBody(int mX, int mY, int mWidth, int mHeight)
        {
            // Runs the same four-corner test against a wider, flatter window: x from sharkX to
            // sharkX+60 and y from sharkY to sharkY+6. Unlike the mouth test it changes nothing,
            // so callers apply the damage themselves. Example: a type 0 coral at 60, 94 and 33
            // high misses a shark at sharkY 60, since its corners sit at y 94 and 127, but at
            // sharkY 90 the corners at y 94 fall inside 90 to 96.
            if (mX + mWidth >= sharkX && mX + mWidth <= sharkX + 60 && mY >= sharkY && mY <= sharkY + 6)
            {
                return true;
            }
            else if (mX + mWidth >= sharkX && mX + mWidth <= sharkX + 60 && mY + mHeight >= sharkY && mY + mHeight <= sharkY + 6)
            {
                return true;
            }
            else if (mX >= sharkX && mX <= sharkX + 60 && mY >= sharkY && mY <= sharkY + 6)
            {
                return true;
            }
            else if (mX >= sharkX && mX <= sharkX + 60 && mY + mHeight >= sharkY && mY + mHeight <= sharkY + 6)
            {
                return true;
            }
            return false;
        }

        /**
         * Paint the canvas
         * 
         * @param g
         *            The graphics object
         */
        public void paint(Graphics g)
        {
            // One of four views is drawn: the pause bar, the level result, the game over result
            // once the shark has sunk to 150, or the scene. The scene is layered back to front:
            // background, backdrop fish, shark, divers, barrel fish, bubbles, rock backdrop on map
            // 2, map hazards, then the HUD.
            if (paused)
            {
                g.setColor(0x5C85B1);
                g.fillRect(5, 48, 118, 20);
                app.textRenderer.drawTextFont(g, "pause", 64, 52, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
            }
            else if (levelComplete)
            {
                g.setColor(0x000000);
                // The result screens fill the whole 128 by 128 area, the screen size all drawing
                // here assumes.
                g.fillRect(0, 0, 128, 128);
                switch (app.menuCanvas.mapSelection)
                {
                    case 0:
                        app.textRenderer.drawTextFont(g, "White Sand Beach", 64, 30, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                        break;
                    case 1:
                        app.textRenderer.drawTextFont(g, "Coral Bay", 64, 30, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                        break;
                    case 2:
                        app.textRenderer.drawTextFont(g, "Sharks Cove", 64, 30, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                        break;
                    case 3:
                        app.textRenderer.drawTextFont(g, "North Shore", 64, 30, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                        break;
                }
                // These values were set by updateFrame on the tick the level ended, and stay fixed
                // while this screen is shown.
                app.textRenderer.drawText(g, "Distance: " + distance, 64, 60, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "Time Bonus: " + timeBonus, 64, 70, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "Health Bonus: " + healthBonus, 64, 80, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "Level Score: " + levelScore, 64, 90, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "TOTAL  Score: " + totalScore, 64, 100, Graphics.TOP | Graphics.LEFT);
            }
            else if (sharkY >= 150 && gameOver)
            {
                g.setColor(0x000000);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(gameOverImage, 64, 5, Graphics.TOP | Graphics.HCENTER);

                app.textRenderer.drawText(g, "Distance: " + distance, 64, 75, Graphics.TOP | Graphics.LEFT);
                // On death the bonuses are shown as 0, matching updateFrame, which adds only the
                // distance to the score.
                app.textRenderer.drawText(g, "Time Bonus: " + 0, 64, 85, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "Health Bonus: " + 0, 64, 95, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "Level Score: " + levelScore, 64, 105, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "TOTAL  Score: " + totalScore, 64, 115, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                if (app.menuCanvas.mapSelection != 2)
                {
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawBackdrop(g, prevBgIndex, 0);
                    drawBackdrop(g, bgIndex, 176);
                }
                else
                {
                    // Map 2's background is drawn 16 pixels down, and its rock backdrop is drawn
                    // after the sprites further on, so the rocks cover them.
                    g.drawImage(backgroundImage, 0, 16, Graphics.TOP | Graphics.LEFT);
                }

                drawSharkHead(g, animFrame, sharkX, sharkY);
                drawDiver(g, swimmerState[0], swimmerX[0], swimmerY[0], swimmerHit[0]);
                drawDiver(g, swimmerState[1], swimmerX[1], swimmerY[1], swimmerHit[1]);

                g.drawImage(fishFrame1, barrelX[0], barrelY[0], Graphics.TOP | Graphics.LEFT);
                g.drawImage(fishFrame2, barrelX[1], barrelY[1], Graphics.TOP | Graphics.LEFT);
                g.drawImage(fishFrame3, barrelX[2], barrelY[2], Graphics.TOP | Graphics.LEFT);

                // Bubble positions combine fixed starting points with the scrolling offsets; the
                // negative starts of -35 and -50 delay bubbles 2 and 3 into view.
                g.drawImage(blebImage1, 0 + bgX1, 48 + bgY1, Graphics.TOP | Graphics.LEFT);
                g.drawImage(blebImage2, -35 + bgX2, 102 + bgY2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(blebImage3, -50 + bgX3, 69 + bgY3, Graphics.TOP | Graphics.LEFT);

                if (app.menuCanvas.mapSelection == 2)
                {
                    drawBackdrop(g, prevBgIndex, 0);
                    drawBackdrop(g, bgIndex, 176);
                }

                switch (app.menuCanvas.mapSelection)
                {
                    case 0:

                        break;
                    case 1:

                        // Map 1 shows the boat with alternating spray, a crewman whose pose
                        // follows the distance test also used to aim arrows, the arrow in flight
                        // and four corals.
                        g.drawImage(boatImage, boatX, boatY, Graphics.TOP | Graphics.LEFT);
                        if (frameCounter % 2 == 0)
                        {
                            g.drawImage(sprayFrame1, boatX, boatY + 6, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.drawImage(sprayFrame2, boatX, boatY + 6, Graphics.TOP | Graphics.LEFT);
                        }
                        // With sharkY at 60 or more the crew shows pose 3. Otherwise the pose
                        // follows the gap from boatX + 35 to sharkX: zero or negative gives 3,
                        // under 25 gives 2, anything larger gives 1. Example: boatX 20 and sharkX
                        // 60 give a gap of 5 and pose 2.
                        if (sharkY < 60)
                        {
                            if (boatX + 35 >= sharkX)
                            {
                                g.drawImage(boatManImage3, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                            }
                            else if (boatX + 35 < sharkX && sharkX - boatX - 35 < 25)
                            {
                                g.drawImage(boatManImage2, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                g.drawImage(boatManImage1, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        else
                        {
                            g.drawImage(boatManImage3, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                        }

                        switch (projectileType)
                        {
                            case 1:
                                g.drawImage(arrowFrame3, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                g.drawImage(arrowFrame2, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                g.drawImage(arrowFrame1, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
                                break;
                        }

                        for (int i = 0; i < 4; i++)
                        {
                            switch (coralType[i])
                            {
                                case 0:
                                    g.drawImage(coralImage1, coralX[i], coralY[i], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 1:
                                    g.drawImage(coralImage2, coralX[i], coralY[i], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 2:
                                    g.drawImage(coralImage3, coralX[i], coralY[i], Graphics.TOP | Graphics.LEFT);
                                    break;
                            }
                        }

                        break;
                    case 2:

                        // Map 2 has no boat or coral; only the fish is drawn, in its second image
                        // while fishEaten is set.
                        if (fishEaten)
                        {
                            g.drawImage(fishFrame5, fishX, fishY, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.drawImage(fishFrame4, fishX, fishY, Graphics.TOP | Graphics.LEFT);
                        }

                        break;
                    case 3:

                        // Map 3 draws everything map 1 does plus the fish and the bomb, whose
                        // explosion frames are shifted up and left of bombX and bombY as they
                        // grow.
                        g.drawImage(boatImage, boatX, boatY, Graphics.TOP | Graphics.LEFT);
                        if (frameCounter % 2 == 0)
                        {
                            g.drawImage(sprayFrame1, boatX, boatY + 6, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.drawImage(sprayFrame2, boatX, boatY + 6, Graphics.TOP | Graphics.LEFT);
                        }

                        if (sharkY < 60)
                        {
                            if (boatX + 35 >= sharkX)
                            {
                                g.drawImage(boatManImage3, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                            }
                            else if (boatX + 35 < sharkX && sharkX - boatX - 35 < 25)
                            {
                                g.drawImage(boatManImage2, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                g.drawImage(boatManImage1, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        else
                        {
                            g.drawImage(boatManImage3, boatX + 35, boatY - 8, Graphics.TOP | Graphics.LEFT);
                        }

                        switch (projectileType)
                        {
                            case 1:
                                g.drawImage(arrowFrame3, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                g.drawImage(arrowFrame2, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                g.drawImage(arrowFrame1, projectileX, projectileY, Graphics.TOP | Graphics.LEFT);
                                break;
                        }

                        for (int i = 0; i < 4; i++)
                        {
                            switch (coralType[i])
                            {
                                case 0:
                                    g.drawImage(coralImage1, coralX[i], coralY[i], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 1:
                                    g.drawImage(coralImage2, coralX[i], coralY[i], Graphics.TOP | Graphics.LEFT);
                                    break;
                                case 2:
                                    g.drawImage(coralImage3, coralX[i], coralY[i], Graphics.TOP | Graphics.LEFT);
                                    break;
                            }
                        }

                        if (fishEaten)
                        {
                            g.drawImage(fishFrame5, fishX, fishY, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.drawImage(fishFrame4, fishX, fishY, Graphics.TOP | Graphics.LEFT);
                        }

                        switch (bombStage)
                        {
                            case 0:
                                g.drawImage(bombImage, bombX, bombY, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 1:
                                g.drawImage(bombFrame1, bombX - 4, bombY - 5, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 2:
                                g.drawImage(bombFrame2, bombX - 10, bombY - 11, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 3:
                                g.drawImage(bombFrame3, bombX - 10, bombY - 18, Graphics.TOP | Graphics.LEFT);
                                break;
                            case 4:
                                g.drawImage(bombFrame4, bombX - 3, bombY - 15, Graphics.TOP | Graphics.LEFT);
                                break;
                        }

                        break;
                }

                // The HUD is drawn last, so nothing in the scene covers it.
                g.drawImage(gameButtonImage, 0, 114, Graphics.TOP | Graphics.LEFT);
                g.drawImage(gameButton1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(gameButton2Image, finishX, 1, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xFF0013);
                // The bar width is energy / 2, so 60 energy fills the 30-pixel frame drawn next
                // and 25 energy gives 12 pixels.
                g.fillRect(5, 122, (energy / 2), 4);
                g.setColor(0xFFFFFF);
                g.drawRect(5, 122, 30, 4);

                app.textRenderer.drawText(g, "energy", 22, 116, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "Time", 62, 116, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "score", 106, 116, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "distance", 25, 2, Graphics.TOP | Graphics.LEFT);
                // Seconds aren't zero-padded, so 3 minutes 5 seconds appears as 3:5.
                app.textRenderer.drawText(g, "" + minutes + ":" + seconds, 62, 122, Graphics.TOP | Graphics.LEFT);
                app.textRenderer.drawText(g, "" + levelScore, 106, 122, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Respond to key press events
         * 
         * @param keyCode
         *            The key code
         */
        public void keyPressed(int keyCode)
        {
            // The negative codes -1 to -5 and the digit keys 2, 8, 4, 6 and 5 are handled alike;
            // direction keys only store keyDirection, and updateFrame moves the shark on each tick
            // while it is held.
            switch (keyCode)
            {
                case -1:
                case '2':
                    keyDirection = 1;
                    break;
                case -2:
                case '8':
                    keyDirection = 2;
                    break;
                case -3:
                case '4':
                    keyDirection = 4;
                    break;
                case -4:
                case '6':
                    keyDirection = 3;
                    break;
                case -5:
                case '5':
                    // The select key acts only on the two result screens; during play it does
                    // nothing.
                    if (levelComplete)
                    {
                        // next level, or menu screen
                        if (app.menuCanvas.mapSelection < 3)
                        {
                            // Finishing maps 0 to 2 unlocks the next one: mapSelection moves on,
                            // level records the highest map reached so the map screen allows it,
                            // and the story page for the new map follows, from which select starts
                            // it through screenState 34.
                            app.menuCanvas.mapSelection++;
                            app.highScores.level = Math.max(app.highScores.level, app.menuCanvas.mapSelection);
                            // Saving here keeps the unlock even if the player never reaches the
                            // name entry form.
                            app.highScores.save();
                            app.menuCanvas.screenState = 21;
                            app.tickTask.mode = TickTask.UPDATE_MENU;
                            app.display.setCurrent(app.menuCanvas);
                        }
                        else
                        {
                            // After map 3, and after a death below, the menu is prepared for the
                            // submit prompt at screenState 24, with the cursor at the top and the
                            // first main menu item back to Start Game.
                            app.menuCanvas.menuCursor = 0;
                            app.menuCanvas.mainMenuItems[0] = "Start Game";
                            app.highScores.level = app.menuCanvas.mapSelection;
                            app.menuCanvas.screenState = 24;
                            app.tickTask.mode = TickTask.UPDATE_MENU;
                            app.display.setCurrent(app.menuCanvas);
                        }
                    }
                    else if (sharkY >= 150 && gameOver)
                    {
                        app.menuCanvas.menuCursor = 0;
                        app.menuCanvas.mainMenuItems[0] = "Start Game";
                        app.menuCanvas.screenState = 24;
                        app.tickTask.mode = TickTask.UPDATE_MENU;
                        app.display.setCurrent(app.menuCanvas);
                    }
                    break;
            }

            // The star key leaves play at any moment for the game menu at screenState 3;
            // resumeRequested makes the menu's story state hand control straight back to this
            // canvas, and the first main menu item reads Continue Game.
            if (keyCode == KEY_STAR)
            {
                resumeRequested = true;
                app.menuCanvas.menuCursor = 0;
                app.menuCanvas.mainMenuItems[0] = "Continue Game";
                app.menuCanvas.screenState = 3;
                app.tickTask.mode = TickTask.UPDATE_MENU;
                app.display.setCurrent(app.menuCanvas);
            }
            else if (keyCode == KEY_POUND)
            {
                // Pound toggles pause, and the explicit repaint is needed because updateFrame
                // stops repainting while paused.
                paused = !paused;
                repaint();
            }
        }

        /**
         * Respond to key release events
         * 
         * @param keyCode
         *            The key code
         */
        public void keyReleased(int keyCode)
        {
            // Releasing any direction key clears keyDirection, even if another direction was
            // pressed since, so the shark stops until a key is pressed again.
            switch (keyCode)
            {
                case -1:
                case '2':
                    keyDirection = 0;
                    break;
                case -2:
                case '8':
                    keyDirection = 0;
                    break;
                case -3:
                case '4':
                    keyDirection = 0;
                    break;
                case -4:
                case '6':
                    keyDirection = 0;
                    break;
            }

        }

        /**
         * Update game every frame
         */
        void updateFrame()
        {
            // The timer calls this every 60 ms in UPDATE_GAME mode. One tick advances the clock
            // and the finish marker, checks for death, moves the shark, scrolls the scene, runs
            // the current map's hazards, moves and feeds on divers and barrel fish, applies hunger
            // and steps the shared counters, then requests one repaint.
            if (paused)
            {
                // Paused, do nothing
            }
            else
            {

                // After death only the sinking runs; after a finished level the game state stays
                // unchanged, but repaint still runs so the result stays drawn.
                if (gameOver)
                {
                    if (sharkY < 150)
                    {
                        sharkY = sharkY + 3;
                    }
                }
                else if (levelComplete)
                {

                }
                else
                {
                    frameTick++;

                    // Ten ticks make one game second, which is 600 ms at the 60 ms timer period.
                    // seconds runs from 0 to 59 and rolls over on the step after 59.
                    if (frameTick == 10)
                    {
                        if (seconds != 59)
                        {
                            seconds++;
                            frameTick = 0;
                        }
                        else
                        {
                            minutes++;
                            seconds = 0;
                            frameTick = 0;
                        }
                    }

                    // Advance towards the finish line
                    switch (app.menuCanvas.mapSelection)
                    {
                        case 0:
                            // Each map moves finishX at its own eventTick value, and each value
                            // occurs once per 30-tick cycle, so the marker moves at the same rate
                            // on every map. From 121 to 50 takes 71 steps; on map 0 the last one
                            // lands on tick 2119, game time 3:31, so timeBonus is 600 - 180 - 31 =
                            // 389 and distance is (121 - 50) * 10 = 710.
                            if (eventTick == 18)
                            {
                                finishX--;
                            }

                            if (finishX <= 50)
                            {
                                // healthBonus is 10 per energy point, so ending with 40 energy
                                // adds 400; with the figures above and 100 points from eating,
                                // levelScore ends at 100 + 710 + 389 + 400 = 1599.
                                if (!levelComplete)
                                {
                                    distance = (121 - finishX) * 10;
                                    timeBonus = 600 - (minutes * 60) - seconds;
                                    healthBonus = 10 * energy;
                                    levelScore = levelScore + distance + timeBonus + healthBonus;
                                    totalScore += levelScore;
                                }

                                levelComplete = true;
                            }

                            break;
                        case 1:

                            // Same finish logic as map 0, one phase later in the 30-tick cycle;
                            // maps 1 to 3 place their last step on ticks 2121 to 2125, game time
                            // 3:32, so timeBonus is 388.
                            if (eventTick == 20)
                            {
                                finishX--;
                            }

                            if (finishX <= 50)
                            {
                                if (!levelComplete)
                                {
                                    distance = (121 - finishX) * 10;
                                    timeBonus = 600 - (minutes * 60) - seconds;
                                    healthBonus = 10 * energy;
                                    levelScore = levelScore + distance + timeBonus + healthBonus;
                                    totalScore += levelScore;
                                }

                                levelComplete = true;
                            }

                            break;
                        case 2:

                            if (eventTick == 22)
                            {
                                finishX--;
                            }

                            if (finishX <= 50)
                            {
                                if (!levelComplete)
                                {
                                    distance = (121 - finishX) * 10;
                                    timeBonus = 600 - (minutes * 60) - seconds;
                                    healthBonus = 10 * energy;
                                    levelScore = levelScore + distance + timeBonus + healthBonus;
                                    totalScore += levelScore;
                                }

                                levelComplete = true;
                            }

                            break;
                        case 3:
                            if (eventTick == 24)
                            {
                                finishX--;
                            }

                            if (finishX <= 50)
                            {
                                if (!levelComplete)
                                {
                                    distance = (121 - finishX) * 10;
                                    timeBonus = 600 - (minutes * 60) - seconds;
                                    healthBonus = 10 * energy;
                                    levelScore = levelScore + distance + timeBonus + healthBonus;
                                    totalScore += levelScore;
                                }

                                levelComplete = true;
                            }

                            break;
                    }

                    // Out of energy, the game is over
                    if (energy == 0)
                    {
                        // Scoring happens once, on the tick energy first reads 0; gameOver then
                        // routes later ticks to the sinking branch. Distance counts the ground
                        // covered, as at the finish: dying with finishX at 74 gives 470.
                        if (!gameOver)
                        {
                            distance = (121 - finishX) * 10;
                            levelScore += distance;
                            totalScore += levelScore;
                        }

                        gameOver = true;
                    }

                    // Up and down move 2 pixels per tick within 28 to 110; left and right move 2
                    // pixels within -10 to 90 and recompute scrollSpeed, so moving right slows the
                    // scroll.
                    switch (keyDirection)
                    {
                        case 1:
                            sharkY = sharkY - 2;
                            if (sharkY < 28)
                                sharkY = 28;
                            break;
                        case 2:
                            sharkY = sharkY + 2;
                            if (sharkY > 110)
                                sharkY = 110;
                            break;
                        case 3:
                            sharkX = sharkX + 2;
                            if (sharkX > 90)
                                sharkX = 90;
                            scrollSpeed = 6 - sharkX / 20;
                            break;
                        case 4:
                            sharkX = sharkX - 2;
                            if (sharkX < -10)
                                sharkX = -10;
                            scrollSpeed = 6 - sharkX / 20;
                            break;
                    }

                    // The three bubble layers move right at scrollSpeed plus 6, 5 and 4 pixels per
                    // tick, and each gets a new random height when it wraps.
                    bgX1 += (scrollSpeed + 6);

                    if (bgX1 > 128)
                    {
                        bgX1 = 0;
                        // nextInt can be negative and % keeps the sign, so the offset ranges from
                        // -7 to 7.
                        bgY1 = random.nextInt() % 8;
                    }

                    bgX2 += (scrollSpeed + 5);

                    if (bgX2 > 156)
                    {
                        bgX2 = 0;
                        bgY2 = random.nextInt() % 16;
                    }

                    bgX3 += (scrollSpeed + 4);

                    if (bgX3 > 176)
                    {
                        bgX3 = 0;
                        bgY3 = random.nextInt() % 25;
                    }

                    switch (app.menuCanvas.mapSelection)
                    {
                        case 1:

                            //updateCoral
                            coralX[0] = coralX[0] + (scrollSpeed + 1);
                            // Corals scroll right at scrollSpeed + 1, between 3 and 7 pixels per
                            // tick.
                            coralX[1] = coralX[1] + (scrollSpeed + 1);
                            coralX[2] += (scrollSpeed + 1);
                            coralX[3] += (scrollSpeed + 1);

                            // An arrow can be fired only with sharkY under 60, the boat at or left
                            // of the shark and no arrow in flight, on the tick where eventTick is
                            // 10 and a random draw is even: at most once per 30 ticks, about half
                            // of those chances.
                            if (sharkY < 60 && boatX <= sharkX)
                            {
                                if (projectileType == 0)
                                {
                                    if (random.nextInt() % 2 == 0)
                                    {
                                        if (eventTick == 10)
                                        {
                                            // The aim follows the same gap as the crew pose: type
                                            // 1 falls straight down from boatX + 41, type 2 moves
                                            // 2 right for every 2 down, and type 3 moves 4 right
                                            // for every 2 down to reach a shark further right.
                                            if (boatX + 35 >= sharkX)
                                            {
                                                projectileType = 1;
                                                projectileX = boatX + 41;
                                                projectileY = boatY;
                                            }
                                            else if (boatX + 35 < sharkX && sharkX - boatX - 35 < 25)
                                            {
                                                projectileType = 2;
                                                projectileX = boatX + 43;
                                                projectileY = boatY + 1;
                                            }
                                            else
                                            {
                                                projectileType = 3;
                                                projectileX = boatX + 44;
                                                projectileY = boatY;
                                            }
                                        }
                                    }
                                }
                            }

                            switch (projectileType)
                            {
                                case 1:
                                    projectileY += 2;

                                    // An arrow that leaves below y 150, or right of x 150 for the
                                    // slanted types, frees the slot for the next shot.
                                    if (projectileY > 150)
                                    {
                                        projectileType = 0;
                                    }

                                    // A hit on the shark body ends the arrow, starts the damage
                                    // flash and costs 5 energy, clamped at 0.
                                    if (collidesWithSharkBody(projectileX, projectileY + 1, 4, 16))
                                    {
                                        projectileType = 0;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }

                                    break;
                                case 2:
                                    projectileX += 2;
                                    projectileY += 2;

                                    if (projectileY > 150 || projectileX > 150)
                                    {
                                        projectileType = 0;
                                    }

                                    if (collidesWithSharkBody(projectileX + 1, projectileY + 1, 9, 13))
                                    {
                                        projectileType = 0;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }
                                    break;
                                case 3:
                                    projectileX += 4;
                                    projectileY += 2;

                                    if (projectileY > 150 || projectileX > 150)
                                    {
                                        projectileType = 0;
                                    }

                                    if (collidesWithSharkBody(projectileX + 1, projectileY + 1, 13, 7))
                                    {
                                        projectileType = 0;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }
                                    break;
                            }

                            for (int i = 0; i < 4; i++)
                            {
                                switch (coralType[i])
                                {
                                    case 0:
                                        // Touching a coral costs 5 energy and sets sharkY to 15
                                        // pixels above the coral top. Coral heights stay at 94 to
                                        // 99, so the shark lands at 79 to 84, where its body
                                        // window no longer reaches that coral, and one touch costs
                                        // 5 once.
                                        if (collidesWithSharkBody(coralX[i], coralY[i], 25, 33))
                                        {
                                            energy = energy - 5;
                                            sharkY = coralY[i] - 15;
                                            if (energy <= 0)
                                                energy = 0;
                                        }
                                        break;

                                    case 1:
                                        if (collidesWithSharkBody(coralX[i], coralY[i], 25, 26))
                                        {
                                            energy = energy - 5;
                                            sharkY = coralY[i] - 15;
                                            if (energy <= 0)
                                                energy = 0;
                                        }
                                        break;

                                    case 2:
                                        if (collidesWithSharkBody(coralX[i], coralY[i], 35, 34))
                                        {
                                            energy = energy - 5;
                                            sharkY = coralY[i] - 15;
                                            if (energy <= 0)
                                                energy = 0;
                                        }
                                        break;
                                }
                            }

                            // A coral that passes x 150 reappears off the left edge with a random
                            // type. Slot 0 lands between -42 and -252 in steps of 30, and slots 1
                            // to 3 use 9, 10 and 7 steps, which spreads the corals out.
                            if (coralX[0] > 150)
                            {
                                coralType[0] = Math.abs(random.nextInt() % 3);
                                coralX[0] = (Math.abs(random.nextInt() % 8) * 30 * -1) - 42;
                            }
                            if (coralX[1] > 150)
                            {
                                coralType[1] = Math.abs(random.nextInt() % 3);
                                coralX[1] = (Math.abs(random.nextInt() % 9) * 30 * -1) - 42;
                            }
                            if (coralX[2] > 150)
                            {
                                coralType[2] = Math.abs(random.nextInt() % 3);
                                coralX[2] = (Math.abs(random.nextInt() % 10) * 30 * -1) - 42;
                            }
                            if (coralX[3] > 150)
                            {
                                coralType[3] = Math.abs(random.nextInt() % 3);
                                coralX[3] = (Math.abs(random.nextInt() % 7) * 30 * -1) - 42;
                            }

                            // Move the boat
                            if (eventTick == 29)
                            {
                                // Once per 30 ticks the boat randomly decides whether it moves for
                                // the next cycle; 0 means it moves.
                                boatMoving = Math.abs(random.nextInt() % 2);
                            }

                            if (boatMoving == 0)
                            {
                                // The boat drifts left one pixel per tick and reappears at 200
                                // after passing -100.
                                boatX--;
                                if (boatX < -100)
                                {
                                    boatX = 200;
                                }
                            }

                            break;
                        case 2:
                            // Map 2's fish is harmful: a bite costs 5 energy and sends the fish to
                            // 210, where the step below pushes it past 210 on the same tick and it
                            // reappears at -86.
                            if (!hurt)
                            {
                                if (collidesWithMouth(fishX, fishY, 19, 14))
                                {
                                    fishX = 210;
                                    energy = energy - 5;
                                    if (energy <= 0)
                                        energy = 0;
                                }
                            }

                            // The body check runs only when no bite happened on this tick, since
                            // collidesWithMouth sets hurt on a bite.
                            if (!hurt)
                            {
                                if (!fishEaten)
                                {
                                    if (collidesWithSharkBody(fishX, fishY, 19, 14))
                                    {
                                        fishEaten = true;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }
                                }
                            }

                            if (fishEaten)
                            {
                                fishEatenFrames++;

                                if (fishEatenFrames == 20)
                                {
                                    fishEatenFrames = 0;
                                    fishEaten = false;
                                }
                            }

                            fishX = fishX + 1;

                            if (fishX > 210)
                            {
                                fishX = -86;
                                // The new height is 50 plus a value from -14 to 14, so the fish
                                // reappears between y 36 and 64.
                                fishY = 50 + random.nextInt() % 15;
                            }
                            break;
                        case 3:

                            // Map 3 repeats map 1's coral, arrow and boat logic and adds the fish
                            // and the bomb.
                            coralX[0] += (scrollSpeed + 1);
                            coralX[1] += (scrollSpeed + 1);
                            coralX[2] += (scrollSpeed + 1);
                            coralX[3] += (scrollSpeed + 1);

                            if (sharkY < 60 && boatX <= sharkX)
                            {
                                if (projectileType == 0)
                                {
                                    if (random.nextInt() % 2 == 0)
                                    {
                                        if (eventTick == 10)
                                        {
                                            if (boatX + 35 >= sharkX)
                                            {
                                                projectileType = 1;
                                                projectileX = boatX + 41;
                                                projectileY = boatY;
                                            }
                                            else if (boatX + 35 < sharkX && sharkX - boatX - 35 < 25)
                                            {
                                                projectileType = 2;
                                                projectileX = boatX + 43;
                                                projectileY = boatY + 1;
                                            }
                                            else
                                            {
                                                projectileType = 3;
                                                projectileX = boatX + 44;
                                                projectileY = boatY;
                                            }
                                        }
                                    }
                                }
                            }

                            switch (projectileType)
                            {
                                case 1:
                                    projectileY += 2;
                                    if (projectileY > 150)
                                    {
                                        projectileType = 0;
                                    }
                                    if (collidesWithSharkBody(projectileX, projectileY + 1, 4, 16))
                                    {
                                        projectileType = 0;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }
                                    break;
                                case 2:
                                    projectileX += 2;
                                    projectileY += 2;
                                    if (projectileY > 150 || projectileX > 150)
                                    {
                                        projectileType = 0;
                                    }
                                    if (collidesWithSharkBody(projectileX + 1, projectileY + 1, 9, 13))
                                    {
                                        projectileType = 0;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }
                                    break;
                                case 3:
                                    projectileX += 4;
                                    projectileY += 2;
                                    if (projectileY > 150 || projectileX > 150)
                                    {
                                        projectileType = 0;
                                    }
                                    if (collidesWithSharkBody(projectileX + 1, projectileY + 1, 13, 7))
                                    {
                                        projectileType = 0;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }
                                    break;
                            }

                            for (int i = 0; i < 4; i++)
                            {
                                switch (coralType[i])
                                {
                                    case 0:
                                        if (collidesWithSharkBody(coralX[i], coralY[i], 25, 33))
                                        {
                                            energy = energy - 5;
                                            sharkY = coralY[i] - 15;
                                            if (energy <= 0)
                                                energy = 0;
                                        }
                                        break;
                                    case 1:
                                        if (collidesWithSharkBody(coralX[i], coralY[i], 25, 26))
                                        {
                                            energy = energy - 5;
                                            sharkY = coralY[i] - 15;
                                            if (energy <= 0)
                                                energy = 0;
                                        }
                                        break;
                                    case 2:
                                        if (collidesWithSharkBody(coralX[i], coralY[i], 35, 34))
                                        {
                                            energy = energy - 5;
                                            sharkY = coralY[i] - 15;
                                            if (energy <= 0)
                                                energy = 0;
                                        }
                                        break;
                                }
                            }

                            if (coralX[0] > 150)
                            {
                                coralType[0] = Math.abs(random.nextInt() % 3);
                                coralX[0] = (Math.abs(random.nextInt() % 8) * 30 * -1) - 42;
                            }
                            if (coralX[1] > 150)
                            {
                                coralType[1] = Math.abs(random.nextInt() % 3);
                                coralX[1] = (Math.abs(random.nextInt() % 9) * 30 * -1) - 42;
                            }
                            if (coralX[2] > 150)
                            {
                                coralType[2] = Math.abs(random.nextInt() % 3);
                                coralX[2] = (Math.abs(random.nextInt() % 10) * 30 * -1) - 42;
                            }
                            if (coralX[3] > 150)
                            {
                                coralType[3] = Math.abs(random.nextInt() % 3);
                                coralX[3] = (Math.abs(random.nextInt() % 7) * 30 * -1) - 42;
                            }

                            // Move the boat, carrying the bomb along until it drops
                            if (eventTick == 29)
                            {
                                boatMoving = Math.abs(random.nextInt() % 2);
                            }

                            if (boatMoving == 0)
                            {
                                boatX--;
                                // While the bomb is whole it moves with the boat; when the boat
                                // wraps to 200, bombX is placed back at boatX + 34 whatever the
                                // bomb's stage.
                                if (bombStage == 0)
                                {
                                    bombX--;
                                }
                                if (boatX < -100)
                                {
                                    boatX = 200;
                                    bombX = boatX + 34;
                                }
                            }

                            if (!hurt)
                            {
                                if (collidesWithMouth(fishX, fishY, 19, 14))
                                {
                                    fishX = 210;
                                    // On map 3 biting the fish also counts as a meal for the
                                    // hunger timer, while it still costs 5 energy.
                                    hungerTimer -= 10;
                                    if (hungerTimer < 0)
                                        hungerTimer = 0;
                                    energy = energy - 5;
                                    if (energy <= 0)
                                        energy = 0;
                                }
                            }

                            if (!hurt)
                            {
                                if (!fishEaten)
                                {
                                    if (collidesWithSharkBody(fishX, fishY, 19, 14))
                                    {
                                        fishEaten = true;
                                        damaged = true;
                                        energy = energy - 5;
                                        if (energy <= 0)
                                            energy = 0;
                                    }
                                }
                            }

                            if (fishEaten)
                            {
                                fishEatenFrames++;

                                if (fishEatenFrames == 20)
                                {
                                    fishEatenFrames = 0;
                                    fishEaten = false;
                                }
                            }

                            fishX = fishX + 1;

                            if (fishX > 210)
                            {
                                fishX = -86;
                                fishY = 50 + random.nextInt() % 15;
                            }

                            // The bomb is released only on the tick where eventTick is 25 and only
                            // while it lies between x 5 and 100, so a boat far off screen keeps
                            // its bomb.
                            if (bombDropped == false && eventTick == 25)
                            {
                                if (bombX > 5 && bombX < 100)
                                {
                                    bombDropped = true;
                                }
                            }
                            if (bombDropped)
                            {
                                // It falls 1 pixel per tick; from the rest height of 23 it passes
                                // 100 after 78 ticks, which starts the explosion.
                                if (bombY <= 100)
                                {
                                    bombY++;
                                }
                            }
                            if (bombY > 100)
                            {
                                // Boom Begin
                                bombExploded = true;
                            }

                            // Check for explosion BEGIN
                            if (!bombExploded)
                            {
                                // Contact with the whole bomb, dropped or not, sets it off at once
                                // and costs 10 energy; once it has exploded, contact costs nothing
                                // more.
                                if (bombX > 5 && bombX < 160)
                                {
                                    if (bombStage == 0)
                                    {
                                        if (collidesWithSharkBody(bombX, bombY, 14, 9))
                                        {
                                            bombExploded = true;
                                            energy = energy - 10;
                                            if (energy <= 0)
                                                energy = 0;
                                        }
                                    }
                                }
                            }

                            // The explosion advances one stage each time frameCounter is 3, once
                            // per 4 ticks; the fifth step re-arms the bomb on the boat, so stages
                            // 1 to 4 each show for 4 ticks.
                            if (bombExploded && frameCounter == 3)
                            {
                                // Boom Continue
                                bombStage++;
                                if (bombStage == 5)
                                {
                                    bombStage = 0;
                                    bombDropped = false;
                                    bombX = boatX + 34;
                                    bombY = boatY + 7;
                                    bombExploded = false;
                                }
                            }

                            break;
                    }

                    // Update barrel fishes
                    for (int i = 0; i < 3; i++)
                    {
                        // Barrel fish scroll right at scrollSpeed - 1, 1 to 5 pixels per tick;
                        // past x 140 they park at 210 until all three are parked.
                        if (barrelX[i] < 140)
                        {
                            barrelX[i] = barrelX[i] + (scrollSpeed - 1);
                        }
                        else
                        {
                            barrelX[i] = 210;
                        }
                    }

                    for (int i = 0; i < 2; i++)
                    {
                        // An eaten diver sinks 3 pixels per tick and is marked gone once below
                        // 158.
                        if (swimmerState[i] == 8)
                        {
                            swimmerY[i] += 3;
                            if (swimmerY[i] > 158)
                            {
                                swimmerY[i] = 215;
                            }
                        }
                        else if (swimmerState[i] < 5)
                        {
                            // Not distressed
                            if (swimmerY[i] - sharkY < 5 && swimmerY[i] - sharkY > -5 && swimmerX[i] - sharkX > 30 && swimmerX[i] - sharkX < 50)
                            {
                                // Too close, Try to swim away
                                swimmerX[i]--;
                            }
                            else
                            {

                                // Normal Motion
                                if (swimmerDirection[i] == 0)
                                {
                                    // Direction 0 swims right and 1 swims left, one pixel per
                                    // tick; a diver within 5 pixels of the shark's height and 30
                                    // to 50 pixels to its right backs off left instead.
                                    swimmerX[i]++;
                                }
                                else
                                {
                                    swimmerX[i]--;
                                }

                                // Move right to left or Left to Right
                                if (swimmerDirection[i] == 0)
                                {
                                    // Passing x 158 going right, or -50 going left, marks the slot
                                    // gone with y 215.
                                    if (swimmerX[i] > 158)
                                        swimmerY[i] = 215; // Did we leave viewport
                                }
                                else if (swimmerDirection[i] == 1)
                                {
                                    if (swimmerX[i] < -50)
                                        swimmerY[i] = 215; // Did we leave viewport
                                }
                            }
                        }
                        else if (swimmerState[i] >= 5 && swimmerState[i] != 8)
                        {
                            // Distressed
                            swimmerX[i]--;

                            // A distressed diver flees left while drifting one pixel up or down at
                            // random on each tick.
                            if (random.nextInt() % 2 == 0)
                            {
                                swimmerY[i]++;
                            }
                            else
                            {
                                swimmerY[i]--;
                            }

                            if (swimmerX[i] < -40)
                            {
                                swimmerY[i] = 215;
                            }
                        }

                        if (swimmerState[i] != 8)
                        {
                            // A diver whose box has a corner in the mouth window is eaten: 10
                            // points, 5 energy up to 60, a meal for the hunger timer, and state 8
                            // so it sinks.
                            if (collidesWithMouth(swimmerX[i], swimmerY[i], 13, 17)) // Diver is completely In mouth range
                            {
                                levelScore += 10;
                                hungerTimer -= 10;
                                if (hungerTimer < 0)
                                    hungerTimer = 0;

                                // Diver Eaten
                                swimmerState[i] = 8;
                                // Update Energy
                                energy = energy + 5;
                                if (energy > 60)
                                    energy = 60;

                            }
                        }

                        if (swimmerState[i] < 5)
                        {
                            // The nose test uses a box 13 pixels right of the diver and 22 wide; a
                            // hit scores 10 and gives 5 energy and leaves the diver distressed in
                            // state 5. It can only count when the eaten test above missed, because
                            // a bite sets hurt.
                            if (collidesWithMouth(swimmerX[i] + 13, swimmerY[i] + 3, 22, 5)) // Diver Hit by Shark Nose
                            {
                                levelScore += 10;

                                swimmerState[i] = 5;
                                hungerTimer -= 10;
                                if (hungerTimer < 0)
                                    hungerTimer = 0;

                                // Update Energy
                                energy = energy + 5;
                                if (energy > 60)
                                    energy = 60;
                            }
                        }
                        // Hit Shark
                        if (hurt == false && swimmerHit[i] == 0)
                        {
                            // A swimming diver that touches the shark body costs 5 energy;
                            // swimmerHit keeps that diver from hitting again until its swim cycle
                            // wraps, and switches its hand image.
                            if (swimmerState[i] < 5)
                            {
                                if (collidesWithSharkBody(swimmerX[i], swimmerY[i], 13, 17))
                                {
                                    swimmerHit[i] = 1;
                                    damaged = true;
                                    energy = energy - 5;
                                    if (energy <= 0)
                                        energy = 0;
                                }
                            }
                        }
                    }

                    // New divers are placed only when both slots are gone. Direction 0 starts at
                    // -100, -165 or -230 and swims right; direction 1 starts at 180, 206 or 232
                    // and swims left; slot 0 gets a height of 30, 60 or 90 and slot 1 gets 45, 75
                    // or 105.
                    if (swimmerY[0] == 215 && swimmerY[1] == 215)
                    {
                        // Reset Swimmers
                        for (int i = 0; i < 2; i++)
                        {

                            swimmerDirection[i] = Math.abs(random.nextInt() % 2);
                            swimmerState[i] = 0;
                            if (swimmerDirection[i] == 0)
                            {
                                swimmerX[i] = -100 + (Math.abs(random.nextInt() % 3)) * 65 * -1;
                            }
                            else
                            {
                                swimmerX[i] = 180 + (Math.abs(random.nextInt() % 3) * 26);
                            }

                            swimmerY[i] = (Math.abs(random.nextInt() % 3) * 30) + 30 + (i * 15);
                        }
                    }

                    // Each barrel fish bitten gives 5 energy up to 60 and 5 points, counts as a
                    // meal and is parked at 210; the three boxes are 14 by 6, 14 by 8 and 25 by 9.
                    if (collidesWithMouth(barrelX[0], barrelY[0], 14, 6))
                    {
                        hungerTimer -= 10;
                        if (hungerTimer < 0)
                            hungerTimer = 0;
                        energy = energy + 5;
                        if (energy > 60)
                            energy = 60;
                        levelScore += 5;
                        barrelX[0] = 210;

                    }

                    if (collidesWithMouth(barrelX[1], barrelY[1], 14, 8))
                    {
                        hungerTimer -= 10;
                        if (hungerTimer < 0)
                            hungerTimer = 0;
                        energy = energy + 5;
                        if (energy > 60)
                            energy = 60;
                        levelScore += 5;
                        barrelX[1] = 210;

                    }

                    if (collidesWithMouth(barrelX[2], barrelY[2], 25, 9))
                    {
                        hungerTimer -= 10;
                        if (hungerTimer < 0)
                            hungerTimer = 0;
                        energy = energy + 5;
                        if (energy > 60)
                            energy = 60;
                        levelScore += 5;
                        barrelX[2] = 210;

                    }

                    // Once all three are parked they restart at x 0, -60 and -120 with heights of
                    // 62 plus 0 to 4 steps of 30, from 62 to 182.
                    if (barrelX[0] == 210 && barrelX[1] == 210 && barrelX[2] == 210)
                    {
                        for (int i = 0; i < 3; i++)
                        {
                            barrelY[i] = (Math.abs(random.nextInt() % 5) * 30) + 62;
                            barrelX[i] = (i * 60) * -1;
                        }
                    }

                    // When scrollX completes a 176-pixel span, the new pattern becomes the
                    // previous one and a random pattern, 0 or 1, follows it.
                    scrollX += scrollSpeed;

                    if (scrollX >= 176)
                    {
                        prevBgIndex = bgIndex;
                        bgIndex = Math.abs(random.nextInt() % 2);
                        scrollX = 0;
                    }

                    // Hunger costs 5 energy every 140 ticks, 8.4 seconds at 60 ms, unless meals
                    // keep pulling the counter back.
                    hungerTimer++;

                    if (hungerTimer == 140)
                    {
                        hungerTimer = 0;
                        energy = energy - 5;
                    }

                    // eventTick wraps to 0 at 30, so each value tested above, 10, 18 to 25 and 29,
                    // comes once per cycle.
                    eventTick++;
                    if (eventTick == 30)
                    {
                        eventTick = 0;
                    }

                    if (damaged)
                    {
                        // The damage flash lasts 4 ticks; a new hit during it doesn't restart the
                        // count, since flashFrame keeps counting.
                        flashFrame++;
                        if (flashFrame == 4)
                        {
                            flashFrame = 0;
                            damaged = false;
                        }
                    }

                    // Every fourth tick steps the slower animations: the shark frame, the swimmer
                    // states with their wraps from 4 to 0 and from 7 to 5, and the bite sequence.
                    frameCounter++;
                    if (frameCounter == 4)
                    {
                        animFrame++;

                        for (int i = 0; i < 2; i++)
                        {
                            if (swimmerState[i] != 8)
                                swimmerState[i]++;

                            // Reaching 4 wraps a swimming diver back to 0 in the same step, so
                            // state 4 is never drawn, and it clears swimmerHit so that diver can
                            // hit again.
                            if (swimmerState[i] == 4)
                            {
                                swimmerState[i] = 0;

                                if (swimmerHit[i] == 1)
                                {
                                    swimmerHit[i] = 0;
                                }
                            }

                            if (swimmerState[i] == 7)
                            {
                                swimmerState[i] = 5;
                            }
                        }

                        // The bite sequence ends after four steps, clearing hurt so
                        // collidesWithMouth can count a new bite.
                        if (hurt)
                        {
                            hurtFrame++;
                            if (hurtFrame == 4)
                            {
                                hurtFrame = 0;
                                hurt = false;
                            }
                        }

                        if (animFrame == 4)
                            animFrame = 0;

                        frameCounter = 0;
                    }
                }

                // One repaint request per tick follows all the state changes above.
                repaint();
            }
        }
    }

    /**
     * The MenuCanvas class
     */
    static class MenuCanvas extends Canvas
    {

        /** Reference to the main application object */
        private SharkAttackSE1 app;

        /** The current screen ID */
        int screenState;

        /** The current cursor position */
        int menuCursor;

        /** Progress animation */
        int animProgress;

        /** Selected Map */
        int mapSelection;

        /** The intro page ID */
        int pageIndex;

        /** Sound flag */
        int soundState;

        int counter;

        /** The game logo */
        Image logoImage;

        /** The intro text page */
        Image introImage;

        /** Press '5' text */
        Image pressImage;

        /** Scroll down arrow */
        Image arrowImage;

        /** Map background image */
        Image mapBgImage;

        /** Map location flag image */
        Image flagImage;

        /**
         * mapImage is the full-screen map behind the map selection screen, state 20.
         */
        Image mapImage;

        /** The main menu text array */
        String[] mainMenuItems;

        /** The game menu text array */
        String[] gameMenuItems;

        /**
         * Shown on the submit prompt, screenState 24.
         */
        String[] submitPromptLines;

        /**
         * The story text for screenState 10: 18 lines drawn as two pages, 10 lines and then 8.
         */
        String[] storyLines;

        /**
         * Twelve instruction lines for screenState 11, drawn 9 pixels apart.
         */
        String[] instructionLines;

        /**
         * The about text for screenState 15, drawn 8 pixels apart.
         */
        String[] aboutLines;

        /**
         * The prompt for screenState 14, shown before the global scores are fetched.
         */
        String[] retrieveLines;

        /**
         * Creates a new instance of MenuCanvas
         */
        MenuCanvas(SharkAttackSE1 midlet)
        {
            this.app = midlet;

            // The main menu order fixes the screen each item opens: handleSelect adds 10 to the
            // cursor, so item 0 opens 10 and Exit, item 6, opens 16. Items 0 and 2 are relabelled
            // at run time.
            mainMenuItems = new String[]
            { "Start Game", "Instructions", "Sound ON", "Top Score", "Global Scorecard", "About Reefbyte", "Exit" };

            // The game menu opens 30 plus the cursor: Continue Game 30, New Game 31, Main menu 32
            // and Exit 33.
            gameMenuItems = new String[]
            { "Continue Game", "New Game", "Main menu", "Exit" };

            submitPromptLines = new String[]
            { "Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier ", "networks and handset", "compatibility.)" };

            storyLines = new String[]
            { "Since 1976 there", "have 1032 unprovoked", "attacks on humans by", "sharks. 86% of these", "have taken place in", "Shallow Waters. You", "are a hungry shark,", "attracted to the", "warm coastal water", "with an unlimited", "supply of fish and", "a high protein diet", "of scuba divers.", "However, humans can", "be cruel, so watch", "for shark hunters", "looking for a trophy", "to hang on the wall." };

            instructionLines = new String[]
            { "Control the Shark", "using the keypad.", "Watch out for shark", "hunters (though", "they make a tasty", "bite) and other", "obstacles. Swimming", "fast consumes your", "energy while eating", "fish helps replenish", "it. Good luck and", "stay alive." };

            aboutLines = new String[]
            { "Did you know that", "Fugu is a fatal", "delicacy? Now", "experience the same", "heart pounding but", "yet deliciously", "prepared menu of", "games @", "www.reefbyte.example.", "What r u waiting", "for?Get Hooked!" };

            retrieveLines = new String[]
            { "Retrieval of Global", "Scorecard will ", "depend on carrier", "networks and handset", "compatibility" };
            // A failing load leaves that image and the later ones null; the exception is
            // swallowed.
            try
            {
                logoImage = Image.createImage("/fuguLogo.png");
                introImage = Image.createImage("/intro.png");
                arrowImage = Image.createImage("/arrow.png");
                pressImage = Image.createImage("/pess.png");
                mapBgImage = Image.createImage("/mapBg.png");
                flagImage = Image.createImage("/flag.png");
                mapImage = Image.createImage("/map.png");
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Draw paged text to the screen
         * 
         * @param g
         *            The graphics object
         * @param lines
         *            The text array
         * @param x
         *            The top left x coordinate of the text
         * @param y
         *            The top left y coordinate of the text
         * @param itemsPerPage
         *            The number of lines to draw on each page
         */
        public void drawPagedText(Graphics g, String[] lines, int x, int y, int itemsPerPage)
        {
            int lineIndex = pageIndex * itemsPerPage;
            int pageLineCount = (lines.length - lineIndex > itemsPerPage) ? itemsPerPage : (lines.length - lineIndex);

            for (int i = 0; i < pageLineCount; ++i)
            {
                g.setColor(0xFFFFFF);
                app.textRenderer.drawText(g, lines[lineIndex], x, y + (i * 8), Graphics.TOP | Graphics.LEFT);
                lineIndex++;
            }

            // The arrow appears only on a full page other than page 1, and the key handler allows
            // just pages 0 and 1.
            if (pageLineCount == itemsPerPage && pageIndex != 1)
            {
                g.drawImage(arrowImage, 64, 110, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        /**
         * Draw lines text to the screen
         * 
         * @param g
         *            The graphics object
         * @param lines
         *            The text array
         * @param x
         *            The top left x coordinate of the text
         * @param y
         *            The top left y coordinate of the text
         * @param spacing
         *            The pixel spacing between lines
         */
        public void drawTextLines(Graphics g, String[] lines, int x, int y, int spacing)
        {
            for (int i = 0; i < lines.length; ++i)
            {
                app.textRenderer.drawText(g, lines[i], x, y + (i * spacing), Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Draw a menu to the screen
         * 
         * @param g
         *            The graphics object
         * @param menu
         *            The menu text array
         * @param selected
         *            The index of the selected menu item
         * @param y
         *            The y coordinate of the menu
         */
        public void drawMenu(Graphics g, String[] menu, int selected, int y)
        {
            // Each item is a 118 by 15 bar, 16 pixels apart, with its text centred on x 64; only
            // the bar colour marks the selection. The seven main items drawn from y 14 reach down
            // to y 120.
            for (int i = 0; i < menu.length; ++i)
            {
                if (i == selected)
                {
                    g.setColor(0x5C85B1);
                    g.fillRect(5, y - 5 + (i * 16), 118, 15);
                    app.textRenderer.drawTextFont(g, menu[i], 64, y + (i * 16), Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                }
                else
                {
                    g.setColor(0x214A76);
                    g.fillRect(5, y - 5 + (i * 16), 118, 15);
                    app.textRenderer.drawTextFont(g, menu[i], 64, y + (i * 16), Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                }
            }
        }

        /**
         * Paint the current screen
         * 
         * @param g
         *            The graphics object
         */
        public void paint(Graphics g)
        {
            // The screen is cleared to the menu colour and the case for screenState is drawn. Some
            // states draw nothing and act when painted instead: 12 toggles sound, 16 exits, 30 to
            // 33 route the game menu choices and 34 starts a game; the timer's next repaint then
            // shows the result.
            g.setColor(0X023A4A);
            g.fillRect(0, 0, 128, 128);

            switch (screenState)
            {
                case 0:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, 128, 128);

                    // Draw logo
                    animProgress += 5;
                    g.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFF0000);
                    // The loading bar grows 5 pixels per paint along a 70-pixel track;
                    // animProgress reaches 70 exactly after 14 paints, about 840 ms of ticks, and
                    // the intro page follows.
                    g.fillRect(28, 110, 70, 8);
                    g.setColor(0);
                    g.fillRect(28, 110, animProgress, 8);

                    if (animProgress == 70)
                    {
                        screenState = 1;
                        animProgress = 0;
                    }
                    break;
                case 1:
                    // Draw story page
                    g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(pressImage, 64, 118, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                    // Draw main menu
                    drawMenu(g, mainMenuItems, menuCursor, 14);
                    break;
                case 3:
                    // Draw game menu
                    drawMenu(g, gameMenuItems, menuCursor, 14);
                    break;
                case 10:
                    // Draw story page
                    if (app.gameCanvas.resumeRequested)
                    {
                        // After the player left the game with the star key, this state goes
                        // straight back to the game, clearing the flag so a later visit shows the
                        // story.
                        app.tickTask.mode = TickTask.UPDATE_GAME;
                        app.gameCanvas.resumeRequested = false;
                        app.display.setCurrent(app.gameCanvas);
                    }
                    else
                    {
                        drawPagedText(g, storyLines, 64, 20, 10);

                        if (pageIndex == 1)
                        {
                            g.drawImage(pressImage, 64, 118, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    break;
                case 11:
                    // Draw Instruction Page
                    drawTextLines(g, instructionLines, 64, 10, 9);
                    break;
                case 12:

                    // The toggle flips soundState and the label of item 2, then returns to the
                    // main menu and repaints.
                    if (soundState == 0)
                    {
                        soundState = 1;
                        mainMenuItems[2] = "Sound OFF";
                        screenState = 2;
                        repaint();
                    }
                    else
                    {
                        soundState = 0;
                        mainMenuItems[2] = "Sound ON";
                        screenState = 2;
                        repaint();
                    }

                    break;
                case 13:
                    // Draw High Score Page
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    // The top score page uses system fonts directly rather than the TextRenderer
                    // and draws six rows 14 pixels apart: a header and the five local entries.
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    g.setColor(255, 255, 255);
                    g.drawString("Top Score", 64, 15, Graphics.HCENTER | Graphics.TOP);

                    String[] ranks =
                    { "Top5", "1", "2", "3", "4", "5" };
                    String[] names = new String[]
                    { "Name", app.highScores.names[0], app.highScores.names[1], app.highScores.names[2], app.highScores.names[3], app.highScores.names[4] };
                    String[] scores = new String[]
                    { "Score", "" + app.highScores.scores[0], "" + app.highScores.scores[1], "" + app.highScores.scores[2], "" + app.highScores.scores[3], "" + app.highScores.scores[4] };

                    g.setColor(0xFFFFFF);
                    g.drawRoundRect(10, 35, 108, 88, 30, 30);
                    for (int k = 0; k < names.length; k++)
                    {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(255, 255, 255);
                        g.drawString(ranks[k], 30, 40 + k * 14, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(names[k], 60, 40 + k * 14, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(scores[k], 96, 40 + k * 14, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(255, 255, 255);
                    }

                    // Five separator lines fall between the six rows, at y 50 to 106.
                    for (int k = 0; k < names.length - 1; k++)
                    {
                        g.drawLine(10, 50 + k * 14, 118, 50 + k * 14);
                    }
                    break;
                case 14:
                    // Draw retrieval prompt
                    drawTextLines(g, retrieveLines, 64, 40, 10);

                    // The softkey labels match keyPressed: star continues to the fetch and pound
                    // goes back.
                    app.textRenderer.drawText(g, "Back", 110, 120, Graphics.TOP | Graphics.LEFT);
                    app.textRenderer.drawText(g, "Continue", 30, 120, Graphics.TOP | Graphics.LEFT);

                    break;
                case 15:
                    // Draw About
                    drawTextLines(g, aboutLines, 64, 15, 8);
                    break;
                case 16:
                    // Exit cancels the timer through destroyApp before telling the platform the
                    // MIDlet is done.
                    app.destroyApp(false);
                    app.notifyDestroyed();
                    break;

                case 20:
                    // Draw Select Map
                    g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(mapBgImage, 64, 111, Graphics.TOP | Graphics.HCENTER);
                    // The flag marks the chosen map on the map image; up and down change
                    // mapSelection between 0 and the highest unlocked level.
                    switch (mapSelection)
                    {
                        case 0:
                            g.drawImage(flagImage, 66, 86, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawTextFont(g, "White Sand Beach", 64, 115, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.smallFont);
                            break;
                        case 1:
                            g.drawImage(flagImage, 80, 57, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawTextFont(g, "Coral Bay", 64, 115, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.smallFont);
                            break;
                        case 2:
                            g.drawImage(flagImage, 51, 35, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawTextFont(g, "Sharks Cove", 64, 115, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.smallFont);
                            break;
                        case 3:
                            g.drawImage(flagImage, 75, 10, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawTextFont(g, "North Shore", 64, 115, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.smallFont);
                            break;
                    }
                    break;
                case 21:
                    // Draw Story Page For Maps
                    switch (mapSelection)
                    {
                        case 0:
                            app.textRenderer.drawTextFont(g, "White Sand Beach", 64, 8, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                            app.textRenderer.drawText(g, "The warm waters", 64, 25, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "close to shore are", 64, 35, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "an ideal spot to", 64, 45, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "pick up a tasty", 64, 55, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "tourist or two, but", 64, 65, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "times are changing,", 64, 75, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "the humans are now", 64, 85, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "smarter and are", 64, 95, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "armed.", 64, 105, Graphics.TOP | Graphics.LEFT);

                            break;
                        case 1:
                            app.textRenderer.drawTextFont(g, "Coral Bay", 64, 8, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                            app.textRenderer.drawText(g, "Coral Bay isn't", 64, 25, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "as idyllic as it", 64, 35, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "sounds. Shark", 64, 45, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "hunters, harpoon", 64, 55, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "fishermen and sharp", 64, 65, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "corals abound. A", 64, 75, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "nightmare for a", 64, 85, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "hungry shark looking", 64, 95, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "for a peaceful meal.", 64, 105, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            app.textRenderer.drawTextFont(g, "Sharks Cove", 64, 8, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                            app.textRenderer.drawText(g, "A wonderful reef", 64, 25, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "located close to", 64, 35, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "the North Shore is", 64, 45, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "home to a large", 64, 55, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "variety of of marine", 64, 65, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "life including the", 64, 75, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "occasional poison", 64, 85, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "puffer. Watch out", 64, 95, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "for it.", 64, 105, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            app.textRenderer.drawTextFont(g, "North Shore", 64, 8, Graphics.TOP | Graphics.LEFT, 0, app.textRenderer.boldFont);
                            app.textRenderer.drawText(g, "On the northern", 64, 20, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "edge of paradise", 64, 30, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "island is a", 64, 40, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "treasure trove of", 64, 50, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "fish. Unfortunately,", 64, 60, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "fishermen have", 64, 70, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "exploited this by", 64, 80, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "dynamiting fish and", 64, 90, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "you could get in", 64, 100, Graphics.TOP | Graphics.LEFT);
                            app.textRenderer.drawText(g, "the way...", 64, 110, Graphics.TOP | Graphics.LEFT);
                            break;
                    }

                    g.drawImage(pressImage, 64, 118, Graphics.TOP | Graphics.HCENTER);

                    break;
                case 24:
                    // Draw Submit Score Prompt
                    drawTextLines(g, submitPromptLines, 64, 30, 12);

                    g.setColor(0xFF0000);
                    // Yes is drawn on the left and No on the right; in keyPressed star answers Yes
                    // and pound answers No.
                    app.textRenderer.drawText(g, "No", 110, 120, Graphics.TOP | Graphics.LEFT);
                    app.textRenderer.drawText(g, "Yes", 20, 120, Graphics.TOP | Graphics.LEFT);

                    break;
                case 30:
                    // Game Story Page
                    screenState = 10;
                    break;
                case 31:
                    // Continue Game
                    app.gameCanvas.resumeRequested = false;
                    // New Game clears the resume flag first, so state 10 shows the story and leads
                    // on to map selection.
                    screenState = 10;
                    break;
                case 32:
                    // Main Menu
                    menuCursor = 0;
                    screenState = 2;
                    break;
                case 33:
                    // Exit Game
                    screenState = 16;
                    break;
                case 34:
                    // New Game
                    app.gameCanvas.resetGame();
                    // resetGame runs before the game canvas is shown and before the mode switch
                    // takes effect on the next tick, so updateFrame starts from fresh state.
                    app.gameCanvas.resumeRequested = false;
                    app.tickTask.mode = TickTask.UPDATE_GAME;
                    app.display.setCurrent(app.gameCanvas);
                    break;
            }
        }

        /**
         * Respond to key press events
         * 
         * @param keyCode
         *            The key code
         */
        public void keyPressed(int keyCode)
        {
            // Up and down move within the current screen, and select calls handleSelect. Star and
            // pound answer the prompts on screens 14 and 24, and elsewhere star also calls
            // handleSelect. The whole handler runs inside a try that swallows exceptions.
            try
            {
                switch (keyCode)
                {
                    case -1:
                    case '2': // UP
                        if (screenState == 2) // Main Menu
                        {
                            // Up wraps from the top item to the last: with seven items a cursor of
                            // 0 becomes 6.
                            menuCursor = (menuCursor <= 0) ? menuCursor + (mainMenuItems.length - 1) : (menuCursor - 1);
                        }
                        else if (screenState == 10) // Story Page
                        {
                            if (pageIndex == 1)
                                --pageIndex;
                        }
                        else if (screenState == 3)
                        {// Game Menu
                            menuCursor = (menuCursor <= 0) ? menuCursor + (gameMenuItems.length - 1) : (menuCursor - 1);
                        }
                        else if (screenState == 20)
                        {
                            // On the map screen up moves to a higher map, but only as far as
                            // highScores.level, the highest map unlocked.
                            if (mapSelection < app.highScores.level)
                            {
                                mapSelection++;
                            }
                        }
                        break;
                    case -2:
                    case '8': // DOWN
                        if (screenState == 2) // Main Menu
                        {
                            menuCursor = (menuCursor >= mainMenuItems.length - 1) ? 0 : (menuCursor + 1);
                        }
                        else if (screenState == 10) // Story Page
                        {
                            if (pageIndex == 0)
                                ++pageIndex;
                        }
                        else if (screenState == 3)
                        {// Game Menu
                            menuCursor = (menuCursor >= gameMenuItems.length - 1) ? 0 : (menuCursor + 1);
                        }
                        else if (screenState == 20)
                        {
                            if (mapSelection > 0)
                            {
                                mapSelection--;
                            }
                        }
                        break;
                    case -5:
                    case '5':
                        handleSelect();
                        break;
                    default:
                        if (keyCode == KEY_STAR && screenState == 14)
                        {
                            try
                            {
                                // Star on the retrieval prompt starts the fetch: fetchTicks 1
                                // makes the next tick append the wait message, and the mode switch
                                // routes the ticks to the form.
                                app.globalScoreForm.fetchTicks = 1;
                                app.tickTask.mode = TickTask.UPDATE_GLOBAL_SCORE;
                                app.display.setCurrent(app.globalScoreForm);
                            }
                            catch (Exception e)
                            {
                            }
                        }
                        else if (keyCode == KEY_POUND && screenState == 14)
                        {
                            screenState = 2;
                        }
                        // Check if submission was requested
                        else if (keyCode == KEY_STAR && screenState == 24)
                        {
                            app.nameEntryForm.submitted = true;
                            app.display.setCurrent(app.nameEntryForm);
                        }
                        else if (keyCode == KEY_POUND && screenState == 24)
                        {
                            // No on the submit prompt still keeps a local record: if the total
                            // beats any of the five stored scores the name form opens without
                            // submission, otherwise the main menu returns.
                            if (app.highScores.scores[0] >= app.gameCanvas.totalScore && app.highScores.scores[1] >= app.gameCanvas.totalScore && app.highScores.scores[2] >= app.gameCanvas.totalScore && app.highScores.scores[3] >= app.gameCanvas.totalScore && app.highScores.scores[4] >= app.gameCanvas.totalScore)
                            {
                                screenState = 2;
                            }
                            else
                            {
                                app.nameEntryForm.submitted = false;
                                app.display.setCurrent(app.nameEntryForm);
                            }
                        }
                        else if (keyCode == KEY_STAR)
                        {
                            // On any other screen star acts as the select key.
                            handleSelect();
                        }
                        break;
                }
            }
            catch (Exception e)
            { // Do nothing
            }
        }

        /**
         * Handle select key
         */
        void handleSelect()
        {
            // Select only sets screenState; the paint on the next tick draws the new state or
            // carries out its action.
            switch (screenState)
            {
                case 1: // Story Page
                    screenState = 2;
                    break;
                case 2: // Main Menu
                    screenState = menuCursor + 10;
                    break;
                case 3: // Game Menu
                    screenState = menuCursor + 30;
                    break;
                case 10: // Select Maps
                    menuCursor = 0;
                    screenState = 20;
                    break;
                case 11: // Instruction Page
                    screenState = 2;
                    break;
                case 13: // High Score Screen
                    screenState = 2;
                    break;
                case 15: // About Page
                    screenState = 2;
                    break;
                case 20: // Story Page
                    // Choosing a map starts a new run, so the total is reset here rather than in
                    // resetGame, which lets it carry over when one level leads to the next.
                    app.gameCanvas.totalScore = 0;
                    screenState = 21;
                    break;
                case 21: // Game Starts
                    // State 34 is acted on in paint, which resets the game and shows the game
                    // canvas.
                    screenState = 34;
                    break;

            }
        }

        /**
         * Repaint the screen
         */
        void repaintScreen()
        {
            // The timer calls this on each tick in UPDATE_MENU mode, so the states that act in
            // paint advance at the tick rate.
            repaint();
        }
    }

    /**
     * The TickTask class
     */
    static class TickTask extends TimerTask
    {
        /** Reference to the main application object */
        private SharkAttackSE1 app;

        /** Update mode flag */
        int mode;

        /** Menu repaint mode */
        public static final int UPDATE_MENU = 0;

        /** Game update mode flag */
        public static final int UPDATE_GAME = 1;

        /** High score retrieval mode */
        public static final int UPDATE_GLOBAL_SCORE = 2;

        /** High score submission mode */
        public static final int UPDATE_SCORE_SUBMIT_FORM = 3;

        /**
         * Creates a new instance of TickTask
         */
        TickTask(SharkAttackSE1 midlet)
        {
            this.app = midlet;
        }

        /**
         * Run the timer tick task
         */
        public void run()
        {
            // run executes on the Timer thread every 60 ms; mode picks which screen gets the tick,
            // and the screens switch it themselves, so only the current screen advances. The
            // network forms make their blocking HTTP calls from here, which delays further ticks
            // until they return.
            switch (mode)
            {
                case UPDATE_MENU:
                    app.menuCanvas.repaintScreen();
                    break;
                case UPDATE_GAME:
                    app.gameCanvas.updateFrame();
                    break;
                case UPDATE_GLOBAL_SCORE:
                    app.globalScoreForm.onTick();
                    break;
                case UPDATE_SCORE_SUBMIT_FORM:
                    app.scoreSubmitForm.onTick();
                    break;
            }
        }
    }

    /**
     * The TextRenderer class
     */
    static class TextRenderer
    {
        /** The bold small system font */
        Font boldFont;

        /** The plain small system font */
        Font smallFont;

        /**
         * Initialize the fonts
         */
        void initFonts()
        {
            // Both fonts are small system fonts; boldFont serves titles and menus, and smallFont
            // serves body text through drawText.
            boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        /**
         * Draw white text in the small font, centred on x
         * 
         * @param g
         *            The graphics object
         * @param text
         *            The text to draw
         * @param x
         *            The x coordinate of the centre of the text
         * @param y
         *            The y coordinate of the text
         * @param anchor
         *            The anchor of the text
         */
        void drawText(Graphics g, String text, int x, int y, int anchor)
        {
            drawTextFont(g, text, x, y, anchor, 0, smallFont);
        }

        /**
         * Draw white text over a one-pixel shadow, centred on x
         * 
         * @param g
         *            The graphics object
         * @param text
         *            The text to draw
         * @param x
         *            The x coordinate of the centre of the text
         * @param y
         *            The y coordinate of the text
         * @param anchor
         *            The anchor of the text
         * @param shadow
         *            The colour of the shadow
         * @param font
         *            The font to draw with
         */
        void drawTextFont(Graphics g, String text, int x, int y, int anchor, int shadow, Font font)
        {
            // x arrives as the centre and half the string width is subtracted, so with a TOP|LEFT
            // anchor the text is centred on it. Example: a 30-pixel label at x 64 is drawn from x
            // 49.
            x = x - font.stringWidth(text) / 2;
            g.setFont(font);
            g.setColor(shadow);
            // The shadow is drawn first, one pixel right and down, then the text in white over it;
            // callers pass 0, which is black.
            g.drawString(text, x + 1, y + 1, anchor);
            g.setColor(0xFFFFFF);
            g.drawString(text, x, y, anchor);
        }
    }

    /**
     * The HighScores class
     */
    static class HighScores
    {
        /** The record store name */
        public static final String STORE_NAME = "SharkAttackSE1";

        /** The names of the local top five */
        String[] names =
        { "", "", "", "", "" };

        /** The scores of the local top five */
        int[] scores = new int[5];

        /** The player profile "name::email::country::", null until one is saved */
        String profile;

        /** The last map unlocked */
        int level;

        /**
         * Creates a new instance of HighScores, reading what was saved
         */
        HighScores()
        {
            // Record 1 holds the whole save: five pairs of UTF name and int score, the int level,
            // a boolean telling whether a profile follows, and then the UTF profile if so. save
            // writes the same layout.
            try
            {
                RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
                // A new store has no records, so the defaults remain: empty names, zero scores,
                // level 0 and no profile.
                if (store.getNumRecords() > 0)
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    for (int i = 0; i < scores.length; i++)
                    {
                        // Values are read in the order save writes them; a shorter record stops
                        // the load at the first missing value and leaves the rest at their
                        // defaults.
                        names[i] = in.readUTF();
                        scores[i] = in.readInt();
                    }
                    level = in.readInt();
                    if (in.readBoolean())
                    {
                        profile = in.readUTF();
                    }
                }
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Save the top five, the level and the profile
         */
        void save()
        {
            // The full state is rewritten on each call, so callers update level, profile and the
            // table before calling this.
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < scores.length; i++)
                {
                    out.writeUTF(names[i]);
                    out.writeInt(scores[i]);
                }
                out.writeInt(level);
                out.writeBoolean(profile != null);
                if (profile != null)
                {
                    out.writeUTF(profile);
                }
                byte[] data = bytes.toByteArray();

                RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
                // The first save adds the record, which in a new store gets ID 1, the ID the
                // constructor reads back; later saves overwrite it in place.
                if (store.getNumRecords() > 0)
                {
                    store.setRecord(1, data, 0, data.length);
                }
                else
                {
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }
}
