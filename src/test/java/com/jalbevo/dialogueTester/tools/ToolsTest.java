/*
 * Checks the HTML-to-text converter and the answer comparer on short inputs.
 */
package com.jalbevo.dialogueTester.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ToolsTest
{
    @Test
    void htmlBecomesTextWithLinksAndBreaks()
    {
        String sep = System.lineSeparator();
        // A closed paragraph gives a blank line and a br one line break; trim drops any break left
        // at either end.
        assertEquals("One" + sep + sep + "Two" + sep + "Three", HTMLToTextConverter.innerHTMLToText("<p>One</p>Two<br>Three").trim());
        // A link keeps its text followed by its href in brackets, whereas a javascript href leaves
        // only the text.
        assertEquals("See docs [http://x/d] now", HTMLToTextConverter.innerHTMLToText("See <a href=\"http://x/d\">docs</a> now").trim());
        assertEquals("Run it now", HTMLToTextConverter.innerHTMLToText("Run <a href=\"javascript:go()\">it</a> now").trim());
        assertEquals("Body", HTMLToTextConverter.htmlSourceToText("<html><head><title>Title</title></head><body>Body</body></html>").trim());
    }

    @Test
    void answerComparerMatchesVariantsWildcardsAndIgnoresNoise()
    {
        // Variants split by | match if any one does, and doubled spaces and a trailing full stop
        // are ignored.
        assertTrue(AnswerComparer.compareAnswer("Yes|Hello there", "Hello  there."));
        // The star spans any text, here 9 (a.m.).
        assertTrue(AnswerComparer.compareAnswer("We open at * today", "We open at 9 (a.m.) today"));
        assertTrue(AnswerComparer.compareAnswer("Hello world", "<b>Hello</b>\n world..."));
        assertFalse(AnswerComparer.compareAnswer("Yes|No", "Maybe"));
    }
}
