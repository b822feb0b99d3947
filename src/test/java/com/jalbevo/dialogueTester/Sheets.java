/*
 * Builds an .xlsx test workbook from arrays, one array a sheet row. A Number becomes a numeric
 * cell, any other non-null value is cast to String, and null leaves no cell. An empty or all-null
 * array thus gives a row with no cells.
 */
package com.jalbevo.dialogueTester;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Writes test workbooks: one Object[] a row, a String or Number a cell, null for no cell. */
public class Sheets
{
    public static Path write(Path file, Object[]... rows) throws Exception
    {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file))
        {
            var sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++)
            {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++)
                {
                    // Numbers are stored as doubles, so 1001 is read back by a formatter as the
                    // text 1001.
                    if (rows[r][c] instanceof Number n)
                        row.createCell(c).setCellValue(n.doubleValue());
                    else if (rows[r][c] != null)
                        row.createCell(c).setCellValue((String) rows[r][c]);
                }
            }
            workbook.write(out);
        }
        return file;
    }
}
