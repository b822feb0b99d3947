/*
 * Checked exception that SpreadsheetLoader throws when tester JSON lacks the expected structure.
 * Its four constructors pass the message and cause straight to Exception.
 */
package com.jalbevo.dialogueTester.dataaccess;

import java.io.Serializable;

public class TesterDataFormatException extends Exception implements Serializable
{

    private static final long serialVersionUID = 419928592494919618L;

    public TesterDataFormatException()
    {
    }

    public TesterDataFormatException(String message)
    {
        super(message);
    }

    public TesterDataFormatException(Throwable cause)
    {
        super(cause);
    }

    public TesterDataFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
