/*
 * Turns forum page HTML into data and into a restyled page. returnHTML parses each post of a
 * thread into five parallel list fields (body, author, subject, date, reply id) and renders them
 * as a standalone HTML page. returnPost, returnAuthor and returnSubject read those lists by index,
 * so returnHTML must have run first on the same instance. The returnSubjects, returnIDs,
 * returnPosted, returnPostCount and returnDate group reads a topic listing instead, splitting the
 * text on a link marker and cutting between fixed substrings, so entry n of each list describes
 * the same topic. newHTMLParse handles a different layout by deleting page chrome with jsoup and
 * injecting styles.
 */
package com.melvono.app;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.safety.Whitelist;

public class ParseMessageData {
	
	/**
	 * Parallel lists filled by returnHTML, one entry per kept li, so index i refers to the same
	 * post in each list.
	 */
	ArrayList<String> messageSubject;
	ArrayList<String> messagePost;
	ArrayList<String> messageAuthor;
	ArrayList<String> messageID;
	ArrayList<String> messageDate;
	/**
	 * Takes the first post's subject only while still empty, so it keeps its first value across
	 * repeated returnHTML calls on one instance; newHTMLParse overwrites it.
	 */
	String messageTitle="";
	String _passedHTML;

	/**
	 * Resets the lists, fills them from the page, then builds the output; the Context is read only
	 * for the reply link colour resource.
	 */
	public String returnHTML(String passedHTML,Context con) {
		
		String removeLine="<font size=1><b>LOCKED TOPIC</b></font>";
		String removeLine2=System.getProperty("line.separator");
		
		// The exact locked-topic markup is deleted here, so the check on each li below only skips
		// items that still contain the phrase in some other form.
		passedHTML = passedHTML.replace(removeLine, "");
		// \n, the platform separator and \r are each removed, so "\r\n" pairs vanish whatever the
		// platform separator is.
		passedHTML = passedHTML.replace("\n", "");
		passedHTML = passedHTML.replace(removeLine2, "");
		passedHTML = passedHTML.replace("\n", "");
		passedHTML = passedHTML.replace("\r", "");

		// Fixed 320px viewport and styles for the msg blocks; moveWindow jumps to the bottomscroll
		// anchor appended after the last post.
		String return_html = "<html><head><meta name=\"viewport\" content=\"width = 320\" /><style type=\"text/css\">body {background-color:#c1c1c1;}"+
				"ul {  padding-bottom: 1em;}"+
				"div.msg { margin-bottom:6px;  -moz-border-radius: .5em;  -webkit-border-radius: .5em;  border-radius: .5em;  padding: .5em; background-color:#ffffff;}"+
				"div.msg div.message-head {  border-bottom: 1px solid #666;  padding-bottom: .5em;  zoom: 1;}"+
				"div.msg div.message-head cite {  color: #111;  font-weight: bold;}"+
				"div.msg div.message-head time {  float: right;  font-size: 85%;  line-height: 1.5em;  margin-right: 2em;} a.reply {color:"+con.getResources().getString(R.string.replyColor)+"; -webkit-touch-callout: none;  float: right;  font-weight: bold;  text-decoration: none;}"+
				"div.msg div.message-subject {  color: #000;  font-size: 108%;  font-weight: bold;  line-height: 1.5em;  margin: 0;  padding: .2em 0 0 0;}"+
				"div.msg div.message-text {  color: #000;  font-size: 108%;  line-height: 1.5em;  margin: 0;  padding: .2em 0 .5em 0;}"+
				"div.msg p.message-mobile {  color: #666;  font-size: 80%;  font-style: italic;  margin: 0;  padding: .4em 0 0 0;}"+
				"</style>"+
				"</head><body><script type=\"text/javascript\" language=\"javascript\">function moveWindow(){window.location.hash=\"bottomscroll\";}</script>";

		int start=0;
		int end=0;
		
		// Fresh lists on every call, so earlier results are dropped, but messageTitle is not
		// reset.
		messagePost = new ArrayList<String>();
		messageAuthor = new ArrayList<String>();
		messageSubject = new ArrayList<String>();
		messageDate = new ArrayList<String>();
		messageID = new ArrayList<String>();

		Document doc = Jsoup.parse(passedHTML);
			    
		// The descendant selector also matches lists nested at any depth inside div.bd.
		Elements meta_elems = doc.body().select("div#view-posts div.bd ul");
		    
		for(Element meta_elem : meta_elems) {
		    	
			Elements children = meta_elem.children();
		    	
		    // className() is the whole class attribute, so a parent classed "bd x" also ends the
		    // loop; it breaks rather than skips, so every later ul is ignored.
		    if(!meta_elem.parent().className().equals("bd"))
		    	break;
		    	
			for (Element child : children) {
				if(child.tagName().equals("li")) {
							
					if(child.html().indexOf("LOCKED TOPIC") != -1) {
						continue;
					}
						
					Elements inner_elements = child.select("div.message-body");
							
					// Two post layouts: with div.message-body its inner HTML is used whole,
					// otherwise the text is carved out of div.message-text.
					if(inner_elements.size() > 0)
					{
						String tmpStr = inner_elements.first().html();
										
						inner_elements = child.select("div.message-link");
						if (inner_elements.size() > 0)
							tmpStr = tmpStr + "<br /><br />" + inner_elements.first().html();
						messagePost.add(tmpStr);
					}
					else {
						// Each li without message-body must hold a div.message-text, otherwise
						// first() is null and html() throws.
						String temp = child.select("div.message-text").first().html();
						// 9 is the length of "</script>", so the body starts right after the
						// closing script tag; with no "</script" the result is -1 + 9 = 8,
						// skipping the first 8 characters. Example:
						// "<script>x</script>Hello<script>" gives start 18 and end 23, so "Hello".
						start = temp.indexOf("</script");
						start = start + 9;
						end = temp.indexOf("<script", start);
						// With no later "<script", the end is 21 characters before the "Posted"
						// font tag; if that is missing too, -1 - 21 = -22 is below start and the
						// text runs to the end.
						if(end == -1)
							end = temp.indexOf("<font size=\"1\">Posted", start) - 21;
						if(end < start)
							end = temp.length();
						String tmpStr = temp.substring(start,end);

								
						inner_elements = child.select("div.message-link");
						if (inner_elements.size() > 0)
							tmpStr = tmpStr + "<br /><br />" + inner_elements.first().html();
								
						messagePost.add(tmpStr);
					}
									
								
					// Every kept li needs a message-subject, a cite, a time and a message-head
					// link, otherwise first() is null and the call throws.
					inner_elements = child.select("div.message-subject");
					messageSubject.add(inner_elements.first().html());
									
					if (messageTitle.equals(""))
						messageTitle = inner_elements.first().html();
								

					inner_elements = child.select("cite");
					messageAuthor.add(inner_elements.first().html());   
								

					inner_elements = child.select("time");
					messageDate.add(inner_elements.first().html());    
								
					inner_elements = child.select("div.message-head a");
					// The id is the href text after "rid=" up to the next "&" or the end. Example:
					// "x?rid=42&y=1" gives start 2 + 4 = 6, "&" at 8, so "42". With no "rid=",
					// start is -1 + 4 = 3.
					start = inner_elements.first().attr("href").indexOf("rid=");
					start = start + 4;
					end = inner_elements.first().attr("href").indexOf("&", start);
					if (end == -1) {
						messageID.add(inner_elements.first().attr("href").substring(start));
					} else
						messageID.add(inner_elements.first().attr("href").substring(start,end));
							
		        }
		    }
		}
		
		// The lists are equal in length because each kept li adds one entry to each list.
		for (int i=0;i<messageAuthor.size();i++) {
			
			// Each stored value passes through cleanMarkup before insertion; the reply link
			// carries the HTML-encoded id and "&loc" plus i, the same index returnPost takes.
			return_html += "<div class='msg'><div class='message-head'><cite>" + cleanMarkup(messageAuthor.get(i));
						
		    return_html += "</cite><a class=\"reply\" href=\"http://www.app-maker.example/rivals_board_compose?" + TextUtils.htmlEncode(messageID.get(i)) + "&loc" + i;
			return_html += "\">Reply</a><time>" + cleanMarkup(messageDate.get(i)) + "</time>";
			return_html += "</div><div class='message-subject'>" + cleanMarkup(messageSubject.get(i));
			// The width cap is added after cleaning because the relaxed whitelist does not keep
			// style attributes.
			return_html += "</div><div class='message-text'>" + cleanMarkup(messagePost.get(i)).replace("<img ", "<img style=\"max-width:300px\" ");
			return_html += "</div></div>";
		}
		
		return_html += "<a name=\"bottomscroll\"></a></body></html>";
		
		 
		return return_html;	
	}
	
	/**
	 * jsoup's relaxed whitelist keeps common text and structure tags and drops scripts and any tag
	 * or attribute not listed.
	 */
	private static String cleanMarkup(String html) {
		return Jsoup.clean(html, Whitelist.relaxed());
	}
	
	/**
	 * Piece 0 comes before the first marker and is skipped; each later piece yields the text
	 * between its first ">" and first "</a>". Example: "?mid=5\">Game day</a>" gives "Game day". A
	 * piece lacking "</a>" makes substring throw.
	 */
	public ArrayList<String> returnSubjects(String passedHTML) {
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML, "message2.asp");
		String tempString="";
		for(int i =0;i<split_string.length;i++)
		{
			if(i!=0)
			{
				int start = 0;
				int end = 0;
				start = split_string[i].indexOf(">");
				end = split_string[i].indexOf("</a>");
				tempString = split_string[i].substring(start+1,end);
				returnVal.add(tempString);
			}
		}
		
		return returnVal;
	}
	
	/**
	 * The id sits between "&mid=" (5 characters, hence +5) and "&fid="; "?x=1&mid=77&fid=3" gives
	 * "77".
	 */
	public ArrayList<String> returnIDs(String passedHTML) {
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML, "message2.asp");
		String tempString="";
		for(int i =0;i<split_string.length;i++)
		{
			if(i!=0)
			{
				int start = 0;
				int end = 0;
				start = split_string[i].indexOf("&mid=");
				end = split_string[i].indexOf("&fid=");
				tempString = split_string[i].substring(start+5,end);
				returnVal.add(tempString);
			}
		}
		
		return returnVal;
	}
	
	/**
	 * The starter name runs from just after "Started by: " (12 characters) to ", Last Post".
	 */
	public ArrayList<String> returnPosted(String passedHTML) {
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML, "message2.asp");
		String tempString="";
		for(int i =0;i<split_string.length;i++)
		{
			if(i!=0)
			{
				int start = 0;
				int end = 0;
				start = split_string[i].indexOf("Started by: ");
				end = split_string[i].indexOf(", Last Post");
				tempString = split_string[i].substring(start+12,end);
				returnVal.add(tempString);
			}
		}
		
		return returnVal;
	}
	
	/**
	 * The count is cut from 6 characters past the start of "</a>" to 7 characters before "<br>",
	 * dropping fixed text around the number.
	 */
	public ArrayList<String> returnPostCount(String passedHTML) {
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML, "message2.asp");
		String tempString="";
		for(int i =0;i<split_string.length;i++)
		{
			if(i!=0)
			{
				int start = 0;
				int end = 0;
				start = split_string[i].indexOf("</a>");
				end = split_string[i].indexOf("<br>");
				tempString = split_string[i].substring(start+6,end-7);
				returnVal.add(tempString);
			}
		}
		
		return returnVal;
	}
	
	/**
	 * The date starts after "Last Post: " (11 characters) and ends at the first "</font>"; the red
	 * font opening tag becomes a "- " separator.
	 */
	public ArrayList<String> returnDate(String passedHTML) {
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML, "message2.asp");
		String tempString="";
		for(int i =0;i<split_string.length;i++)
		{
			if(i!=0)
			{
				int start = 0;
				int end = 0;
				start = split_string[i].indexOf("Last Post: ");
				end = split_string[i].indexOf("</font>");
				tempString = split_string[i].substring(start+11,end);
				tempString = tempString.replaceAll("<font color=\"cc0000\">", "- ");
				
				returnVal.add(tempString);
			}
		}
		
		return returnVal;
	}
	
	/**
	 * Wraps the stored post HTML, without cleanMarkup, in a blockquote naming its author; loc must
	 * be an index from the last returnHTML call or get throws IndexOutOfBoundsException.
	 */
	public String returnPost(int loc) { 
		
		String message = messagePost.get(loc);
		
		return "<blockquote><hr noshade color=#cccccc>Originally posted by " + messageAuthor.get(loc) + ":<br><b><font size=\"2\">" + message + "</font></b><hr noshade color=#cccccc></blockquote>";
	}
	
	public String returnAuthor(int loc) {
		return messageAuthor.get(loc);
	}
	
	/**
	 * Adds "Re: " unless the subject already starts with "re:" in any case: "RE: Game" stays,
	 * "Game" becomes "Re: Game".
	 */
	public String returnSubject(int loc){ 
		String returns = messageSubject.get(loc);
		
		if (!returns.toLowerCase().startsWith("re:"))
			returns = "Re: " + returns;
		
		return returns;
	}
	
	public String newHTMLParse(String html,Context con) {
	
		Document doc = Jsoup.parse(html);
			    
	    // The title is read before div.titleBar is removed below; when several h1 match, the loop
	    // keeps the last.
	    for (Element inner_elem: doc.select("div.titleBar h1")) {
	    	messageTitle = inner_elem.text();
	    }
	    
	    // Each selector removes every matching element, with its children, from the parsed
	    // document.
	    doc.select("header").remove();
	    doc.select("footer").remove();
	    doc.select(".pageNavLinkGroup").remove();
	    doc.select(".funboxWrapper").remove();
	    doc.select(".breadBoxTop").remove();
	    doc.select("div.funbox_above_top_breadcrumb").remove();
	    doc.select("span.funbox_above_top_breadcrumb").remove();
	    doc.select("span.funbox_sidebar_top").remove();
	    doc.select("div#headerProxy").remove();
	    doc.select("div.titleBar").remove();
	    doc.select("div.WidgetFramework_WidgetRenderer_Html").remove();
	    doc.select("div.WidgetFramework_WidgetRenderer_FeedReader").remove();
	    doc.select("fieldset.breadcrumb").remove();
	    doc.select("strong.newIndicator").remove();
	    doc.select("a.control.delete").remove();
	    doc.select("div.quickReply.message").remove();
	    doc.select("div.sharePage").remove();
	    doc.select("form.blendedEditor").remove();
	    doc.select("a.MultiQuoteControl").remove();
	    
	    // Replacements act on the serialized text, so any matching text or attribute value changes
	    // too; renaming the "control reply/like/edit/report" classes makes the injected control1
	    // and control2 styles apply, and the anchor goes just before </body>.
	    String return_html = doc.html().replace("</head>", "<style>\n.message123{ border-top: 0px solid #000000;\npadding-bottom: 30px;\n padding-top:10px;\n}\n" +
	    					".control1\n{color: #0d2050;\nbackground-color: #FFFFFF;\npadding-right: 13px;\npadding-left: 13px;\n" +
	    					"margin: 8px 1px 4px 0;\nborder: 1px solid rgb(226, 226, 226);\n-webkit-border-radius: 4px;\n-moz-border-radius: 4px;\n" +
	    					"-khtml-border-radius: 4px;\nborder-radius: 4px;\nline-height: 24px;\nfloat: none;\ndisplay: inline-block;\nvertical-align: middle; font-size:15px; padding-top:6px; padding-bottom:6px;}  \n" +
	    					"  .control2\n{color: #0d2050;\nbackground-color: #FFFFFF;\npadding-right: 3px;\npadding-left: 3px;\n" +
    						"margin: 0px 1px 4px 0;\nborder: 1px solid rgb(226, 226, 226);\n-webkit-border-radius: 4px;\n-moz-border-radius: 4px;\n" +
    						"-khtml-border-radius: 4px;\nborder-radius: 4px;\nline-height: 24px;\nfloat: none;\ndisplay: inline-block;\n" +
    						"vertical-align: middle; font-size:10px;}" +
	    					"</style>" +
	    					"<script type=\"text/javascript\" language=\"javascript\">function moveWindow(){window.location.hash=\"bottomscroll\";}</script>" +
	    					"</head>").replace("</body>","<a name=\"bottomscroll\"></a></body>").replace("ReplyQuote", "ReplyQuote1").replace("control reply","control1 reply").replace("control like","control1 like").replace("control edit","control2 edit").
	    					replace("control report","control2 report").replace("+ Quote", "").replace("style=1", "style=8");
	    			    
	    return return_html;
	}
}
