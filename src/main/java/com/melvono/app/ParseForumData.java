/*
 * Scrapes a forum thread list page with jsoup into parallel lists of subjects, URLs, ids, poster
 * names, page counts, last posters, dates, reply counts, avatar URLs and sticky flags. doParse
 * walks each li under ol.discussionListItems and appends that row's matches to each list in turn,
 * so callers read entry i of every list as one thread. The lists are never cleared, so a second
 * call appends after the first. A row can add zero or several entries to a list, and this shifts
 * the indexes between lists; a heading row, for instance, adds a page count but no pin flag.
 */
package com.melvono.app;

import android.util.Log;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ParseForumData {

	
	String _passedHTML;
	ArrayList<String> subjectData = new ArrayList<String>();
	ArrayList<String> idData = new ArrayList<String>();
	ArrayList<String> urlData = new ArrayList<String>();
	ArrayList<String> postCountData = new ArrayList<String>();
	ArrayList<String> posterData = new ArrayList<String>();
	ArrayList<String> lastPosterData = new ArrayList<String>();
	ArrayList<String> dateData = new ArrayList<String>();
	ArrayList<String> pinData = new ArrayList<String>();
	ArrayList<String> userImageArray = new ArrayList<String>();
	ArrayList<Integer> pageCountData = new ArrayList<Integer>();
	

    public void doParse(String html){
    	long startTime = System.currentTimeMillis();
        Document doc = Jsoup.parse(html);
  
        for (Element elem : doc.select("ol.discussionListItems li")) {
        	int idCount = 0;
         
        	 for (Element inner_elem : elem.select("h3.title a.PreviewTooltip")) {
        		 subjectData.add(inner_elem.text());
        		 // A trailing "/unread" becomes "/", e.g. "threads/foo.123/unread" is stored as
        		 // "threads/foo.123/".
        		 urlData.add(inner_elem.attr("href").replace("/unread", "/"));
        		 
        		 int lastIndex = inner_elem.attr("href").lastIndexOf(".");
        		 if(lastIndex != -1){
        		
        			 // The id is the text after the last dot with slashes and "unread" removed:
        			 // "threads/foo.123/unread" gives "123/unread", then "123". An href with no
        			 // dot gets "0".
        			 idData.add(inner_elem.attr("href").substring(lastIndex + 1).replace("/", "").replace("unread",""));
        		 }
        		 else {
        			 idData.add("0");
        		 }
        		 
        		 idCount++;
        	 } 
        	 
        	
        	 // No preview link found: fall back to any title link except thread prefixes
        	 if(idCount == 0){
        	
                 for (Element inner_elem : elem.select("h3.title a")) {
                	 // jsoup returns "" for a missing class, so this comparison never sees null;
                	 // only a class that is exactly "prefixLink" is skipped.
                	 if (!inner_elem.attr("class").equals("prefixLink")) {
                	 subjectData.add(inner_elem.text());
            		 urlData.add(inner_elem.attr("href").replace("/unread", "/"));
            		 
            		 int lastIndex = inner_elem.attr("href").lastIndexOf(".");
            		 if(lastIndex != -1){
            		
            			 idData.add(inner_elem.attr("href").substring(lastIndex + 1).replace("/", "").replace("unread",""));
            		 }
            		 else {
            			 idData.add("0");
            		 }
            		 }
            		
                 	}
        	 }
        	 
        	
        	 for (Element inner_elem : elem.select("div.posterDate a.username")) {
        		posterData.add(inner_elem.text());
        	 } 
        	 
        	 
        	 Elements inner_elem_list = elem.select("div.posterDate span.itemPageNav a");
        	 
        	 if(inner_elem_list.size() > 0){
        
        	 // The text of the last page-nav link is the count, e.g. the links "2", "3", "7" give
        	 // 7. Non-numeric text throws NumberFormatException out of doParse.
        	 pageCountData.add(Integer.parseInt(inner_elem_list.last().text()));
        	 }
        	 else {
        		 pageCountData.add(1);
        	 }
        	 
        	 
        	 for (Element inner_elem : elem.select("div.listBlock dl dt a")) {
         		 lastPosterData.add(inner_elem.text());
         	 }
        	 
        	 int date_add = 0;
        	 
        	 for (Element inner_elem : elem.select("div.listBlock dl dd a abbr")) {
            	 dateData.add(inner_elem.text());
        		 date_add++;
          	 } 
        	 
        	 // Dates come from abbr elements first; span elements are read only when a row has no
        	 // abbr.
        	 if(date_add == 0){
        		 for (Element inner_elem : elem.select("div.listBlock dl dd a span")) {
               	 dateData.add(inner_elem.text());
             	 }
        	 } 
        	 
        	 for (Element inner_elem : elem.select("div.listBlock dl.major dd")) {
        		 // An en dash, after trimming, records "?" instead of a count.
        		 if(inner_elem.text().trim().equals("\u2013")){
        			 postCountData.add("?");
        		 }
        		 else {
        			 // Adds one so the opening post is included with the replies, e.g. 4 replies
        			 // gives "5"; thousands separators are dropped, so "1,204" gives "1205".
        			 int count = Integer.parseInt(inner_elem.text().replace(",", "")) + 1;
        		 postCountData.add(count + "");
        		 }
        	 }
        	 
        	
        	 // Only the first avatar of each row is used
        	 int i = 0;
        	 for (Element inner_elem : elem.select("div.listBlock span a img")) {
        		 if(i > 0){
        			 break;
        		 }
        		 userImageArray.add(inner_elem.attr("src").replace("avatars/s", "avatars/m"));
        		
        	 i++;
        	 }
        	 
        	
        	
        	 // Rows whose class contains "heading" add no pin entry. Other rows add "1" if the
        	 // class contains "sticky", else "0"; both are substring checks.
        	 if(elem.attr("class").indexOf("heading") == -1){
        		
        	 if(elem.attr("class").indexOf("sticky") != -1){
        		
        	pinData.add("1"); 
        	 }
        	 else {
        	pinData.add("0");
        	 }
        	 }
        	
        }
       
    
        long l2 = System.currentTimeMillis() - startTime;
        // The elapsed parse time in milliseconds is logged at error level under the tag TIME.
        Log.e("TIME","" + l2);
      
}
	
}
