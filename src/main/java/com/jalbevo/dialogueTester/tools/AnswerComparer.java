package com.jalbevo.dialogueTester.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A String comparer that compares an expected answer with an actual answer. The expected answer may contain several
 * variants delimited by the '|' symbol, and '*' matches any text. Both strings are normalised before comparison
 * (tags, whitespace and dots are removed).
 *
 */

public class AnswerComparer {

    public static Boolean compareAnswer(String expectedAnswer, String answer) {

        System.out.println( "Comparing ["+expectedAnswer+"] to ["+answer+"]" );

        if( expectedAnswer==null )
            expectedAnswer = "";
        if( answer==null )
            answer = "";

        if( expectedAnswer.contains("&#x2002;") || expectedAnswer.contains("\u2002") ) {
            expectedAnswer = expectedAnswer.replaceAll( "&#x2002;|\u2002", "" );
            answer = answer.replaceAll( "&#x2002;|\u2002", "" );
        }else if( answer.contains("&#x2002;") || answer.contains("\u2002") ) {
            System.out.println( "HACK: Failed because &#x2002; appears in answer but not in expected answer read from Excel." );
            return false;
        }

        StringBuilder expectedAnswerPattern = new StringBuilder();

        for( String answerOptionToEscape : expectedAnswer.split( "\\|" ) ) {
            // preprocess removes tags and other noise from the answers
            answerOptionToEscape = preprocess( answerOptionToEscape );
            // Escape any regex special characters to make sure they're evaluated correctly
            String escapedAnswerOption = Pattern.quote( answerOptionToEscape );
            // turn each '*' into an unquoted .* wildcard
            escapedAnswerOption = escapedAnswerOption.replaceAll( "\\*", "\\\\E" + ".*" + "\\\\Q" );
            // Combine each option to one regular expression
            if( expectedAnswerPattern.length() > 0 )
                expectedAnswerPattern.append( "|" );
            expectedAnswerPattern.append( escapedAnswerOption );

        }
        // Process the final answer the same way the expected answer is processed
        answer = preprocess( answer );
        //Create a pattern from the complete expected answer
        Pattern expectedAnswerRegex = Pattern.compile( expectedAnswerPattern.toString() );
        // compare the answer pattern with the correct answer
        Matcher matcher = expectedAnswerRegex.matcher( answer );

        // If it matches, you're all good, return true
        if( matcher.matches() )
            return true;

        return false;
    }

    private static String preprocess( String text ) {
        text = text.replaceAll( "\\[\\$.*?\\]", "" );
        text = text.replaceAll( "(?:\\s*How can I help you\\?$)", "" );
        text = text.replaceAll( "\\<a href.*?\\>|\\</a\\>", "" );
        text = text.replaceAll( "\\?help=aa$", "" );
        text = text.replaceAll( "\\s|\u00a0", "" );
        // ellipses and dots are ignored in the comparison
        text = text.replaceAll( "\u2026", "..." );
        text = text.replaceAll( "\\.", "" );
        text = text.replaceAll( "\\</?\\w+?\\>", "" );

        return text;
    }
}
