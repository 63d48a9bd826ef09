/*
 * Tests the MIDlet's score submission and scorecard fetch by pointing the JVM's HTTP proxy
 * properties at a local port, and, where an answer is wanted, running a small HttpServer there;
 * leaving the port unbound makes the failure cases. The MIDlet keeps its own host name, so each
 * request reaches the port with the full URL as its target, and the recorded targets are compared
 * with that. JUnit 4 runs this class's @Before after the harness's startMidlet, still before any
 * test connects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The score submission and the Global Scorecard, against a small HTTP server of
 * the test's own, reached through the JVM's HTTP proxy setting.
 */
public class OnlineTest extends MidletHarness
{
    /** The port the proxy setting points at */
    private int port;

    /** The test's server, null while nothing listens */
    private HttpServer server;

    /** The request targets the server saw */
    private final List<String> requests = new ArrayList<String>();

    /** The body of every reply, sent in two pieces with a pause between */
    private String reply = "";

    /**
     * Point the proxy setting at a free port on this machine
     */
    @Before
    public void pointProxy() throws Exception
    {
        // Port 0 lets the system pick a free port; the socket closes at once so listen() can bind
        // it later, or leave it closed for the failure tests.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        // Every HTTP request of the JVM, the MIDlet's included, now goes to this port instead of
        // its named host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /**
     * Stop the server
     */
    @After
    public void stopServer()
    {
        // Failure tests never call listen, so server stays null.
        if (server != null)
        {
            server.stop(0);
        }
    }

    /**
     * Listen on the proxy port, recording each request and answering the reply body
     */
    private void listen() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                // The handler runs on the server's thread, so adding to the list is guarded.
                synchronized (requests)
                {
                    // Through a proxy the target is the full URL, so it is recorded with scheme
                    // and host.
                    requests.add(exchange.getRequestURI().toString());
                }
                byte[] body = reply.getBytes("ISO-8859-1");
                // -1 tells HttpServer no body follows, whereas 0 would mean a chunked body of
                // unknown length.
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                // Sent in two halves 300 ms apart, so a reader that stops at the first bytes to
                // arrive would lose rows; the 19-character scorecard reply splits 9 and 10.
                out.write(body, 0, body.length / 2);
                out.flush();
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
                out.close();
            }
        });
        server.start();
    }

    /**
     * Finish a run, say Yes to submitting, and fill in the name entry form
     */
    private void toSubmitForm() throws Exception
    {
        // '*' is Yes, so OK on name entry leads to the submit form rather than the main menu.
        toMainMenu();
        gameOver();
        key('*');
        type(0, "Red Fin");
        type(1, "red@fin.example");
        type(2, "New Zealand");
        command("OK");
        assertEquals(app.scoreSubmitForm, app.display.getCurrent());
    }

    /**
     * Pick Global Scorecard on the main menu and Continue on its prompt
     */
    private void openScorecard() throws Exception
    {
        toMainMenu();
        // Four steps down reach item 4, Global Scorecard; '5' opens its prompt and '*' is
        // Continue.
        for (int i = 0; i < 4; i++)
        {
            key('8');
        }
        key('5');
        key('*');
    }

    /**
     * OK sends the typed details nine ticks later, then the main menu shows
     */
    @Test
    public void submissionSendsTheDetails() throws Exception
    {
        listen();
        toSubmitForm();
        command("OK");
        // The request goes out on the ninth tick after OK, so after eight the server has seen
        // nothing.
        tick(8);
        assertTrue(requests.isEmpty());
        tick(1);
        assertEquals(1, requests.size());
        // The space in the name arrives as '_', the one in the country as %20, and the score is
        // the run's total.
        assertEquals("http://www.reefbyte.example/backend/scoresubmission.asp?game=SharkAttack&name=Red_Fin&score=" + app.gameCanvas.totalScore
                + "&series=SE1&email=red@fin.example&country=New%20Zealand", requests.get(0));
        assertEquals(app.menuCanvas, app.display.getCurrent());
        assertEquals(2, app.menuCanvas.screenState);
    }

    /**
     * With nothing listening the form says so and offers Try Again, which sends again
     */
    @Test
    public void failedSubmissionOffersTryAgain() throws Exception
    {
        toSubmitForm();
        command("OK");
        // Nothing listens on the proxy port, so the send fails and the form shows one line of text
        // with a Try Again command.
        tick(9);
        assertEquals(app.scoreSubmitForm, app.display.getCurrent());
        assertEquals("Connection Failed\n|", text(app.scoreSubmitForm));

        // The server starts only now, so the single recorded request is the one Try Again made.
        listen();
        command("Try Again");
        tick(9);
        assertEquals(1, requests.size());
        assertEquals(app.menuCanvas, app.display.getCurrent());
    }

    /**
     * The scorecard lists exactly the rows of the reply, read whole though it comes in pieces,
     * Back returns to the main menu, and so
     * does '#' on the prompt
     */
    @Test
    public void scorecardListsTheReply() throws Exception
    {
        listen();
        // Rows are name and score pairs, each value closed by "~~"; two rows give the two numbered
        // lines checked below.
        reply = "Red~~120~~Blu~~90~~";
        openScorecard();
        assertEquals(app.globalScoreForm, app.display.getCurrent());
        tick(10);
        assertEquals("http://www.reefbyte.example/backend/globalhighscore.asp?game=SharkAttack&series=SE1&top=10", requests.get(0));
        // A heading item, then one item per row numbered from 1 as "n. name - score".
        assertEquals("Top 10 scores\n|1. Red - 120\n|2. Blu - 90\n|", text(app.globalScoreForm));

        command("Back");
        assertEquals(app.menuCanvas, app.display.getCurrent());
        assertEquals(2, app.menuCanvas.screenState);
        // The cursor still rests on Global Scorecard, so '5' reopens the prompt and '#' declines
        // it, back to state 2.
        key('5');
        key('#');
        assertEquals(2, app.menuCanvas.screenState);
    }

    /**
     * A failed fetch shows the error alert, then the main menu
     */
    @Test
    public void failedFetchReturnsToMainMenu() throws Exception
    {
        openScorecard();
        tick(10);
        // The alert shows while the menu's state is already 2.
        assertTrue(app.display.getCurrent() instanceof Alert);
        assertEquals(2, app.menuCanvas.screenState);
        // The alert leaves on its own timeout, so the display is polled for up to five seconds.
        for (int i = 0; i < 50 && app.display.getCurrent() != app.menuCanvas; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(app.menuCanvas, app.display.getCurrent());
    }
}
