/*
 * Checks loading a test workbook into padded string rows, refusing a stream that is no workbook or
 * JSON of the wrong shape, and turning rows into JSON sessions.
 */
package com.jalbevo.dialogueTester.dataaccess;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jalbevo.dialogueTester.Sheets;

class SpreadsheetLoaderTest
{
    @TempDir
    Path dir;

    @Test
    void loadsSheetCarryingSessionDownAndWritesJsonBeside() throws Exception
    {
        // The empty row has no cells, giving a zero-length array, and the row of a space and an
        // empty string holds only blank text; SpreadsheetData drops both, leaving three rows.
        Sheets.write(dir.resolve("tests.xlsx"),
                new Object[] {"Session", "Question", "Link", "Expected", "Id"},
                new Object[] {"s1", "hello", null, "Hi", 1001},
                new Object[] {},
                new Object[] {null, "bye"},
                new Object[] {" ", ""});
        List<Object[]> rows = SpreadsheetLoader.loadRowsFromExcel(dir.resolve("tests.xlsx").toString());

        assertEquals(3, rows.size());
        // Rows come back as nine strings with missing cells as empty strings, and the numeric id
        // as 1001 without a decimal part.
        assertArrayEquals(new String[] {"s1", "hello", "", "Hi", "1001", "", "", "", ""}, rows.get(1));
        // The bye row had no Session, so the loader fills in s1 from the row above.
        assertArrayEquals(new String[] {"s1", "bye", "", "", "", "", "", "", ""}, rows.get(2));
        // Loading also writes tests.json beside the workbook.
        assertTrue(Files.exists(dir.resolve("tests.json")));
    }

    @Test
    void streamThatIsNoWorkbookThrows()
    {
        // Plain CSV bytes are not a workbook, so WorkbookFactory.create fails and the constructor
        // throws.
        assertThrows(Exception.class, () -> new SpreadsheetData(new ByteArrayInputStream("a,b\n".getBytes())));
    }

    @Test
    void jsonWithoutSessionsOrWithNonStringPropertyIsRefused() throws Exception
    {
        File noSessions = Files.writeString(dir.resolve("a.json"), "{\"entries\":[]}").toFile();
        // A JSON object without a sessions array is refused.
        assertThrows(TesterDataFormatException.class, () -> SpreadsheetLoader.loadTesterInputFromJson(noSessions));

        File numberQuestion = Files.writeString(dir.resolve("b.json"),
                "{\"sessions\":[{\"sessionName\":\"s\",\"entries\":[{\"question\":5}]}]}").toFile();
        // A question given as a number instead of a string is refused too.
        assertThrows(TesterDataFormatException.class, () -> SpreadsheetLoader.loadTesterInputFromJson(numberQuestion));
    }

    @Test
    void rowsNamingNoSessionGiveEmptySessions() throws Exception
    {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] {"", "hello"});
        rows.add(new Object[] {null, "bye"});
        StringWriter writer = new StringWriter();
        SpreadsheetLoader.writeRowsToJson(writer, rows);
        // Rows whose Session is empty or null start no session, so the JSON has an empty sessions
        // list; whitespace is removed before comparing so layout does not matter.
        assertEquals("{\"sessions\":[]}", writer.toString().replaceAll("\\s", ""));
    }
}
