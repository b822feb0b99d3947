/*
 * A stand-in for the published virtual assistant (VA), for trying and testing the dialogue tester.
 * It is not the real engine: it answers each input from a knowledge file, one entry a line, and
 * keeps sessions only so that the tester's dialogues can be followed. JDK only:
 *
 *     java stubs/va/VAServer.java stubs/va/knowledge.tsv 8080
 *
 * Knowledge file (UTF-8, tab-separated): input, answer, output ids, flow name, hyperlink; trailing
 * fields may be left off. An input of "*" answers any input that has no line of its own.
 */
package va;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VAServer
{
    private static final String SESSION_PARAM = ";jsessionid=";
    private static final String[] NO_ENTRY = new String[5];

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]), System.out);
        System.out.println("VA stand-in listening at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 takes a free one); each request and ended session is printed to log. */
    public static HttpServer start(Path knowledgeFile, int port, PrintStream log) throws IOException
    {
        Map<String, String[]> knowledge = new HashMap<>();
        for (String line : Files.readAllLines(knowledgeFile, StandardCharsets.UTF_8))
        {
            if (!line.isBlank())
            {
                String[] entry = Arrays.copyOf(line.split("\t", -1), 5);
                knowledge.put(entry[0].trim().toLowerCase(), entry);
            }
        }
        Set<String> sessions = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            int at = path.indexOf(SESSION_PARAM);
            String sessionId = at < 0 ? null : path.substring(at + SESSION_PARAM.length());
            String base = at < 0 ? path : path.substring(0, at);
            if (base.endsWith("/endsession"))
            {
                if (sessions.remove(sessionId))
                {
                    log.println("session " + sessionId + ": ended");
                }
                send(exchange, "");
                return;
            }
            Map<String, String> query = new LinkedHashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
            {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            if (sessionId == null || !sessions.contains(sessionId))
            {
                sessionId = UUID.randomUUID().toString().replace("-", "");
                sessions.add(sessionId);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
            }
            String command = query.remove("command");
            String input = Objects.requireNonNullElse(query.remove("requestFaq".equals(command) ? "identifier" : "userinput"), "");
            String callback = query.remove("callback");
            query.keySet().removeAll(Set.of("viewname", "currentPageUrl", "userinput", "identifier"));
            String[] entry = NO_ENTRY;
            if (!"login".equals(command))
            {
                entry = knowledge.getOrDefault(input.trim().toLowerCase(), knowledge.getOrDefault("*", NO_ENTRY));
            }
            StringBuilder extra = new StringBuilder();
            query.forEach((name, value) -> extra.append(' ').append(name).append('=').append(value));
            log.println("session " + sessionId + ": " + command + " \"" + input + "\"" + extra);

            String applicationUrl = "http://127.0.0.1:" + server.getAddress().getPort()
                    + base.replaceAll("/+$", "") + "/" + SESSION_PARAM + sessionId;
            send(exchange, callback + "({\"responseData\":{\"answer\":\"" + encode(entry[1])
                    + "\",\"link\":{\"href\":\"" + encode(entry[4])
                    + "\"},\"applicationUrl\":\"" + encode(applicationUrl)
                    + "\",\"extraData\":{\"OUTPUT_NODE_IDS\":\"" + encode(entry[2])
                    + "\",\"FLOW_NAME\":\"" + encode(entry[3]) + "\"}}})");
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/javascript; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The values go out URL-encoded, as the tester URL-decodes them; the result needs no JSON escaping. */
    private static String encode(String value)
    {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String decode(String value)
    {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
