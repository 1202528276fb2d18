/*
 * Turns URLs, e-mail addresses, phone numbers and map addresses in HTML into links, but leaves
 * existing anchors untouched; linkifyOutsideAnchors splits the input at anchors and sends the text
 * between them to linkifyHtml.
 */
package app.linkify;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.Spannable;
import android.text.util.Linkify;
import qa.PassNotifier;

public class HtmlLinkifier extends PassNotifier {

	@SuppressLint("DefaultLocale")
	public static String linkifyOutsideAnchors(String html, int linkify) {
		// Tags are found in a lowercased copy so that "<A" also matches.
		String htmlLow = html.toLowerCase();
		String ret = "";
		
		int  pos = 0
		  ,begin
		  ,end;
		
		// copy existing <a>...</a> blocks unchanged, linkify only the text between them
		while ( (begin = htmlLow.indexOf("<a", pos)) >= 0
		&&      (end   = htmlLow.indexOf("</a>", begin)) >= 0
		) {
			String before = "";
			if ( begin > pos ) {
				before = linkifyHtml(PassNotifier.prepareText(html.substring(pos, begin)), linkify);
			}
			
			// Skip the four characters of "</a>" so the closing tag is copied too.
			end += 4;
			ret += before + html.substring(begin, end);
			pos = end;
		}
		
		// Handles text after the last closed anchor, or the whole input if it has none.
		if ( pos < htmlLow.length() ) {
			ret += linkifyHtml(PassNotifier.prepareText(html.substring(pos, html.length())), linkify);
		}
		
		return ret;
	}
	
	public static String linkifyHtml(String html, int linkify) {
		String trimmedHtml = html.trim();
		
		Spannable spanHtml = (Spannable) Html.fromHtml(trimmedHtml, null, null);
		
		// For example, linkify 3 selects phone, web and e-mail links.
		int mask = 0;
		
		// flag 2: web urls and e-mail addresses
		if (2 == (linkify & 2)) {
			mask |= Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES;
		}
		
		// flag 1: phone numbers
		if (1 == (linkify & 1)) {
			mask |= Linkify.PHONE_NUMBERS;
		}
		
		// flag 4: map addresses
		if (4 == (linkify & 4)) {
			mask |= Linkify.MAP_ADDRESSES;
		}
		
		Linkify.addLinks(spanHtml, mask);
		
		String ret = Html.toHtml(spanHtml);
		
		// Html.toHtml wraps its output in a paragraph; this unwraps it and ends it with a line
		// break.
		if ( ret.startsWith("<p dir=\"ltr\">") ) {
			ret = ret.substring("<p dir=\"ltr\">".length());
			if ( ret.endsWith("</p>\n") ) {
				ret = ret.substring(0, ret.length() - "</p>\n".length()) + "<br>";
			}
		}
		
		// Replacing only the trimmed text keeps the surrounding whitespace.
		return html.replace(trimmedHtml, ret);
	}
	
}
