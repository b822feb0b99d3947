/*
 * Reads test rows from a spreadsheet, groups consecutive rows into dialogues by session id, and
 * for each dialogue the run class selects, sends its questions through VACommunication, grades
 * every answer and writes one HTML report row per question. run drives the whole pass: it writes
 * the report header, calls processDialogue for each finished dialogue, and writes the summary
 * tables last, which also close the table the header opened. For each question, processDialogue
 * calls askQuestionToVA, computeCorrectnessForQuestion and writeDataLineHtml in that order. They
 * share state through the Question object, the tally fields and the newDialogue flag. run does not
 * reset the tallies or questionId.
 */
package com.jalbevo.dialogueTester;

import com.jalbevo.dialogueTester.dataaccess.SpreadsheetLoader;
import com.jalbevo.dialogueTester.internet.VACommunication;
import com.jalbevo.dialogueTester.tools.HTMLToTextConverter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KnowledgeBaseTester {

    private String excelPath;
    private String urlPath;
    private String outputPath;
    private String runClass;
    /**
     * Inclusive bounds on the row id. When rangeFrom is greater than rangeTo, run replaces rangeTo
     * with the row count, so a reversed range means from rangeFrom to the end.
     */
    private int rangeFrom;
    private int rangeTo;
    private String outputStyle;
    /**
     * Milliseconds slept before each question is sent.
     */
    private int pause;
    private final boolean skipLoginRequest;

    /**
     * A value of -1 means the header row has not yet been passed; run resets it to -1, and the
     * first row it sees only raises it to 0.
     */
    private int numProcessed = -1;
    /**
     * userInputs is the denominator of every percentage in the summary tables;
     * computeCorrectnessForQuestion raises it and the result tallies.
     */
    private int userInputs = 0;
    private int correct = 0;
    private int broken = 0;
    private int notRecognised = 0;
    private int newKnowledge = 0;
    /**
     * Response-time buckets filled by computeCorrectnessForQuestion and reported in the second
     * summary table.
     */
    private int timeout10s = 0;
    private int timeout4s = 0;
    private int noTimeout = 0;
    /**
     * Incremented before each data row is read, so, counting the header as 1, each row's id is its
     * one-based position in the loaded rows; the first data row gets 2, which run and
     * computeCorrectnessForQuestion test for.
     */
    private int questionId = 1;
    /**
     * True only while the first question of a dialogue is graded and written; processDialogue sets
     * it and clears it.
     */
    private Boolean newDialogue;
    private Boolean runDialogue;

    /**
     * Column indexes read by readExcelInput; a row shorter than an index yields an empty value for
     * that cell.
     */
    private int excelSessionIdColumn = SpreadsheetLoader.COLUMN_SESSION_NAME;
    private int excelQuestionColumn = SpreadsheetLoader.COLUMN_QUESTION;
    private int excelLinkColumn = SpreadsheetLoader.COLUMN_REL_FAQ_TAG;
    private int excelExpectedAnswerColumn = SpreadsheetLoader.COLUMN_EXPECTED_ANSWER;
    private int excelExpectedIdColumn = SpreadsheetLoader.COLUMN_EXPECTED_ID_PATH;
    private int excelCompareIdsColumn = SpreadsheetLoader.COLUMN_COMPARE;
    private int excelIgnoreCaseColumn = SpreadsheetLoader.COLUMN_IGNORE_CASE;
    private int excelHyperlinkColumn = SpreadsheetLoader.COLUMN_HYPERLINK;
    private int excelParametersColumn = SpreadsheetLoader.COLUMN_ADDITIONAL_PARAMETER_QUERY;
    /**
     * HTML bgcolor values written into report cells; noColour leaves a cell uncoloured.
     */
    private String hardTimeoutColour = "brown";
    private String softTimeoutColour = "magenta";
    private String correctColour = "green";
    private String brokenColour = "red";
    private String notRecognisedColour = "orange";
    private String newKnowledgeColour = "yellow";
    private String noColour = "";

    /**
     * Texts written to the Result column; hardTimeoutResult replaces a time of 0 in the Time
     * column.
     */
    private String correctResult = "Correct";
    private String brokenResult = "Broken";
    private String notRecognisedResult = "Not Recognised";
    private String newKnowledgeResult = "New Knowledge";
    private String hardTimeoutResult = "Timeout";

    /**
     * Created anew at the start of each run and used by askQuestionToVA and processDialogue.
     */
    private VACommunication vaComms;

    public KnowledgeBaseTester(String excelPath, String urlPath, String outputPath, String runClass, int from, int to, String outputStyle, int pause, boolean skipLoginRequest) {
        this.excelPath = excelPath;
        this.urlPath = urlPath;
        this.outputPath = outputPath;
        this.runClass = runClass;
        rangeFrom = from;
        rangeTo = to;
        this.outputStyle = outputStyle;
        this.pause = pause;
        this.skipLoginRequest = skipLoginRequest;
    }

    public ResultsSummary run() throws Exception {
        // Load excel and read first line of input
        Collection<Object[]> spreadsheetData;
        spreadsheetData = SpreadsheetLoader.loadRowsFromExcel(excelPath);

        // For example, with from 5 and to 0 on a sheet of 40 rows, rangeTo becomes 40; the last
        // data row's id equals the row count, so every row from id 5 to the end is in range.
        if (rangeFrom > rangeTo) {
            rangeTo = spreadsheetData.size();
        }
        System.out.println("NUM ROWS IN SPREADSHEET: " + spreadsheetData.size());

        vaComms = new VACommunication(urlPath, skipLoginRequest);

        // The writer stays open across all dialogues and is closed after the summary;
        // writeDataLineHtml flushes after each row, so the file fills as the run goes.
        FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
        OutputStreamWriter out = new OutputStreamWriter(fileOutputStream, "UTF-8");

        writeHeaderHtml(out);

        ArrayList<Question> dialogue = new ArrayList<>();
        Question question;
        numProcessed = -1;
        runDialogue = false;
        Question previousQuestion = null;

        for (Object[] row : spreadsheetData) {
            if (numProcessed < 0) {
                numProcessed++;
                continue; // skip the row with headers
            }
            questionId++;
            // Switch to the next question:
            //   read input for new question
            //   run dialogue for previous question
            question = readExcelInput(row, questionId);
            // The first data row becomes the reference for session comparison even when it is
            // outside the range, so previousQuestion is not null when the session check below
            // reads it. The first row that a dialogue takes in replaces it.
            if (questionId == 2) {
                previousQuestion = question;
            }

            // Check range:
            if (questionId < rangeFrom) {
                continue;
            }
            if (questionId > rangeTo) {
                break;
            }
            // Rows whose expected answer is "skip", in any case, are dropped before grouping, so
            // they neither join nor split a dialogue.
            if (question.getExpectedAnswer().equalsIgnoreCase("skip")) {
                continue;
            }
            // Identify if new dialogue has started on current line or keep adding current question to dialogue set
            if (question.getSessionId().isEmpty()
                    || question.getSessionId().trim().equalsIgnoreCase(previousQuestion.getSessionId().trim())
                    || dialogue.isEmpty()) {
                // Same dialogue. Just add current question to dialogue set
                // Check if current dialogue needs to be processed
                if (dialogue.isEmpty()) {
                    previousQuestion = question;
                }
                // A row joins the current dialogue when its session id is blank, when it matches
                // the dialogue's first row ignoring case and surrounding spaces, or when the
                // dialogue is empty. For example, session ids A, blank, a, B give one dialogue of
                // three rows and a new one starting at B. One selected row is enough to run the
                // whole dialogue.
                runDialogue = runDialogue || isDialogueToBeRun(question);
                dialogue.add(question);
                numProcessed++;
            } else {
                // Different dialogue. Check if previous is required and then process previous
                if (runDialogue) {
                    // A dialogue is sent only when one of its rows was selected; otherwise its
                    // rows are discarded with no report line and no tally.
                    processDialogue(dialogue, out);
                }
                // Create a new dialogue containing only current question
                dialogue = new ArrayList<>();
                // Since runDialogue was just reset, the new dialogue's flag depends only on this
                // first row until more rows join.
                runDialogue = false;
                previousQuestion = question;
                runDialogue = runDialogue || isDialogueToBeRun(question);
                dialogue.add(question);
                numProcessed++;
            }
        }

        // Process last dialogue 
        if (!dialogue.isEmpty() && runDialogue) {
            // The loop sends a dialogue only when the next one starts, so the last one is handled
            // here.
            processDialogue(dialogue, out);
        }

        // The summary object holds only the result tallies; the timeout tallies appear only in the
        // HTML tables.
        ResultsSummary summary = new ResultsSummary(userInputs, correct, broken, notRecognised, newKnowledge);

        writeSummaryTablesHtml(out);
        out.close();
        return summary;
    }

    // Write html header to file
    private void writeHeaderHtml(OutputStreamWriter out) {
        // IOExceptions in the write helpers are logged and swallowed, so a failed write does not
        // stop the test run.
        try {
            out.write("<html>");
            out.write("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>");
            out.write("<body>");
            out.write("<table border=\"1\">");
            Calendar cal = Calendar.getInstance();
            out.write("<tr><td>Time</td><td>" + cal.getTime() + "</td></tr>");
            out.write("<tr><td>Testing URL</td><td>" + urlPath + "</td></tr>");
            out.write("<tr><td>Test dataset</td><td>" + excelPath + "</td></tr>");
            out.write("</table><hr />");
            // This results table is left open: rows from writeDataLineHtml go into it and
            // writeSummaryTablesHtml closes it, so the header must be written first.
            out.write("<table border=\"1\">");
            out.write("<tr><td><b>ID</b></td><td><b>Question</b></td><td width='40%'><b>Received answer</b></td><td width='40%'><b>Expected answer</b></td><td><b>Expected OutputId or FlowName</b></td><td><b>Received OutputId or FlowName</b></td><td><b>Result</b></td><td><b>Time</b></td></tr>");
        } catch (IOException ex) {
            Logger.getLogger(KnowledgeBaseTester.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Write data line to html file
    private void writeDataLineHtml(OutputStreamWriter out, Question q) {
        try {
            out.write("<tr>");
            out.write("<td>" + q.getId() + "</td>");
            String questiontext;
            // Rows that navigate by link show the link with a "link:" prefix in place of the
            // question text.
            if (!q.getLink().isEmpty()) {
                questiontext = "link:" + q.getLink();
            } else {
                questiontext = q.getQuestion();
            }
            // newDialogue marks the first row written for each dialogue.
            out.write("<td>" + (newDialogue ? "[new dialog] " + questiontext : questiontext) + "</td>");
            String expHyperlink = "";
            String rcvHyperlink = "";
            // The hyperlinks are shown after a blank line only when the row expects one; the
            // received hyperlink is then shown even if it is empty.
            if (!q.getExpectedHyperlink().isEmpty()) {
                expHyperlink = "\n\n" + q.getExpectedHyperlink();
                rcvHyperlink = "\n\n" + q.getReceivedHyperlink();
            }
            String expAnsw, rcvAnsw;
            // An output style of "html", in any case, puts the answers into the report as markup;
            // any other style converts them to plain text first.
            if (outputStyle.equalsIgnoreCase("html")) {
                expAnsw = "<div>" + q.getExpectedAnswer() + expHyperlink + "</div>";
                rcvAnsw = "<div>" + q.getReceivedAnswer() + rcvHyperlink + "</div>";
            } else {
                expAnsw = HTMLToTextConverter.innerHTMLToText(q.getExpectedAnswer()) + expHyperlink;
                rcvAnsw = HTMLToTextConverter.innerHTMLToText(q.getReceivedAnswer()) + rcvHyperlink;
            }
            String textColour, idsColour;
            // Text-only rows colour the two answer cells with the result colour. Id or flow-name
            // rows colour only the id cells. Mixed rows colour both.
            if (!q.compareIds() && !q.compareFlowName()) {
                textColour = q.getKnowledgeColour();
                idsColour = noColour;
            } else {
                if (q.compareText()) {
                    textColour = q.getKnowledgeColour();
                    idsColour = q.getKnowledgeColour();
                } else {
                    textColour = noColour;
                    idsColour = q.getKnowledgeColour();
                }
            }
            String expIdOrFlowName = "", rcvIdOrFlowName = "";
            if (q.compareIds()) {
                expIdOrFlowName = q.getExpectedId();
                rcvIdOrFlowName = q.getReceivedId();
            }
            // Flow name is checked after ids, so it wins if both flags were set; readExcelInput
            // never sets both.
            if (q.compareFlowName()) {
                expIdOrFlowName = q.getExpectedFlowName();
                rcvIdOrFlowName = q.getReceivedFlowName();
            }
            out.write("<td bgcolor='" + textColour + "'><div>" + rcvAnsw + "</div></td>");
            out.write("<td bgcolor='" + textColour + "'>" + expAnsw + "</td>");
            out.write("<td bgcolor='" + idsColour + "'>" + expIdOrFlowName + "</td>");
            out.write("<td bgcolor='" + idsColour + "'>" + rcvIdOrFlowName + "</td>");
            out.write("<td bgcolor='" + q.getKnowledgeColour() + "'>" + q.getRowResult() + "</td>");
            // A time of 0, which askQuestionToVA records for a failed request, is shown as
            // "Timeout" instead of a number.
            out.write("<td bgcolor='" + q.getSpeedColour() + "'>" + (q.getTimeTaken() == 0 ? hardTimeoutResult : q.getTimeTaken()) + "</td>");
            out.write("</tr>");
            out.flush();
        } catch (IOException ex) {
            Logger.getLogger(KnowledgeBaseTester.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Write summary tables to file
    private void writeSummaryTablesHtml(OutputStreamWriter out) {
        try {
            // Closes the results table opened by writeHeaderHtml.
            out.write("</table>");
            out.write("<hr />");
            out.write("<table border=\"1\">");
            out.write("<tr align='center' bgcolor='grey'>"
                    + "<td width=200><b>Total inputs</b></td><td width=100><b>" + userInputs + "</b></td>"
                    + "<td width=100><b>100%</b></td></tr>");
            // Each percentage is the tally over userInputs; for example, 45 correct of 60 inputs
            // prints 75.00. The division is done in double, so zero inputs gives NaN or Infinity
            // rather than an exception.
            out.write("<tr align='center'>"
                    + "<td bgcolor='" + correctColour + "'>Correct</td>"
                    + "<td>" + correct + "</td>"
                    + "<td>" + String.format("% ,.2f", correct * 100.0 / userInputs) + "%</td></tr>");
            out.write("<tr align='center'>"
                    + "<td bgcolor='" + brokenColour + "'>Broken</td>"
                    + "<td>" + broken + "</td>"
                    + "<td>" + String.format("% ,.2f", broken * 100.0 / userInputs) + "%</td></tr>");
            out.write("<tr align='center'>"
                    + "<td bgcolor='" + notRecognisedColour + "'>Not recognized</td>"
                    + "<td>" + notRecognised + "</td>"
                    + "<td>" + String.format("% ,.2f", notRecognised * 100.0 / userInputs) + "%</td></tr>");
            out.write("<tr align='center'>"
                    + "<td bgcolor='" + newKnowledgeColour + "'>New knowledge</td>"
                    + "<td>" + newKnowledge + "</td>"
                    + "<td>" + String.format("% ,.2f", newKnowledge * 100.0 / userInputs) + "%</td></tr>");
            out.write("</table>");

            out.write("<hr />");
            out.write("<table border=\"1\">");
            // The second table splits the graded rows by response time, using the buckets set in
            // computeCorrectnessForQuestion.
            out.write("<tr align='center' bgcolor='grey'>"
                    + "<td width=200><b>Total inputs</b></td><td width=100><b>" + userInputs + "</b></td>"
                    + "<td width=100><b>100%</b></td></tr>");
            out.write("<tr align='center'>"
                    + "<td bgcolor='" + correctColour + "'>No Timeout</td>"
                    + "<td>" + noTimeout + "</td>"
                    + "<td>" + String.format("% ,.2f", noTimeout * 100.0 / userInputs) + "%</td></tr>");
            out.write("<tr align='center'>"
                    + "<td bgcolor='" + softTimeoutColour + "'>4-10s Timeouts</td>"
                    + "<td>" + timeout4s + "</td>"
                    + "<td>" + String.format("% ,.2f", timeout4s * 100.0 / userInputs) + "%</td></tr>");
            out.write("<tr align='center'>"
                    + "<td bgcolor='" + hardTimeoutColour + "'> 10+s Timeouts</td>"
                    + "<td>" + timeout10s + "</td>"
                    + "<td>" + String.format("% ,.2f", timeout10s * 100.0 / userInputs) + "%</td></tr>");
            out.write("</table>");
            out.write("</body></html>");
        } catch (IOException ex) {
            Logger.getLogger(KnowledgeBaseTester.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Check if current question needs to run
    private Boolean isDialogueToBeRun(Question q) {
        // The run class picks the rows that make a dialogue run; the modes below are checked
        // independently and any match sets the flag.
        Boolean runDialog = false;

        // Consider all incorrect questions
        if (runClass.equalsIgnoreCase("wrong")) {
            // "wrong", in any case, selects rows whose expected answer starts with "wrong" in any
            // case.
            if (q.getExpectedAnswer().toLowerCase().startsWith(runClass.toLowerCase())) {
                runDialog = true;
            }
        }

        // Consider only incorrect questions from specific area
        if (runClass.startsWith("wrong:") && runClass.length() > 6) {
            // For example, run class "wrong:billing" selects rows whose expected answer is "Wrong
            // Billing" in any case. The "wrong:" prefix itself is case-sensitive, and a bare
            // "wrong:" selects nothing.
            String area = runClass.substring(6);
            if (q.getExpectedAnswer().equalsIgnoreCase("wrong " + area)) {
                runDialog = true;
            }
        }

        // Consider only new questions
        if (runClass.equalsIgnoreCase("new")) {
            // New rows have no expected id and a non-empty question, so link-only rows are never
            // selected here. Text and flow-name rows also have an empty expected id, so they count
            // as new when the other conditions hold.
            if (!q.getExpectedAnswer().toLowerCase().startsWith("wrong") && q.getExpectedId().isEmpty() && !q.getQuestion().isEmpty()) {
                runDialog = true;
            }
        }

        // Consider only new questions from specific area
        if (runClass.startsWith("new:") && runClass.length() > 4) {
            String area = runClass.substring(4);
            // For example, "new:billing" selects rows whose expected answer is "billing" in any
            // case, with no expected id and a non-empty question.
            if (q.getExpectedAnswer().equalsIgnoreCase(area) && q.getExpectedId().equals("") && !q.getQuestion().isEmpty()) {
                runDialog = true;
            }
        }

        // Consider all questions
        if (runClass.equalsIgnoreCase("all")) {
            // A run class that matches none of these modes selects no row, so nothing is sent.
            runDialog = true;
        }
        return runDialog;
    }

    private void processDialogue(ArrayList<Question> dialogue, OutputStreamWriter out) throws InterruptedException {
        // Set before the loop, so only the first question of the dialogue is graded and shown as a
        // dialogue start.
        newDialogue = true;
        for (Question q : dialogue) {
            if (!q.getLink().isEmpty()) {
                System.out.println("Asking question " + q.getId() + ": " + q.getLink());
            } else {
                System.out.println("Asking question " + q.getId() + ": " + q.getQuestion());
            }
            // The pause applies before every question, the first included.
            Thread.sleep(pause);

            askQuestionToVA(q);

            // A row with no question text, such as a link-only row, is still sent. Its received
            // answer, id and hyperlink are blanked afterwards, so it is graded against empty
            // values; its received flow name is left as returned.
            if (q.getQuestion().isEmpty()) {
                q.setReceivedAnswer("");
                q.setReceivedId("");
                q.setReceivedHyperlink("");
            }

            computeCorrectnessForQuestion(q);

            writeDataLineHtml(out, q);
            // Cleared after the first row, so later rows are graded and shown as continuing the
            // dialogue.
            newDialogue = false;
        }
        // The session is terminated once per dialogue, only after every row of the dialogue has
        // been sent.
        vaComms.terminateSession();
    }

    private void askQuestionToVA(Question q) {
        String responseAnswerAndIdOrFlowNameAndLink[] = new String[3];
        long startTime, endTime;
        float timeTakenForQuestion;

        try {
            // Ask the question
            startTime = System.currentTimeMillis();

            // The returned array holds the answer at index 0, the id or flow name at index 1
            // depending on the row's mode, and the hyperlink at index 2; in text-only mode index 1
            // is not stored.
            responseAnswerAndIdOrFlowNameAndLink
                    = vaComms.getAnswerToQuestion(q.getQuestion(), q.compareIds(), q.compareFlowName(), q.getLink(), q.getParameters());

            // Manage the answer received
            q.setReceivedAnswer(responseAnswerAndIdOrFlowNameAndLink[0]);
            if (q.compareIds()) {
                q.setReceivedId(responseAnswerAndIdOrFlowNameAndLink[1]);
            }
            if (q.compareFlowName()) {
                q.setReceivedFlowName(responseAnswerAndIdOrFlowNameAndLink[1]);
            }
            q.setReceivedHyperlink(responseAnswerAndIdOrFlowNameAndLink[2]);

            endTime = System.currentTimeMillis();
        } catch (Exception e) {
            // A failed request is recorded as a time of 0
            startTime = 0;
            endTime = 0;
        }
        // For example, a call from 1000 ms to 3350 ms gives 2.35 s. Any exception gives 0 - 0 = 0,
        // which grading treats as a hard timeout.
        timeTakenForQuestion = (endTime - startTime) / 1000f;
        q.setTimeTaken(timeTakenForQuestion);
    }

    private void computeCorrectnessForQuestion(Question q) {
        // Blank question at the start of a dialogue
        if ((newDialogue && "".equals(q.getQuestion()))) {
            // row to be ignored in the statistics
            q.setKnowledgeColour(noColour);
            // Such a row gets no result and touches no tally, so it is left out of every count and
            // percentage; a blank question later in a dialogue is graded normally.
            q.setSpeedColour(noColour);
            return;
        }

        // Set time results
        if (q.getTimeTaken() == 0 || q.getTimeTaken() >= 10) {
            // 10 seconds or more, or the request failed
            timeout10s++;
            // Buckets: 0 or at least 10 s is hard, from 4 up to 10 s is soft, and under 4 s is
            // none. For example, 4.0 s and 9.99 s are both soft.
            q.setSpeedColour(hardTimeoutColour);
        } else if (q.getTimeTaken() >= 4) {
            timeout4s++;
            q.setSpeedColour(softTimeoutColour);
        } else {
            noTimeout++;
            q.setSpeedColour(correctColour);
        }

        // Count as user input if a question was sent, or if it is the first data row
        if (!(q.getQuestion() == null || q.getQuestion().isEmpty()) || q.getId() == 2) {
            // Rows with no question text, such as link-only rows, are graded but not counted here,
            // except the row with id 2, the first data row.
            userInputs++;
        }
        // Compare the result to expected values
        String expAnswer = q.getExpectedAnswer();
        // Expected text is converted from HTML only when it contains both angle brackets, while
        // the received text is always converted. Newlines become spaces so line breaks do not
        // affect the comparison.
        if (expAnswer.contains("<") && expAnswer.contains(">")) {
            expAnswer = HTMLToTextConverter.innerHTMLToText(expAnswer);
        }
        // Remove newline from answer
        expAnswer = expAnswer.replaceAll("\n", " ");

        String rcvAnswer = HTMLToTextConverter.innerHTMLToText(q.getReceivedAnswer());
        // Remove newline from answer
        rcvAnswer = rcvAnswer.replaceAll("\n", " ");

        // Compare by flow name, by output id, or by text.
        // Text supports formats:  &&  - for multiple statements
        //                          *  - for wildcard substitution
        if (q.compareFlowName()) {
            // Flow names are compared ignoring case, and no text check follows.
            if (q.getExpectedFlowName().compareToIgnoreCase(q.getReceivedFlowName()) == 0) {
                correct++;
                q.setRowResult(correctResult);
                q.setKnowledgeColour(correctColour);
            } else {
                broken++;
                q.setRowResult(brokenResult);
                q.setKnowledgeColour(brokenColour);
            }
        } else if (q.compareIds()) {
            // An id-mode row with no expected id is classed by its expected answer, not by what
            // came back, so it never counts as correct or broken.
            if (q.getExpectedId().isEmpty()) {
                // There is no intent yet.
                // Can be not recognised or new knowledge
                if (expAnswer.toLowerCase().startsWith("wrong")) {
                    // It is notRecognised as it is marked wrong in expected column
                    notRecognised++;
                    q.setRowResult(notRecognisedResult);
                    q.setKnowledgeColour(notRecognisedColour);
                } else {
                    // It is new knowledge to be added
                    newKnowledge++;
                    q.setRowResult(newKnowledgeResult);
                    q.setKnowledgeColour(newKnowledgeColour);
                }
            } else {
                // Expected id is given
                Boolean allIdsMatch = false;
                // Several expected ids separated by "|" are alternatives: the row passes if any
                // trimmed alternative equals the received id. A single expected id must match
                // exactly, case included.
                if (q.getExpectedId().contains("|")) {
                    String[] ids = q.getExpectedId().split("\\|");
                    for (int i = 0; i < ids.length; i++) {
                        allIdsMatch = allIdsMatch || ids[i].trim().equals(q.getReceivedId());
                    }
                } else {
                    allIdsMatch = (q.getExpectedId().compareTo(q.getReceivedId()) == 0);
                }
                // In mixed mode a matching id still needs manageTexts to pass; a mismatched id
                // counts as broken without the text being checked.
                if (allIdsMatch) {
                    // Ids match
                    if (q.compareText()) {
                        // Text must match too
                        manageTexts(rcvAnswer, expAnswer, q);
                    } else {
                        // Ids match and Text comparison is not required.
                        correct++;
                        q.setRowResult(correctResult);
                        q.setKnowledgeColour(correctColour);
                    }
                } else {
                    // different outputs.
                    broken++;
                    q.setRowResult(brokenResult);
                    q.setKnowledgeColour(brokenColour);
                }
            }
        } else {
            // compare only texts
            manageTexts(rcvAnswer, expAnswer, q);
        }
    }

    /**
     * Sets the row's result and raises either correct or broken, based on the text and hyperlink
     * checks.
     */
    private void manageTexts(String rcvAnswer, String expAnswer, Question q) {
        Boolean allTextsMatch;
        if (expAnswer.contains("&&")) {
            // we have to match several texts
            String texts[] = expAnswer.split("&&");
            allTextsMatch = true;
            for (int i = 0; i < texts.length; i++) {
                // Each part split on && must appear somewhere in the received text. For example,
                // expected "opening hours && 9am" passes for "Our opening hours are 9am to 5pm".
                allTextsMatch = allTextsMatch && compareTexts(rcvAnswer, texts[i].trim(), q.ignoreCase(), false);
            }
        } else {
            // we have to match only one text
            allTextsMatch = compareTexts(rcvAnswer, expAnswer, q.ignoreCase(), true);
        }

        // An expected hyperlink must come back exactly, case included; a missing or different one
        // turns an otherwise matching row into broken.
        if (!q.getExpectedHyperlink().isEmpty()) {
            if (q.getReceivedHyperlink().isEmpty()) {
                allTextsMatch = false;
            } else {
                if (q.getExpectedHyperlink().compareTo(q.getReceivedHyperlink()) != 0) {
                    allTextsMatch = false;
                }
            }
        }

        if (allTextsMatch) {
            correct++;
            q.setRowResult(correctResult);
            q.setKnowledgeColour(correctColour);
        } else {
            broken++;
            q.setRowResult(brokenResult);
            q.setKnowledgeColour(brokenColour);
        }
    }

    private Boolean compareTexts(String rcvAnswer, String expAnswer, Boolean ignoreCase, Boolean fullTextComparison) {
        Boolean matched = false;
        // With an asterisk, the expected text becomes a regular expression searched for anywhere
        // in the received text, so even a single expected text acts as a partial match. For
        // example, "call * today" becomes "call .* today" and matches "Please call us today".
        if (expAnswer.contains("*")) {
            // There is asterisk found in expected string
            // Do regex search to check if received answer contains 
            // the expected answer with asterisk
            expAnswer = expAnswer.trim().replaceAll("\\s+", " ");
            // Runs of whitespace collapse to one space in both texts, so spacing differences do
            // not break the pattern.
            rcvAnswer = rcvAnswer.trim().replaceAll("\\s+", " ");
            if (ignoreCase) {
                expAnswer = expAnswer.toLowerCase();
                rcvAnswer = rcvAnswer.toLowerCase();
            }
            // Escape regex special characters, then turn the asterisk into a wildcard
            expAnswer = expAnswer.replace("\\", "\\\\");
            // Backslashes were escaped just before this, so the backslashes these replacements add
            // are not doubled again.
            expAnswer = expAnswer.replace("-", "\\-");
            expAnswer = expAnswer.replace(".", "\\.");
            expAnswer = expAnswer.replace("(", "\\(");
            expAnswer = expAnswer.replace(")", "\\)");
            expAnswer = expAnswer.replace("/", "\\/");
            expAnswer = expAnswer.replace("[", "\\[");
            expAnswer = expAnswer.replace("]", "\\]");
            expAnswer = expAnswer.replace("_", "\\_");
            expAnswer = expAnswer.replace("'", "\\'");
            expAnswer = expAnswer.replace("{", "\\{");
            expAnswer = expAnswer.replace("}", "\\}");
            expAnswer = expAnswer.replace("+", "\\+");
            expAnswer = expAnswer.replace("?", "\\?");
            expAnswer = expAnswer.replace("$", "\\$");
            expAnswer = expAnswer.replace("^", "\\^");
            expAnswer = expAnswer.replace("|", "\\|");
            // The asterisk is replaced last, after the dot was escaped, so the dot in each ".*"
            // stays a wildcard.
            expAnswer = expAnswer.replace("*", ".*");

            Pattern p = Pattern.compile(expAnswer);
            Matcher m = p.matcher(rcvAnswer);
            // find is used rather than a whole-string match, so text before or after the pattern
            // is allowed.
            matched = m.find();
        } else {
            // No asterisk, do simple text/substring comparison
            String ea = expAnswer.replaceAll("\\s+", "");
            // Full comparison drops all whitespace from both sides; for example, "Hello  world"
            // equals both "Hello world" and "Helloworld".
            String ra = rcvAnswer.replaceAll("\\s+", "");
            if (fullTextComparison) {
                if (ignoreCase) {
                    matched = ea.equalsIgnoreCase(ra);
                } else {
                    matched = ea.equals(ra);
                }
            } else {
                if (ignoreCase) {
                    // The partial check uses the original texts, so spacing must match exactly
                    // here, apart from newlines already turned into spaces.
                    matched = rcvAnswer.toLowerCase().contains(expAnswer.toLowerCase());
                } else {
                    matched = rcvAnswer.contains(expAnswer);
                }
            }
        }
        return matched;
    }

    private Question readExcelInput(Object[] row, int questionId) {
        String expectedAnswer = "";
        String expectedId = "";
        String expectedFlowName = "";

        // Session Id
        String sessionId;
        // Every cell falls back to an empty string when the row is too short or the cell is null,
        // so every string passed to Question is non-null.
        if (row.length > excelSessionIdColumn && row[excelSessionIdColumn] != null) {
            sessionId = row[excelSessionIdColumn].toString();
        } else {
            sessionId = "";
        }
        // A session cell holding only a newline counts as blank, which makes the row join the
        // current dialogue.
        if (sessionId.compareTo("\n") == 0) {
            sessionId = "";
        }

        // Question
        String question;
        if (row.length > excelQuestionColumn && row[excelQuestionColumn] != null) {
            question = row[excelQuestionColumn].toString();
        } else {
            question = "";
        }

        String link;
        if (row.length > excelLinkColumn && row[excelLinkColumn] != null) {
            link = row[excelLinkColumn].toString();
        } else {
            link = "";
        }

        if (row.length > excelExpectedAnswerColumn && row[excelExpectedAnswerColumn] != null) {
            expectedAnswer = row[excelExpectedAnswerColumn].toString();
        } else {
            expectedAnswer = "";
        }
        String expectedIdOrFlowName;
        if (row.length > excelExpectedIdColumn && row[excelExpectedIdColumn] != null) {
            expectedIdOrFlowName = row[excelExpectedIdColumn].toString();
        } else {
            expectedIdOrFlowName = "";
        }

        // Comparison mode
        String comparison;
        // The comparison cell picks the mode, ignoring case: "outputs" or "text" compares text
        // only, "flowname" compares flow names, "mixed" compares ids and then text, and anything
        // else, blank included, compares ids only.
        if (row.length > excelCompareIdsColumn && row[excelCompareIdsColumn] != null) {
            comparison = row[excelCompareIdsColumn].toString();
        } else {
            comparison = "";
        }
        Boolean compareIds;
        Boolean compareText;
        Boolean compareFlowName;
        if (comparison.compareToIgnoreCase("outputs") == 0 || comparison.compareToIgnoreCase("text") == 0) {
            compareIds = false;
            compareText = true;
            compareFlowName = false;
        } else if (comparison.compareToIgnoreCase("flowname") == 0) {
            // In flow-name mode the expected-id column is read as the expected flow name, and the
            // expected id stays empty.
            compareIds = false;
            compareText = false;
            compareFlowName = true;
            expectedId = "";
            expectedFlowName = expectedIdOrFlowName;
        } else if (comparison.compareToIgnoreCase("mixed") == 0) {
            compareIds = true;
            compareText = true;
            compareFlowName = false;
            expectedId = expectedIdOrFlowName;
            expectedFlowName = "";
        } else {
            // The default mode also covers a blank or unrecognised comparison cell.
            compareIds = true;
            compareText = false;
            compareFlowName = false;
            expectedId = expectedIdOrFlowName;
            expectedFlowName = "";
        }

        // Ignore case or not
        Boolean ignoreCase = false;
        String ignoreC;
        if (row.length > excelIgnoreCaseColumn && row[excelIgnoreCaseColumn] != null) {
            ignoreC = row[excelIgnoreCaseColumn].toString();
        } else {
            ignoreC = "";
        }
        // Only "yes" or "y", in any case, turns on case-insensitive comparison; any other value,
        // blank included, leaves it off.
        if (ignoreC.equalsIgnoreCase("yes") || ignoreC.equalsIgnoreCase("y")) {
            ignoreCase = true;
        }

        // Expected Hyperlink
        String hyperlink;
        if (row.length > excelHyperlinkColumn && row[excelHyperlinkColumn] != null) {
            hyperlink = row[excelHyperlinkColumn].toString();
        } else {
            hyperlink = "";
        }

        // Link Parameters
        String parameters = "";
        // Only the parameters cell is trimmed here; the other values are kept as read.
        if (row.length > excelParametersColumn && row[excelParametersColumn] != null) {
            parameters = row[excelParametersColumn].toString().trim();
        }

        // The received values are filled in later by askQuestionToVA and processDialogue.
        return new Question(questionId, sessionId, question, link, expectedAnswer, expectedId, expectedFlowName, compareIds, compareText, compareFlowName, ignoreCase, hyperlink, parameters);
    }

}
