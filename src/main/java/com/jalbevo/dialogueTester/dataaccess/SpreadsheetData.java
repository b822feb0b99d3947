package com.jalbevo.dialogueTester.dataaccess;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * The rows of the first sheet of an .xls or .xlsx workbook, each cell as the text that Excel shows
 * for it and a missing cell as null. Rows with no non-blank cell are left out.
 */
public class SpreadsheetData
{
    private final List<Object[]> data = new ArrayList<>();

    public SpreadsheetData(InputStream inputStream) throws IOException
    {
        try (Workbook workbook = WorkbookFactory.create(inputStream))
        {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet)
            {
                Object[] cells = new Object[Math.max(row.getLastCellNum(), 0)];
                boolean blank = true;
                for (int i = 0; i < cells.length; i++)
                {
                    Cell cell = row.getCell(i);
                    if (cell != null)
                    {
                        String text = formatter.formatCellValue(cell, evaluator);
                        cells[i] = text;
                        blank = blank && text.trim().isEmpty();
                    }
                }
                if (!blank)
                {
                    data.add(cells);
                }
            }
        }
    }

    public List<Object[]> getData()
    {
        return data;
    }
}
