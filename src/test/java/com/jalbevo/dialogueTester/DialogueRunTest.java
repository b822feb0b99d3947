/*
 * Runs the tester end to end against an in-process VA that answers from a small knowledge file,
 * written to a temporary folder before each test and stopped after it. Each test builds a workbook
 * from the fixed header plus its own rows. It runs that workbook either through
 * KnowledgeBaseTester directly or through Program.main with command-line options. It then checks
 * the HTML or text report, the returned counts and the VA's log. The log is shared with the VA
 * through a byte buffer, and vaRequests parses and clears it, so each call sees only the requests
 * made since the previous call.
 */
package com.jalbevo.dialogueTester;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import va.VAServer;

/** Whole test runs against the VA stand-in, started in-process on a free loopback port. */
class DialogueRunTest
{
    /**
     * Column order of every test sheet; the row arrays below fill these columns by position, so
     * the fifth entry is the Id and the sixth the Compare mode.
     */
    private static final Object[] HEADER = {"Session", "Question", "Link", "Expected", "Id", "Compare", "Ignore case", "Hyperlink", "Parameters"};

    @TempDir
    Path dir;
    private HttpServer va;
    private String url;
    private final ByteArrayOutputStream vaLog = new ByteArrayOutputStream();

    @BeforeEach
    void startVA() throws Exception
    {
        // Each knowledge line is input, answer, output ids, flow name and hyperlink. The hours
        // answer carries markup for the text-output test, hours-faq is reached by identifier, and
        // the star line answers any input with no line of its own, such as fly me and weather.
        Path knowledge = Files.writeString(dir.resolve("knowledge.tsv"), String.join("\n",
                "hello\tHello, how can I help?\t1001\tGreeting",
                "hours\t<p>We are open <b>from 9 to 5</b></p>\t2002\tHours\thttp://x/hours",
                "hours-faq\tSee the hours.\t2003",
                "*\tSorry, I did not understand.\t9999\tFallback"));
        // Port 0 lets the VA pick a free port; the autoflushing UTF-8 stream puts each log line
        // into vaLog at once, so it can be read as soon as a request returns.
        va = VAServer.start(knowledge, 0, new PrintStream(vaLog, true, StandardCharsets.UTF_8));
        // The VA strips trailing slashes from this path when it builds the application URL it
        // hands back.
        url = "http://127.0.0.1:" + va.getAddress().getPort() + "/va/";
    }

    @AfterEach
    void stopVA()
    {
        // Stops the VA without waiting for exchanges still in progress.
        va.stop(0);
    }

    private String sheet(Object[]... rows) throws Exception
    {
        // Prepends HEADER so the header is sheet row 1 and the given rows start at row 2; three
        // rows give an array of four entries.
        Object[][] all = new Object[rows.length + 1][];
        all[0] = HEADER;
        System.arraycopy(rows, 0, all, 1, rows.length);
        // Every call overwrites the same sheet.xlsx in the temporary folder and returns its path
        // as a string.
        return Sheets.write(dir.resolve("sheet.xlsx"), all).toString();
    }

    private ResultsSummary run(String sheet) throws Exception
    {
        // Bypasses option parsing and runs the tester directly with the report in the temporary
        // folder; the returned summary holds the numbers that counts() reads.
        return new KnowledgeBaseTester(sheet, url, dir.resolve("report.html").toString(), "all", 0, -1, "html", 0, false).run();
    }

    private String runProgram(String sheet, String... options) throws Exception
    {
        // -x, -u and -h give the sheet, VA URL and report path; test-specific options such as -r,
        // -g, -o or -a are appended after them.
        List<String> args = new ArrayList<>(List.of("-x", sheet, "-u", url, "-h", dir.resolve("report.html").toString()));
        args.addAll(List.of(options));
        Program.main(args.toArray(new String[0]));
        return report();
    }

    private String report() throws Exception
    {
        return Files.readString(dir.resolve("report.html"));
    }

    /** Each VA log line as {session, what}, where what is "ended" or the command and its input. */
    private List<String[]> vaRequests()
    {
        List<String[]> lines = new ArrayList<>();
        // Each log line reads "session <id>: <what>"; group 1 takes the id and group 2 the rest of
        // that line, because . stops at the newline.
        Matcher m = Pattern.compile("session (\\w+): (.*)").matcher(vaLog.toString(StandardCharsets.UTF_8));
        while (m.find())
            lines.add(new String[] {m.group(1), m.group(2)});
        // Clearing the buffer makes the next call, for example after the next runProgram, see only
        // new requests.
        vaLog.reset();
        return lines;
    }

    private List<String> asked()
    {
        // Drops login and ended lines, keeping request and requestFaq lines, so the list holds the
        // questions actually sent.
        return vaRequests().stream().map(l -> l[1]).filter(w -> w.startsWith("request")).toList();
    }

    private static List<Integer> counts(ResultsSummary summary)
    {
        // Order is inputs, correct, wrong, unrecognised, new knowledge, matching the List.of
        // expectations in the tests.
        return List.of(summary.getNumberOfInputs(), summary.getCorrect(), summary.getWrong(),
                summary.getUnrecognised(), summary.getNewKnowledge());
    }

    private static List<String> results(String report)
    {
        List<String> results = new ArrayList<>();
        // Finds each result label by the cell markup around it, in the report's row order.
        Matcher m = Pattern.compile("'>(Correct|Broken|Not Recognised|New Knowledge)</td><td bgcolor=").matcher(report);
        while (m.find())
            results.add(m.group(1));
        return results;
    }

    @Test
    void twoDialoguesRunInOneVASessionEachWithTotals() throws Exception
    {
        // A row with no Session continues the previous dialogue, so hours joins s1; s2 then opens
        // a second dialogue whose hello expects 1002 while the VA answers 1001.
        ResultsSummary summary = run(sheet(
                new Object[] {"s1", "hello", null, null, 1001},
                new Object[] {null, "hours", null, null, 2002},
                new Object[] {"s2", "hello", null, null, 1002}));

        String report = report();
        // Splitting on the row-number cell gives one more piece than there are result rows, hence
        // the minus one.
        assertEquals(3, report.split("<tr><td>\\d+</td>").length - 1);
        // Row numbers are sheet rows counting the header as 1, and each dialogue's first question
        // is marked [new dialog].
        assertTrue(report.contains("<td>2</td><td>[new dialog] hello</td>"));
        assertTrue(report.contains("<td>3</td><td>hours</td>"));
        assertTrue(report.contains("<td>4</td><td>[new dialog] hello</td>"));
        // Three inputs: hello and hours in s1 match their ids, and the s2 hello expecting 1002 is
        // wrong.
        assertEquals(List.of(3, 2, 1, 0, 0), counts(summary));
        assertTrue(report.contains("Total inputs</b></td><td width=100><b>3</b>"));
        assertTrue(report.contains("Correct</td><td>2</td>") && report.contains("Broken</td><td>1</td>"));

        List<String[]> log = vaRequests();
        // Each dialogue logs in with empty input, sends its questions and ends its VA session
        // before the next dialogue begins.
        assertEquals(List.of("login \"\"", "request \"hello\"", "request \"hours\"", "ended", "login \"\"", "request \"hello\"", "ended"),
                log.stream().map(l -> l[1]).toList());
        // Entries 0 to 3 belong to the first dialogue and 4 to 6 to the second; the loop checks
        // that every entry carries its own dialogue's session id.
        String first = log.get(0)[0], second = log.get(4)[0];
        assertNotEquals(first, second);
        for (int i = 0; i < log.size(); i++)
            assertEquals(i < 4 ? first : second, log.get(i)[0]);
        // The VA's own connections accept any certificate; other HTTPS connections keep their checks.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("localhost", null));
    }

    @Test
    void eachCompareModeScoresItsRow() throws Exception
    {
        // Rows go through the Compare modes in turn: none checks the Id, text the Expected text,
        // flowname the flow name, and mixed both text and id; the results below follow the same
        // order.
        ResultsSummary summary = run(sheet(
                new Object[] {"s1", "hello", null, null, 1001},
                new Object[] {null, "hello", null, null, 1002},
                new Object[] {null, "hours", null, "We are open * to 5", null, "text"},
                new Object[] {null, "hours", null, "open from && to 5", null, "text"},
                new Object[] {null, "hours", null, "WE ARE OPEN FROM 9 TO 5", null, "text", "yes"},
                new Object[] {null, "hours", null, "WE ARE OPEN FROM 9 TO 5", null, "text"},
                new Object[] {null, "hours", null, null, "hours", "flowname"},
                new Object[] {null, "hours", null, "*open*", 2002, "mixed", null, "http://x/hours"},
                new Object[] {null, "hours", null, "We are open *", null, "text", null, "http://x/other"},
                new Object[] {null, "hours", null, "We are open from 9 to 5", 2002, "mixed"},
                new Object[] {null, "hours", null, null, "1001 | 2002"},
                new Object[] {null, "hours", null, null, "1001|20021"},
                new Object[] {null, "fly me", null, "wrong"},
                new Object[] {null, "weather"}));

        // Upper-case text matches only with Ignore case set to yes, and a Hyperlink differing from
        // the answer's link breaks a row whose text matches. An Id list split by | passes when any
        // listed id matches, yet 20021 is not taken as 2002; fly me is scored Not Recognised and
        // weather, with neither Expected nor Id, New Knowledge.
        assertEquals(List.of("Correct", "Broken", "Correct", "Correct", "Correct", "Broken", "Correct", "Correct", "Broken",
                "Correct", "Correct", "Broken", "Not Recognised", "New Knowledge"), results(report()));
        // The counts follow from the list above: 14 rows, 8 Correct, 4 Broken, 1 Not Recognised, 1
        // New Knowledge.
        assertEquals(List.of(14, 8, 4, 1, 1), counts(summary));
    }

    @Test
    void runAndRangeOptionsSelectRowsAndSkipRowsAreNeverAsked() throws Exception
    {
        // Sheet rows 2 to 6; a row whose Expected is skip is never sent, though the hello row
        // after it in the same dialogue still is.
        String sheet = sheet(
                new Object[] {"s1", "hello", null, null, 1001},
                new Object[] {"s2", "fly me", null, "wrong billing"},
                new Object[] {"s3", "weather", null, "travel"},
                new Object[] {"s4", "hours", null, "skip"},
                new Object[] {null, "hello", null, null, 1001});

        // -r picks rows by their Expected value: wrong selects the fly me row and new:travel the
        // weather row.
        runProgram(sheet, "-r", "wrong");
        assertEquals(List.of("request \"fly me\""), asked());
        runProgram(sheet, "-r", "new:travel");
        assertEquals(List.of("request \"weather\""), asked());
        // -g 3:4 limits the run to sheet rows 3 and 4, the fly me and weather rows, counting the
        // header as row 1.
        runProgram(sheet, "-g", "3:4");
        assertEquals(List.of("request \"fly me\"", "request \"weather\""), asked());
        // With no option every row except the skip row is asked, in sheet order.
        runProgram(sheet);
        assertEquals(List.of("request \"hello\"", "request \"fly me\"", "request \"weather\"", "request \"hello\""), asked());
    }

    @Test
    void dialogueStartingInsideTheRangeStaysInOneVASession() throws Exception
    {
        // Range 3:4 covers the s2 hello at sheet row 3 and its follow-up hours at row 4, leaving
        // out the s1 row.
        String report = runProgram(sheet(
                new Object[] {"s1", "hello"},
                new Object[] {"s2", "hello"},
                new Object[] {null, "hours"}), "-g", "3:4");

        List<String[]> log = vaRequests();
        // The dialogue opened inside the range logs in once, sends both questions and ends its
        // session once, all under one session id.
        assertEquals(List.of("login \"\"", "request \"hello\"", "request \"hours\"", "ended"), log.stream().map(l -> l[1]).toList());
        assertTrue(log.stream().allMatch(l -> l[0].equals(log.get(0)[0])));
        assertTrue(report.contains("<td>4</td><td>hours</td>"));
    }

    @Test
    void textOutputShowsAnswersWithoutMarkup() throws Exception
    {
        // A single row asking hours, whose answer holds p and b tags.
        String sheet = sheet(new Object[] {"s1", "hours", null, null, 2002});
        assertTrue(runProgram(sheet).contains("<p>We are open <b>from 9 to 5</b></p>"));
        // The default output keeps the answer's markup as the VA sent it, while -o text strips the
        // tags and keeps their text.
        String text = runProgram(sheet, "-o", "text");
        assertTrue(text.contains("We are open from 9 to 5"));
        assertFalse(text.contains("<b>from"));
    }

    @Test
    void linkRowAsksByIdentifierWithParametersAndSkipLoginSendsNoLogin() throws Exception
    {
        // The Link column makes the tester ask by identifier with requestFaq, the Parameters
        // column is split at & into extra query parameters, and -a leaves out the login.
        String report = runProgram(sheet(new Object[] {"s1", "hours please", "hours-faq", null, 2003, null, null, null, "lang=en&channel=web"}), "-a");

        List<String[]> log = vaRequests();
        // The VA logs the extra parameters as name=value after the input, so this first request
        // line carries both.
        assertEquals("requestFaq \"hours-faq\" lang=en channel=web", log.get(0)[1]);
        // After the request only the session end appears, with no login line anywhere.
        assertEquals(List.of("ended"), log.stream().skip(1).map(l -> l[1]).toList());
        assertTrue(report.contains("link:hours-faq"));
        // The answer's id 2003 matches the Id column, so the link row scores Correct.
        assertEquals(List.of("Correct"), results(report));
    }

    @Test
    void missingRequiredOptionPrintsUsageAndWritesNoReport() throws Exception
    {
        String sheet = sheet(new Object[] {"s1", "hello"});
        // System.out is swapped for a buffer to capture the usage text and restored in finally, so
        // later output reaches the console again.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try
        {
            // No -u is given, so option parsing fails before the VA is contacted.
            Program.main(new String[] {"-x", sheet, "-h", dir.resolve("report.html").toString()});
        }
        finally
        {
            System.setOut(console);
        }
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("usage: java -jar dialogue-tester.jar"));
        assertTrue(out.contains("Missing required option: u"));
        assertTrue(out.contains("-a,--skiplogin     Skip the legacy command=login request"));
        // The failed parse leaves neither a report file nor any VA request.
        assertFalse(Files.exists(dir.resolve("report.html")));
        assertTrue(vaRequests().isEmpty());
    }
}
