/*
 * Converts tester input between rows and a JSON document. In that document a root object holds a
 * "sessions" array; each session has a "sessionName" and an "entries" array of objects with string
 * properties. loadRowsFromExcel reads rows through SpreadsheetData and writes them as JSON next to
 * the spreadsheet. It then reads that file back with loadTesterInputFromJson, so callers get the
 * rows as they survived the JSON round trip. Both directions share the COLUMN_* indexes and the
 * table mapping each index to its property name.
 */
package com.jalbevo.dialogueTester.dataaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.JsonValue.ValueType;
import javax.json.stream.JsonGenerationException;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;
import javax.json.stream.JsonParsingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpreadsheetLoader
{


    /**
     * Used only to log failures to close streams or delete files; those failures are never
     * rethrown through this logger.
     */
    private static final Logger log  = LoggerFactory.getLogger(SpreadsheetLoader.class);


    /**
     * Positions of cells within each row array. Writing reads cells at these indexes, and loading
     * produces rows laid out the same way.
     */
    public static final int COLUMN_SESSION_NAME                = 0;
    public static final int COLUMN_QUESTION                    = 1;
    public static final int COLUMN_REL_FAQ_TAG                 = 2;
    public static final int COLUMN_EXPECTED_ANSWER             = 3;
    public static final int COLUMN_EXPECTED_ID_PATH            = 4;
    public static final int COLUMN_COMPARE                     = 5;
    public static final int COLUMN_IGNORE_CASE                 = 6;
    public static final int COLUMN_HYPERLINK                   = 7;
    public static final int COLUMN_ADDITIONAL_PARAMETER_QUERY  = 8;
    public static final String TERM_PROP_SESSION_NAME               = "sessionName";
    public static final String TERM_PROP_QUESTION                   = "question";
    public static final String TERM_PROP_RELFAQ_TAG                 = "relfaqTag";
    public static final String TERM_PROP_EXPECTED_ANSWER            = "expectedAnswer";
    public static final String TERM_PROP_EXPECTED_ID_PATH           = "expectedIdPath";
    public static final String TERM_PROP_COMPARE                    = "compare";
    public static final String TERM_PROP_IGNORE_CASE                = "ignoreCase";
    public static final String TERM_PROP_HYPERLINK                  = "hyperlink";
    public static final String TERM_PROP_ADDITIONAL_PARAMETER_QUERY = "additionalParameterQuery";
    /**
     * These name container properties, not cell values, so they have no entry in the index-to-name
     * table.
     */
    public static final String PROP_SESSIONS                        = "sessions";
    public static final String PROP_ENTRIES                         = "entries";

    /**
     * The table has nine entries. That length fixes the width of every row built by
     * loadTesterInputFromJson and the loop bound in writeRowsToJson.
     */
    private static         final String[] COLUMN_NUMBER_2_TERMINAL_PROPERTY_NAME = {
// Why tabulate this at all?
// To make the logic below more clear, without additional conditions
// NOTE: indexes of elements in COLUMN_NUMBER_2_TERMINAL_PROPERTY_NAME
// must be the same as the values of respective COLUMN_* variables
        TERM_PROP_SESSION_NAME,
        TERM_PROP_QUESTION,
        TERM_PROP_RELFAQ_TAG,
        TERM_PROP_EXPECTED_ANSWER,
        TERM_PROP_EXPECTED_ID_PATH,
        TERM_PROP_COMPARE,
        TERM_PROP_IGNORE_CASE,
        TERM_PROP_HYPERLINK,
        TERM_PROP_ADDITIONAL_PARAMETER_QUERY,
    };

    /**
     * One shared factory, set for pretty printing, so the written files are indented.
     */
    private static JsonGeneratorFactory jsonGeneratorFactory =
            Json.createGeneratorFactory(Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true));

    /**
     * Reads the whole file as UTF-8 and returns one String array per entry, in file order, with
     * the entries of all sessions flattened into a single list. Each row gets the session name in
     * column 0 and an empty string for any property the entry lacks. Structural problems throw
     * TesterDataFormatException, and a null file throws NullPointerException.
     */
    public static List<Object[]> loadTesterInputFromJson(File file)  throws    IOException,
                                                                                        TesterDataFormatException,
                                                                                        JsonException,
                                                                                        JsonParsingException,
                                                                                        NullPointerException
    {
        if (file != null) {
            InputStream fis = new FileInputStream(file);
            InputStreamReader isr;
            try
            {
                // If the UTF-8 reader cannot be created, the file stream is closed before the
                // exception is rethrown, so the open file does not stay held.
                isr = new InputStreamReader(fis, "UTF-8");
            }
            catch (IOException ex)
            {
                try
                {
                    fis.close();
                }
                catch (Exception ex1)
                {
// terminal failure anyway
                }
                throw ex;
            }
            JsonReader jsonReader = Json.createReader(isr);
            JsonObject jsonObject;
            try
            {
                // A file whose top level is not a JSON object, or is not valid JSON, throws here.
                // The finally block still closes the reader.
                jsonObject = jsonReader.readObject();
            }
            finally
            {
                // Closing the reader closes the underlying streams;
                // they are closed directly only if that fails
                try
                {
                    // Close failures are only logged, so an object that was already parsed is
                    // still returned.
                    jsonReader.close();
                }
                catch (Exception ex)
                {
                    log.warn("Failure to close JsonReader for file [{}]", file, ex);
                    try
                    {
                        isr.close();
                    }
                    catch (Exception ex2)
                    {
                        log.warn("Failure to close InputStreamReader for file [{}]", file, ex2);
                        try
                        {
                            fis.close();
                        }
                        catch (Exception ex3)
                        {
                            log.warn("Failure to close FileInputStream for file [{}]", file, ex3);
                        }
                    }
                }
            }
            JsonArray sessions;
            try
            {
                // getJsonArray returns null when the property is missing, which the null check
                // handles. It throws when the value is not an array, and that case is wrapped here
                // with the file name.
                sessions = jsonObject.getJsonArray(PROP_SESSIONS);
            }
            catch (Exception ex)
            {
                throw new TesterDataFormatException(
                            "No [" + PROP_SESSIONS + "] array found in the JSON object in [" + file + ']',
                            ex);
            }
            if (sessions == null)
            {
                throw new TesterDataFormatException(
                            "No [" + PROP_SESSIONS + "] array found in the JSON object in [" + file + ']');
            }
            List<Object[]> rows = new ArrayList<>();
            for (JsonValue session : sessions)
            {
                if (session.getValueType() == ValueType.OBJECT)
                {
                    JsonValue sessionName = ((JsonObject)session).get(TERM_PROP_SESSION_NAME);
                    if (sessionName == null) {
                        throw new TesterDataFormatException(
                                "A member of the [" + PROP_SESSIONS + "] array in [" + file
                                        + "] lacks [" + TERM_PROP_SESSION_NAME + "] property");
                    } else if (sessionName.getValueType() != ValueType.STRING) {
                        throw new TesterDataFormatException(
                                "The value of a [" + TERM_PROP_SESSION_NAME + "] property in [" + file
                                        + "] is of type [" + sessionName.getValueType()
                                        + "], must be of type [" + ValueType.STRING + ']');
                    } else {
                        String sSessionName = ((JsonString)sessionName).getString();
                        // Only the empty string is rejected; a name of spaces such as "  " is
                        // accepted as is.
                        if (sSessionName.isEmpty()) {
                            throw new TesterDataFormatException(
                                    "The value of a [" + TERM_PROP_SESSION_NAME + "] property in [" + file
                                            + "] is an empty string, must not be empty");
                        } else {
                            JsonValue entries = ((JsonObject)session).get(PROP_ENTRIES);
                            if (entries == null) {
                                throw new TesterDataFormatException(
                                        "A member of the [" + PROP_SESSIONS + "] array in [" + file
                                                + "] lacks [" + PROP_ENTRIES + "] property");
                            } else if (entries.getValueType() != ValueType.ARRAY) {
                                throw new TesterDataFormatException(
                                        "The value of a [" + PROP_ENTRIES + "] property in [" + file
                                                + "] is of type [" + entries.getValueType()
                                                + "], must be of type [" + ValueType.ARRAY + ']');
                            }
                            // An empty entries array adds no rows, so that session leaves no trace
                            // in the result.
                            for (JsonValue entry : (JsonArray)entries) {
                                if (entry.getValueType() == ValueType.OBJECT)
                                {
                                    String[] row = new String[COLUMN_NUMBER_2_TERMINAL_PROPERTY_NAME.length];
                                    // The loop runs from index 8 down to 0. Each cell is filled
                                    // independently, so the order only decides which bad property
                                    // is reported first: the one with the highest index.
                                    for (int i = row.length-1; i >= 0; i--)
                                    {
                                        String sVal;
                                        if (i == COLUMN_SESSION_NAME)
                                        {
                                            // Column 0 always comes from the enclosing session, so
                                            // an entry's own "sessionName" property is ignored.
                                            sVal = sSessionName;
                                        }
                                        else
                                        {
                                            String terminalPropertyName = COLUMN_NUMBER_2_TERMINAL_PROPERTY_NAME[i];
                                            JsonValue val = ((JsonObject)entry).get(terminalPropertyName);
                                            if (val != null)
                                            {
                                                // Only string values are accepted. A number such as
                                                // 5, a boolean or a JSON null is a present value of
                                                // another type and throws, unlike an absent
                                                // property.
                                                if (val.getValueType() == ValueType.STRING)
                                                {
                                                    sVal = ((JsonString)val).getString();
                                                }
                                                else
                                                {
                                                    throw new TesterDataFormatException(
                                                            "Property [" + terminalPropertyName + "] of a member of the [" + PROP_ENTRIES + "] array in [" + file
                                                                    + "] is of type [" + val.getValueType()
                                                                    + "], must be of type [" + ValueType.STRING + ']');
                                                }
                                            }
                                            else
                                            {
                                                sVal = "";
                                            }
                                        }
                                        row[i] = sVal;
                                    }
                                    rows.add(row);
                                } else {
                                    throw new TesterDataFormatException(
                                            "A member of the [" + PROP_ENTRIES + "] array in [" + file
                                                    + "] is of type [" + entry.getValueType()
                                                    + "], must be of type [" + ValueType.OBJECT + ']');
                                }
                            }
                        }
                    }
                } else {
                    throw new TesterDataFormatException(
                            "A member of the [" + PROP_SESSIONS + "] array in [" + file
                                    + "] is of type [" + session.getValueType()
                                    + "], must be of type [" + ValueType.OBJECT + ']');
                }
            }
            return rows;
        } else {
            // A null file fails immediately, before any stream is opened.
            throw new NullPointerException("file==null");
        }
    }

    /**
     * Groups consecutive rows by their trimmed column-0 value into session objects. A non-empty
     * value that differs from the current name closes the open session and starts a new one; an
     * empty value adds the row to the current session. For example, rows with sessions "A", "",
     * "B", "A" produce sessions A (two entries), B (one) and A (one). Rows with an empty session
     * cell before any named row are dropped.
     */
    public static void writeRowsToJson(Writer writer, List<Object[]> rows)  throws    IOException,
                                                                                    TesterDataFormatException,
                                                                                    JsonException,
                                                                                    JsonGenerationException,
                                                                                    NullPointerException
    {
        JsonGenerator jg = jsonGeneratorFactory.createGenerator(writer);
        jg.writeStartObject();
        jg.writeStartArray(PROP_SESSIONS);
        String sessionName = "";
        for (Object[] row : rows)
        {
            if (sessionName == null) {
                sessionName = "";
                continue;
            }
            // A null cell and a whitespace-only cell both count as empty, and names are written
            // trimmed.
            String sessionCellContent = row[0] != null ? row[0].toString().trim() : "";
            if (sessionCellContent.isEmpty())
            {
                if (sessionName.isEmpty())
                {
                    continue;
                }
            }
            else if (!sessionName.equals(sessionCellContent))
            {
                // A session object is open only once a name has been seen, so nothing is closed
                // before the first session starts.
                if (sessionName.length() > 0)
                {
                    jg.writeEnd(); // across entries
                    jg.writeEnd(); // across session entry object
                }
                sessionName = sessionCellContent;
                jg.writeStartObject();
                jg.write(TERM_PROP_SESSION_NAME, sessionName);
                jg.writeStartArray(PROP_ENTRIES);
            }
            // Every entry gets all eight non-session properties, even empty ones. Reading the file
            // back therefore yields the same empty strings that absent properties would.
            jg.writeStartObject();
            for (int i = 0; i < COLUMN_NUMBER_2_TERMINAL_PROPERTY_NAME.length; i++)
            {
                if (i != COLUMN_SESSION_NAME)
                {
                    // A row shorter than nine cells, or with null cells, is padded with empty
                    // strings. Other cell types are written as their toString value.
                    String sCellContent = (i < row.length && row[i] != null) ? row[i].toString() : "";
                    jg.write(COLUMN_NUMBER_2_TERMINAL_PROPERTY_NAME[i], sCellContent);
                }
            }
            jg.writeEnd(); // terminal entry object
        }
        // This closes the last open session. If no row had a session name, the sessions array is
        // left empty.
        if (sessionName != null && sessionName.length() > 0)
        {
            jg.writeEnd(); // across entries
            jg.writeEnd(); // across session entry object
        }
        jg.writeEnd(); // across sessions
        jg.writeEnd(); // root object
        jg.flush();
        // Closing the generator also closes the writer it was given.
        jg.close();
    }

    /**
     * Takes a spreadsheet path and returns rows in the same form as loadTesterInputFromJson. It
     * throws whatever SpreadsheetData, the JSON write or the read-back throws.
     */
    public static List<Object[]> loadRowsFromExcel(String excelPath) throws Exception
    {
        File file = new File(excelPath);
        InputStream inputStream = new FileInputStream(file);
        List<Object[]> rows;
        try {
            SpreadsheetData spreadsheetData = new SpreadsheetData(inputStream);
            rows = spreadsheetData.getData();
        } finally {
            try
            {
                inputStream.close();
            }
            catch (Exception ex)
            {
                log.warn("Failure to close input stream for file [{}]", file, ex);
            }
            // Close failures are only logged, so rows that were already read are kept.
            inputStream = null;
        }
        // The rows are written next to the spreadsheet as a .json file and read back from it
        String name = file.getName();
        // Examples: "tests.xlsx" and "tests.XLS" become "tests.json", because the extension is
        // lowercased before comparison; "tests.csv" becomes "tests.csv.json"; "tests" becomes
        // "tests.json"; "data.v2.xlsx" becomes "data.v2.json".
        int lastDotInd = name.lastIndexOf('.');
        if (lastDotInd < 0)
        {
            name += ".json";
        }
        else
        {
            String ext = name.substring(lastDotInd+1).toLowerCase();
            if ("xls".equals(ext) || "xlsx".equals(ext))
            {
                name = name.substring(0, lastDotInd);
            }
            name += ".json";
        }
        String folder = file.getParent();
        // getParent is null for a bare file name, in which case the JSON file is created relative
        // to the working directory. An existing file with that name is overwritten.
        file = (folder != null) ? new File(folder, name) : new File(name);
        writeRowsToJson(file, rows);
        return loadTesterInputFromJson(file);
    }

    /**
     * Writes the rows as UTF-8 JSON to the file. The first exception raised is recorded and later
     * close failures do not replace it; on any failure the file is deleted and that first
     * exception is rethrown.
     */
    private static void writeRowsToJson(File file, List<Object[]> rows) throws Exception {
        if (file == null) {
            throw new NullPointerException("file==null");
        }
        if (rows == null) {
            throw new NullPointerException("rows==null");
        }
        Exception error = null;
        OutputStream outputStream = null;
        Writer writer = null;
        try {
            outputStream = new FileOutputStream(file);
            writer = new OutputStreamWriter(outputStream, "UTF-8");
            writeRowsToJson(writer, rows);
        } catch (Exception ex) {
            error = ex;
        } finally {
            // Closing the writer also closes the stream beneath it. The flag makes the stream be
            // closed directly only when the writer was never created or failed to close.
            boolean closed = false;
            if (writer != null) {
                try {
                    writer.close();
                    closed = true;
                } catch (Exception ex) {
                    if (error == null)
                    {
                        error = ex;
                    }
                }
                writer = null;
            }
            if (outputStream != null) {
                if (!closed) {
                    try
                    {
                        outputStream.close();
                        closed = true;
                    }
                    catch (Exception ex)
                    {
                        if (error == null)
                        {
                            error = ex;
                        }
                    }
                }
                outputStream = null;
            }
        }
        try
        {
            // Every call pauses one second after closing, whether or not the write succeeded, and
            // any exception from the sleep is ignored.
            Thread.sleep(1000);
        }
        catch (Exception ex)
        {
        }
        // The deletion removes a partly written file before the original error propagates.
        if (error != null) {
            try
            {
                file.delete();
            }
            catch (Exception ex1)
            {
                log.warn("Failure to delete file [{}]", file, ex1);
            }
            throw error;
        }
    }
}
