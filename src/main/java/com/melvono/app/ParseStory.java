/*
 * Cuts the story part out of full site HTML and wraps it in a page of its own. returnHTML takes
 * the region from the div that holds id="article" to the last closing div before the end-of-main
 * marker, adds a fixed head of remote scripts and styles, and returns the sentinel "ISAMESSAGE"
 * instead when the article's bd div holds under 10 characters of text. returnHTMLBlip takes a
 * region bounded by a heading and the fb-root div, then passes it to removeRelated, which uses
 * findOccurrences to balance div tags. removeShareThis and removeFacebook rename script hosts and
 * cut widget markup by string offsets.
 */
package com.melvono.app;

import android.util.Log;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class ParseStory {

	public String returnHTML(String passedHTML, String CID) {
		
		String returnHTML="<!DOCTYPE html public>"+
				"<html><head>"+
				"<script type=\"text/javascript\" src=\"https://yui.yahooapis.com/3.4.1/build/yui/yui-min.js\"></script> "+
				"		<script type=\"text/javascript\" src=\"https://wireless.melvono.com/scripts.js\"></script>"+
				"<script src=\"https://vmedia.melvono.com/js/insert.js\"></script>    "+
				"		<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />"+
				"		<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />"+
				"		<meta name=\"format-detection\" content=\"telephone=no\" />"+
				"		<link rel=\"stylesheet\" type=\"text/css\" href=\"http://yui.yahooapis.com/combo?3.3.0/build/cssreset/reset-min.css&3.3.0/build/cssfonts/fonts-min.css&3.3.0/build/cssgrids/grids-min.css\">"+
				"		<link rel=\"stylesheet\" type=\"text/css\" href=\"http://wireless.melvono.com/style.css?v=001\">"+
				"		<script type=\"text/javascript\" src=\"https://yui.yahooapis.com/3.4.1/build/yui/yui-min.js\"></script> "+
				"		<script type=\"text/javascript\" src=\"https://wireless.melvono.com/scripts.js\"></script>"+
				"				"+
				"			<style type=\"text/css\">"+
				"				header,"+
				"				#footer {"+
				"					background: #333;"+
				"					background-image: -moz-linear-gradient(center top,#333 0%, #111 100%);"+
				"					background-image: -webkit-gradient(linear,left top,left bottom,color-stop(0, #333),color-stop(1, #111));"+
				"				}"+
				"				#nav,"+
				"				#footer .bd ul {"+
				"				  border-color: #333;"+
				"				}"+
				"				#main {"+
				"				  background: #333;"+
				"				  background-image: -moz-linear-gradient(center top,#333 0%, #111 50%, #333 95%, #111 100%);"+
				"				  background-image: -webkit-gradient(linear,left top,left bottom,color-stop(0%, #333),color-stop(50%, #111),color-stop(95%, #333),color-stop(100%, #111));"+
				"				}"+
				"			</style>"+
				"			"+
				"			"+
				"			"+
				"			"+
				"		</head><body>";
		
		int start=0;
		int end=0;
		
		start = passedHTML.indexOf("id=\"article\"");
		
		// Searching backward from the id finds the opening "<div" of the article element; when the
		// id is missing, lastIndexOf from -1 also gives -1.
		start = passedHTML.lastIndexOf("<div",start);
		
		end = passedHTML.indexOf("<!-- END div#main -->");
		
		// The cut stops before the last "</div" preceding the marker; with no marker, lastIndexOf
		// from -1 gives -1, which the check below turns into the page length.
		end = passedHTML.lastIndexOf("</div",end);
		
		// without the article or the end marker, the page is shown from its start or to its end
		if (start == -1)
			start = 0;
		if (end < start)
			end = passedHTML.length();
		
		returnHTML += passedHTML.substring(start,end);
		
		returnHTML +="</body></html>";
		
		// a nearly empty article body means the page is a message rather than a story
		
		HtmlCleaner cleaner = new HtmlCleaner();
		// The check parses the whole original page, not the cut region; only the first bd div
		// directly under div#article is measured, whitespace included. An XPath error is printed
		// and the built page is returned.
		TagNode node = cleaner.clean(passedHTML);
		 
		try {
			
			Object[] nodesInList = node.evaluateXPath("//div[@id='article']/div[@class='bd']");
			
			if (nodesInList.length > 0)
			{
				TagNode resultNode = (TagNode) nodesInList[0];

				if (resultNode.getText().toString().length() < 10)
				{
					return "ISAMESSAGE";
				}
			}
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		
		return returnHTML;	
	}
	
	/**
	 * The host name is renamed everywhere in the text; then from "stLight" the next span is cut
	 * through the first "</span>" (7 characters) after the vcount marker, once only.
	 */
	public String removeShareThis(String html) {
		
		html = html.replace("sharethis.com", "localhostshare.com");
		int start = html.indexOf("stLight");
		int end=0;
		
		if (start != -1)
		{
			start = html.indexOf("<span", start);
			end = start == -1 ? -1 : html.indexOf("st_sharethis_vcount",start);
			end = end == -1 ? -1 : html.indexOf("</span>",end);
			if (end != -1)
				html = html.substring(0,start) + html.substring(end + 7);
		}
		return html;
	}
	
	/**
	 * Only the first iframe after fb-root ("</iframe" plus 1 = 9) and the first fb:comments
	 * element ("</fb:comments>" = 14) are cut.
	 */
	public String removeFacebook(String html) {
		
		html = html.replace("connect.facebook.net", "localhostfacebook");
		int start = html.indexOf("fb-root");
		int end=0;
		
		if (start != -1)
		{
			start = html.indexOf("<iframe", start);
			end = start == -1 ? -1 : html.indexOf("</iframe",start);
			if (end != -1)
				html = html.substring(0,start) + html.substring(end + 9);
		}
		
		start = html.indexOf("<fb:comments");
		
		if (start != -1)
		{
			end = html.indexOf("</fb:comments>", start);
			if (end != -1)
				html = html.substring(0,start) + html.substring(end + 14);
		}
		
		return html;
	}
	
	/**
	 * Grows the span one "</div>" at a time until it holds as many "<div" as "</div>". Example:
	 * "<div id=\"relatedcontainer\"><div>a</div></div>" first spans 2 opens and 1 close, then 2
	 * and 2, so all of it is cut.
	 */
	public String removeRelated(String html) {
		
		int start = html.indexOf("<div id=\"relatedcontainer\">");
		int nextClose;
		
		if (start != -1)
		{
			boolean cont = true;
			nextClose = html.indexOf("</div>",start);
			nextClose = nextClose + 6;
			
			while (cont) {
				// indexOf gave -1: no close tag is left, so the container runs to the end
				if (nextClose == 5) {
					nextClose = html.length();
					break;
				}
				int openOcc = findOccurrences("<div",html.substring(start, nextClose));
				int closedOcc = findOccurrences("</div>",html.substring(start, nextClose));
				
				if (openOcc == closedOcc)
					cont = false;
				else
					nextClose = html.indexOf("</div>", nextClose) + 6;
			}
			
			html = html.substring(0, start) + html.substring(nextClose);
			
		}
		
		return html;
	}
	
	/**
	 * The index moves one past each match start, so overlapping matches count: "aa" occurs twice
	 * in "aaa".
	 */
	public int findOccurrences(String tmp, String text) {
		
		int occurrences = 0;
		int index = 0;
		
		while ((index = text.indexOf(tmp,index)) != -1) {
			++occurrences;
			index++;
		}
		
		return occurrences;
		
	}
	
	/**
	 * Starts at the first "<h2>" after the share-count marker (from the page start if the marker
	 * is absent, since indexOf treats -1 as 0) and ends at the fb-root div.
	 */
	public String returnHTMLBlip(String passedHTML, String CID) {
		
		String returnHTML="<html><head><meta name=\"viewport\" content=\"width = 320\" /><style type=\"text/css\">a {color:#750000} </style></head><body><script language=\"Javascript\" src=\"https://vmedia.melvono.com/js/insert.js\" type=\"text/javascript\"></script>";
		
		int start=0;
		int end=0;
		
		start = passedHTML.indexOf("st_sharethis_vcount");
		
		start = passedHTML.indexOf("<h2>",start);
		
		end = passedHTML.indexOf("<div id=\"fb-root", start);
		
		// without a heading or the fb-root div, the page is taken from its start or to its end
		if (start == -1)
			start = 0;
		if (end < start)
			end = passedHTML.length();
		
		returnHTML += passedHTML.substring(start,end);
		
		returnHTML +="</body></html>";
		
		return removeRelated(returnHTML);	
	}
	
	/**
	 * Sends each log call at most 4000 characters: 9000 characters log as 4000, 4000 and 1000.
	 */
	public static void longInfo(String str) {
	    if(str.length() > 4000) {
	        Log.e("e", str.substring(0, 4000));
	        longInfo(str.substring(4000));
	    } else
	        Log.e("e", str);
	}
}
