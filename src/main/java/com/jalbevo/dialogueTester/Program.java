/*
 * Reads the command line with Apache Commons CLI, fills in defaults for the optional values and
 * passes everything to KnowledgeBaseTester, then calls its run method. buildOptions defines the
 * accepted options and is called once before parsing, so that the same Options object also drives
 * the help text. A parse error prints usage and the parser's message; any other exception,
 * including one from the tester or from a badly formed number, prints a stack trace.
 */
package com.jalbevo.dialogueTester;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Program 
{   
    // -------------------------------------------------------------------------
    /**
     * Main method to run the program.
     * Operations supported:
     * <pre>
     * -x [excelpath] -u [vaurl] -h [outputhtml]
     * </pre>
     * @param args the command line arguments
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {                
        // Initialise the console parameters.
        Options options = buildOptions();
        
        // One try covers both parsing and the test run, so both kinds of failure end in the catch
        // blocks below instead of escaping main.
        try
        {
            // Parses the console arguments
            CommandLine cli = new GnuParser().parse(options, args);

            // Reads the option values from the console arguments
            String excelPath = cli.getOptionValue("excel");
            String urlPath = cli.getOptionValue("url");
            String outputPath = cli.getOptionValue("html");
            
            // Only the exact, case-sensitive values "html" and "text" are kept; anything else
            // becomes "html". For example, "-o pdf" and "-o Text" both give "html".
            String output = cli.getOptionValue("out");
            if(output == null || output.isEmpty() || 
                    (!output.equals("html") && !output.equals("text")))
                    {
                        output = "html";
                    }            
            
            String runClass = cli.getOptionValue("run");
            // The check is by prefix, so "new:area" and "wrong:area" pass through unchanged with
            // their area suffix. An unknown value such as "none" becomes "all".
            if(runClass == null || runClass.isEmpty() || 
                    (!(runClass.startsWith("all")) && 
                    !(runClass.startsWith("new")) && 
                    !(runClass.startsWith("wrong"))))
            {
                runClass = "all";
            }
            
            // Worked cases: "5:10" gives from 5 and to 10; "5" and "5:" give from 5 and to -1;
            // "10:5" gives from 10, and the check below then resets to to -1. Each part that is
            // read must be an integer, so ":10" or "a:3" throws NumberFormatException, which the
            // generic catch prints.
            String range = cli.getOptionValue("range");
            int rangeFrom = 0;
            int rangeTo = -1;
            if(range != null && !range.isEmpty())
            {
                if(range.contains(":"))
                {
                    rangeFrom = Integer.parseInt(range.substring(0, range.indexOf(":")));
                }
                else
                {
                    rangeFrom = Integer.parseInt(range);
                }
                
                if(range.contains(":") && range.length() > range.indexOf(":") + 1)
                {
                    rangeTo = Integer.parseInt(range.substring(range.indexOf(":") + 1));
                }
            }
            if(rangeFrom < 0)
            {
                rangeFrom = 0;
            }
            // When no upper end is given, to is -1, so this reset changes nothing. Equal ends such
            // as "3:3" are kept.
            if(rangeFrom > rangeTo)
            {
                rangeTo = -1;
            }
            
            String timeToWait = cli.getOptionValue("pause");
            int pause = 0;
            if(timeToWait != null && !timeToWait.isEmpty())
            {
                // The value is in milliseconds and defaults to 0. A non-numeric value throws
                // NumberFormatException.
                pause = Integer.parseInt(timeToWait);
            }

            boolean skipLoginRequest = cli.hasOption('a');
            if (skipLoginRequest) {
                System.out.println("Forcing to skip the legacy login request");
            }
            
            KnowledgeBaseTester tester = new KnowledgeBaseTester(
                    excelPath, urlPath, outputPath, runClass, rangeFrom, 
                    rangeTo, output, pause, skipLoginRequest);
            tester.run();
        }
        catch(ParseException ex)
        {
            // Use the Help Formatter to diplay help information about the
            // possible console parameters for this program.
            HelpFormatter helpFormatter = new HelpFormatter();
            // Passing true prints an automatic usage line that lists every option before the
            // descriptions.
            helpFormatter.printHelp("java -jar dialogue-tester.jar", options, true);
            System.out.println(ex.getMessage());
        }
        catch(Exception ex)
        {
            ex.printStackTrace(System.err);
        }
    }

    // -------------------------------------------------------------------------
    /**
     * Build the command line options.
     */
    private static Options buildOptions()
    {
        // ======================================================================
        // Define the command line options
        // ======================================================================
        Options options = new Options();
        
        // Data File to be imported
        OptionBuilder.isRequired();
        // OptionBuilder keeps its settings in static fields until create builds the option and
        // resets them. Each group of calls must therefore end in create before the next group
        // starts.
        OptionBuilder.withLongOpt("excel"); 
        OptionBuilder.withDescription("Input Excel file");                                                
        OptionBuilder.hasArg();
        options = options.addOption(OptionBuilder.create('x'));
                
        // URL of the VA
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("URL of the published VA");             
        OptionBuilder.withLongOpt("url"); 
        OptionBuilder.hasArg();
        options = options.addOption(OptionBuilder.create('u')); 
        
        // Output HTML file
        OptionBuilder.isRequired();
        // Despite the short name 'h', this is the output file path, not help. It is required even
        // when the output type is text.
        OptionBuilder.withLongOpt("html"); 
        OptionBuilder.withDescription("Output HTML file");                
        OptionBuilder.hasArg();
        options = options.addOption(OptionBuilder.create('h'));
        
        // Output format: HTML or Text
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("out"); 
        OptionBuilder.withDescription("Output type: \"html|text\"");
        OptionBuilder.hasArg();
        options = options.addOption(OptionBuilder.create('o'));
        
        // What to run
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("run"); 
        OptionBuilder.withDescription("What to run: \"all|wrong|wrong:area|new|new:area\"");
        OptionBuilder.hasArg();
        options = options.addOption(OptionBuilder.create('r'));
        
        // Range of questions to be tested from the knowledge base
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("range"); 
        OptionBuilder.withDescription("Range: \"from:to\"");                
        OptionBuilder.hasArg();
        options = options.addOption(OptionBuilder.create('g'));

        // Time to wait between requests (milliseconds)
        OptionBuilder.isRequired(false);
        OptionBuilder.withLongOpt("pause"); 
        OptionBuilder.withDescription("Time to wait between requests (in miliseconds)");                
        OptionBuilder.hasArg();
        options = options.addOption(OptionBuilder.create('p'));

        // Skip the legacy command=login
        OptionBuilder.isRequired(false);
        // hasArg is not called here, so -a is a plain flag and main reads it with hasOption.
        OptionBuilder.withLongOpt("skiplogin"); 
        OptionBuilder.withDescription("Skip the legacy command=login request");
        // No arguments
        options = options.addOption(OptionBuilder.create('a'));
        
        // ======================================================================
        return options;
    }
        
}
