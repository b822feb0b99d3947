/*
 * Converts HTML to plain text by running it through the Swing HTML parser with TagStripper as the
 * callback. Only content after the body start tag is kept. Block-level tags add line separators,
 * hr adds a dashed rule, and with addUrls each link's href is appended in square brackets after
 * the link text. The innerHTMLToText variants wrap a fragment in html and body tags because text
 * outside body is dropped. Each conversion builds its own TagStripper, which holds the buffer,
 * separator count, body flag and href stack for that parse.
 */
package com.jalbevo.dialogueTester.tools;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A converter from HTML code to plain text.
 *
 */

public class HTMLToTextConverter
{
	/**
	 * Writes into the caller's StringBuilder; prevLSs counts the separators appended since the
	 * last text (0, 1 or 2), so consecutive block tags never produce more than one blank line.
	 */
	static class TagStripper extends HTMLEditorKit.ParserCallback
	{
		protected final String lineSep;
		protected final StringBuilder stringBuilder;
		protected final LinkedList<String> hrefsStack;
		protected int prevLSs = 0;
		protected boolean insideBody = false;

		protected static final String[] excludedStartMnemonics = {
			"javascript", "jscript", "ecmascript", "js" }; // UPPER OR lower CASE ALLOWED
		/**
		 * Shortest mnemonic length, found by comparing every entry with the first: with "js" in
		 * the list it is 2, so techURI keeps any href of two characters or fewer that contains a
		 * letter or digit.
		 */
		protected static final int esmMinLength;
		static {
			int nn = excludedStartMnemonics[0].length();
			for(int i=excludedStartMnemonics.length-1; i>0; --i) {
				int n = excludedStartMnemonics[i].length();
				if(n<nn) nn = n;
			}
			esmMinLength = nn;
		}
		
		public TagStripper()
		{
			stringBuilder = null;
			hrefsStack = null;
			lineSep = null;
		}

		public TagStripper(StringBuilder sb, LinkedList<String> ts)
		{
			stringBuilder = sb;
			hrefsStack = ts;
			String s;
			try
			{
				// Falls back to "\r\n" when the property is absent or cannot be read.
				s = System.getProperty("line.separator", "\r\n");
			}
			catch(Exception exc) { s = "\r\n"; }
			lineSep = s;
		}
		
		/**
		 * Returns true for hrefs that should not be printed: those with no letter or digit, such
		 * as "#", and scripting URIs. A scripting URI matches a mnemonic prefix
		 * case-insensitively, followed by optional whitespace and ':'. "JavaScript:void(0)" and
		 * "js :x" match; "jsp/page" does not, because 'p' follows the prefix.
		 */
		protected boolean techURI(String s)
		{
			int n = s.length();
			while(--n >= 0)
			{
				if( Character.isLetterOrDigit(s.charAt(n)) ) break;
			}
			if(n < 0) return true;
			int sL = s.length();
			if(sL <= esmMinLength) return false;
			for(int i = excludedStartMnemonics.length; --i >= 0; )
			{
				String t; int tL;
				if((tL=(t = excludedStartMnemonics[i]).length()) < sL)
				{
					for(n = 0; n < tL; ++n)
					{
						if(Character.toUpperCase(s.charAt(n)) != Character.toUpperCase(t.charAt(n))) break;
					}
					if( n == tL )
					{
						while(n < sL)
						{
							if(s.charAt(n) == ':') return true; //scripting URI
							if( Character.isWhitespace(s.charAt(n)) ) ++n;
							else break;
						}
					}
				}
			}
			return false;
		}
		
		protected void fixLineSeparators(HTML.Tag tag)
		{
			// Skips tags that do not break flow, output that is still empty (so no leading blank
			// lines appear), and cases where a blank line is already present. Example: after
			// "abc", a closing p appends two separators and sets prevLSs to 2, so an opening p
			// right after it adds nothing, while a br after text adds one.
			if( !tag.breaksFlow() || stringBuilder.length() < 1 || prevLSs > 1 ) return;
			if( tag==HTML.Tag.P || tag==HTML.Tag.BODY ||
				tag==HTML.Tag.BLOCKQUOTE || tag==HTML.Tag.CENTER ||
				tag==HTML.Tag.PRE || tag==HTML.Tag.TABLE ||
				tag==HTML.Tag.UL || tag==HTML.Tag.OL ||
				tag==HTML.Tag.MENU || tag==HTML.Tag.DIR ||
				tag==HTML.Tag.DL || tag==HTML.Tag.H1 ||
				tag==HTML.Tag.H2 || tag==HTML.Tag.H3 ||
				tag==HTML.Tag.H4 || tag==HTML.Tag.H5 ||
				tag==HTML.Tag.H6 || tag==HTML.Tag.FORM ||
				tag==HTML.Tag.TEXTAREA)
			{
				//double line-feeding
				stringBuilder.append(lineSep);
				// Tops up to two separators: two if none were written yet, one more if a single
				// one already was.
				if(prevLSs ==0) stringBuilder.append(lineSep);
				prevLSs = 2;
			}
			else
			{
				if(prevLSs == 0)
				{
					stringBuilder.append(lineSep);
					prevLSs = 1;
				}
			}
		}

		// ParserCallback
		@Override public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet atts, int iPos)
		{
			if(insideBody) fixLineSeparators(tag);
			// The rule is followed by one separator, which leaves prevLSs at 1.
			if( tag==HTML.Tag.HR )
			{
				stringBuilder.append("---------------------");
				stringBuilder.append(lineSep);
				prevLSs = 1;
			}
		}
		
		// ParserCallback
		@Override public void handleStartTag(HTML.Tag tag, MutableAttributeSet atts, int iPos)
		{
			// Tags before body are ignored; the body tag itself sets the flag and still passes
			// through fixLineSeparators.
			if(tag==HTML.Tag.BODY) insideBody = true;
			else
				if(!insideBody) return;
			fixLineSeparators(tag);
			if( tag==HTML.Tag.A && hrefsStack != null )
			{
				Object href = atts.getAttribute(HTML.Attribute.HREF);
				// An entry is pushed for every anchor, empty when href is missing or technical, so
				// each end tag pops the entry belonging to its own anchor.
				hrefsStack.add( href != null && href instanceof String && !techURI((String)href) ?
								(String)href : "" );
			}
		}
		
		// ParserCallback
		@Override public void handleEndTag(HTML.Tag tag, int iPos)
		{
			if(!insideBody) return;
			fixLineSeparators(tag);
			// fixLineSeparators runs before the body flag is cleared, so the closing body tag can
			// still add trailing separators.
			if( tag==HTML.Tag.BODY )
			{
				insideBody = false;
				return;
			}
			if( tag==HTML.Tag.A && hrefsStack != null )
			{
				String s = hrefsStack.pollLast();
				if(s != null && !s.isEmpty())
				{
					int n = stringBuilder.length();
					// Adds a space before the bracket unless the text already ends in whitespace,
					// so "see here" with href "x" gives "see here [x]".
					if( n==0 || Character.isWhitespace(stringBuilder.charAt(n-1)) )
						stringBuilder.append("[");
					else
						stringBuilder.append(" [");
					stringBuilder.append(s);
					stringBuilder.append("]");
				}
			}
		}
		
		// ParserCallback
		@Override public void handleText(char[] cc, int iPos)
		{
			if(cc.length > 0 && insideBody)
			{		
				// Text resets the separator count, so the next block tag separates it again.
				prevLSs = 0;
				stringBuilder.append(cc);
			}
		}
		
		// ParserCallback
		@Override public void handleComment(char[] cc, int iPos) {}

		// ParserCallback
		@Override public void handleError(String sErrorMsg, int iPos) {}
	}

	/**
	 * Exists only to make HTMLEditorKit's protected getParser callable from the static converter
	 * below.
	 */
	private static class HTMLEditorKit2 extends HTMLEditorKit
	{
		@Override
		public Parser getParser()
		{
			return super.getParser();
		}
	}

	/**
	   Converts an HTML source to plain text.
	   @param s HTML source
	   @param addUrls Add links to the text
	   @return text
	*/
	public static String htmlSourceToText(String s, boolean addUrls)
	{
		HTMLEditorKit.Parser parser = new HTMLEditorKit2().getParser();
		StringReader reader = new StringReader(s);
		StringBuilder sb = new StringBuilder();
		LinkedList<String> hrefs = addUrls ? new LinkedList<String>() : null;
		TagStripper callback = new TagStripper(sb, hrefs);
		try
		{
			// Parse and I/O exceptions are swallowed, and whatever text was collected so far is
			// returned.
			parser.parse(reader, callback, false);
		}
		catch(IOException exc) {}
		try
		{
			callback.flush();
		}
		catch(BadLocationException exc) {}
		if(hrefs != null) hrefs.clear();
		reader.close();
		return sb.toString();
	}

	/**
	   Converts an HTML source to plain text.
	   @param s HTML source
	   @return text
	*/
	public static String htmlSourceToText(String s)
	{
		return htmlSourceToText(s, true);
	}

	/**
	   Converts html code inside the tags <code>&lt;body&gt;</code> to plain text.
	   @param s html code
	   @param addUrls Add links to the text
	   @return text
	*/
	public static String innerHTMLToText(String s, boolean addUrls)
	{
		// The wrapper is needed because TagStripper keeps only text after a body start tag.
		return htmlSourceToText("<html><body>"+s+"</body></html>", addUrls);
	}

	/**
	   Converts html code inside the tags <code>&lt;body&gt;</code> to plain text.
	   @param s html code
	   @return text
	*/
	public static String innerHTMLToText(String s)
	{
		return innerHTMLToText(s, true);
	}
}
