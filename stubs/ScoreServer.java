/*
 * ScoreServer: a plain stand-in for the game's score server (www.reefbyte.example/backend),
 * which cannot be had. It is not that server: it keeps the submitted scores in memory, for as
 * long as it runs, and answers the two pages the game asks for. Run it with
 *
 *     java stubs/ScoreServer.java PORT
 *
 * and start the emulator with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so that the
 * game's own address reaches it through the JVM's HTTP proxy setting.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The ScoreServer class
 */
public class ScoreServer
{
    /** The submitted entries: game, series, name and score */
    private static final List<String[]> entries = new ArrayList<String[]>();

    /**
     * Start the server on 127.0.0.1
     * 
     * @param args
     *            The port to listen on
     */
    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/backend/scoresubmission.asp", ScoreServer::submit);
        server.createContext("/backend/globalhighscore.asp", ScoreServer::top);
        server.start();
        System.out.println("ScoreServer listening on 127.0.0.1:" + args[0]);
    }

    /**
     * Keep a submitted score
     * 
     * @param exchange
     *            The request and its reply
     */
    static void submit(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = query(exchange);
        synchronized (entries)
        {
            entries.add(new String[]
            { query.get("game"), query.get("series"), query.get("name"), query.get("score") });
        }
        System.out.println("submitted " + query);
        reply(exchange, "OK");
    }

    /**
     * Answer the best scores of a game and series as "name~~score~~" rows
     * 
     * @param exchange
     *            The request and its reply
     */
    static void top(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = query(exchange);
        List<String[]> found = new ArrayList<String[]>();
        synchronized (entries)
        {
            for (String[] entry : entries)
            {
                if (entry[0] != null && entry[0].equals(query.get("game")) && entry[1] != null && entry[1].equals(query.get("series")))
                {
                    found.add(entry);
                }
            }
        }
        found.sort((a, b) -> Long.compare(number(b[3]), number(a[3])));
        int top = (int) number(query.get("top"));
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < found.size() && i < top; i++)
        {
            body.append(found.get(i)[2]).append("~~").append(found.get(i)[3]).append("~~");
        }
        reply(exchange, body.toString());
    }

    /**
     * Read a whole number, 0 when it is missing or not one
     * 
     * @param text
     *            The text to read
     * @return long The number
     */
    static long number(String text)
    {
        try
        {
            return Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Decode the query of a request; the target may be a full URL, as it comes through a proxy
     * 
     * @param exchange
     *            The request
     * @return Map The parameters by name
     */
    static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException
    {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
        {
            for (String pair : raw.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    /**
     * Send a 200 reply with a Content-Length
     * 
     * @param exchange
     *            The request and its reply
     * @param text
     *            The body
     */
    static void reply(HttpExchange exchange, String text) throws IOException
    {
        // The game reads each byte of the reply as one character
        byte[] body = text.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
