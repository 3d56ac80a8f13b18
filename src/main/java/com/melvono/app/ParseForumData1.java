/*
 * Builds the same parallel thread-list fields as the jsoup parser, but with HtmlCleaner and XPath:
 * one document-wide query per field instead of one pass per row. Because each list is filled by
 * its own query, entry i of two lists belongs to the same thread only when every row yields
 * exactly one match for each query. Poster names and page counts are the exception, since both
 * come from the same posterDate loop and so stay paired. An XPatherException from any query ends
 * the remaining queries and leaves the later lists short. The lists are never cleared, so repeated
 * calls append.
 */
package com.melvono.app;

import android.util.Log;

import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class ParseForumData1 {

	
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
     // A new cleaner is built on each call, so these properties apply only to this parse.
     HtmlCleaner htmlCleaner = new HtmlCleaner();

     CleanerProperties props = htmlCleaner.getProperties();

     // Attribute values are not parsed as HTML, multi-word attributes are kept, Unicode character
     // references are recognized, and comments are dropped from the tree.
     props.setAllowHtmlInsideAttributes(false);
     props.setAllowMultiWordAttributes(true);
     props.setRecognizeUnicodeChars(true);
     props.setOmitComments(true);
     
     TagNode root = htmlCleaner.clean(html);
     
     
    
     
    

     try {
  
    	 // XPath @class='...' compares the whole attribute, so a div whose class is "listBlock
    	 // main" plus any extra class does not match.
    	 Object[] statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock main']/div[@class='titleText']/h3[@class='title']/a[@class='PreviewTooltip']"); 

		 	if(statsNode.length != 0){
		 	for(int i = 0; i < statsNode.length; i++){
		 			
		 		TagNode resultNode = (TagNode) statsNode [i];
		 			
		 		subjectData.add(resultNode.getText().toString());		 			
		 
		 		urlData.add(resultNode.getAttributeByName("href").replace("/unread", "/"));
	 		 
	 		 // Same id rule as the jsoup parser: "threads/foo.123/unread" gives "123", and an href
	 		 // with no dot gives "0".
	 		 int lastIndex = resultNode.getAttributeByName("href").lastIndexOf(".");
	 		 if(lastIndex != -1){
	 		
	 			 idData.add(resultNode.getAttributeByName("href").substring(lastIndex + 1).replace("/", "").replace("unread",""));
	 		 }
	 		 else {
	 			 idData.add("0");
	 		 }
	 			
	 			
		 		}
		 	}
		 	else {
		 		
		 		 // The fallback runs only when no preview link matched at all; like the first
		 		 // branch it skips prefix links and drops "/unread" from the URL.
		 		 statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock main']/div[@class='titleText']/h3[@class='title']/a"); 

			 	for(int i = 0; i < statsNode.length; i++){
			 			
				 		TagNode resultNode = (TagNode) statsNode [i];
				 		// Comparing from the literal side copes with a missing class, which
				 		// getAttributeByName reports as null.
				 		if ("prefixLink".equals(resultNode.getAttributeByName("class"))) {
				 			continue;
				 		}
				 			
				 		subjectData.add(resultNode.getText().toString());		 			
				 
				 		urlData.add(resultNode.getAttributeByName("href").replace("/unread", "/"));
		 		 
		        		 int lastIndex = resultNode.getAttributeByName("href").lastIndexOf(".");
		        		 if(lastIndex != -1){
		        		
		        			 idData.add(resultNode.getAttributeByName("href").substring(lastIndex + 1).replace("/", "").replace("unread",""));
		        		 }
		        		 else {
		        			 idData.add("0");
		        		 }
		        		 
				 			
				 			
					}
				
		 		
		 	}
		 	
		  // Each posterDate div adds exactly one poster name and one page count, so these two
		  // lists stay the same length.
		  statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock main']/div[@class='titleText']/div[@class='secondRow']/div[@class='posterDate muted']"); 
		 			for(int i = 0; i < statsNode.length; i++){
		 			
		 		TagNode resultNode = (TagNode) statsNode [i];
		 				
		 		
		 		// HtmlCleaner evaluates a leading // from resultNode, so each row reads its own
		 		// username.
		 		Object[] userNode = resultNode.evaluateXPath("//a[@class='username']"); 
		 		if(userNode.length > 0){
		 		TagNode  resultNode1 = (TagNode) userNode[0];
		 		
		 		posterData.add(resultNode1.getText().toString());		 
		 		}
		 		else {
		 			// A row with no username link records "???" to hold its place.
		 			posterData.add("???");
		 		}
		 				
		        		 // Also evaluated from resultNode: each row takes the page count of its own
		        		 // last page link.
		        		 Object[] pageNode = resultNode.evaluateXPath("//span[@class='itemPageNav']/a"); 
		        		 
		        		 // The last page link holds the page count
		        		 if(pageNode.length > 0){
		        			 
		        			 TagNode  resultNode2 = (TagNode) pageNode[pageNode.length - 1];
		        			 
		        			 // e.g. the page links "2", "3", "7" give 7. Non-numeric text throws
		        			 // NumberFormatException, which the XPatherException handler does not
		        			 // catch.
		        			 pageCountData.add(Integer.parseInt(resultNode2.getText().toString()));
		        		 }
		        		 else {
		        			 pageCountData.add(1);
		        		 }
		        		 
		 			}
		      
		 			
		      // Adds one entry per matching link, with no placeholder for a row that lacks one.
		      statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock lastPost']/dl/dt/a");
		       
		        for(int i = 0; i < statsNode.length; i++){
		         		
		         	TagNode resultNode = (TagNode) statsNode [i];
		         		
		         		lastPosterData.add(resultNode.getText().toString());
		         		 		
		        	}
		       
		        // Each last-post link adds one date: its first abbr text, else its first span
		        // text, else "???".
		        statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock lastPost']/dl/dd/a"); 
		        for(int i = 0; i < statsNode.length; i++){
		         		
		         	TagNode resultNode = (TagNode) statsNode [i];
		         		
		         		
		         		// Evaluated from resultNode, so every row gets its own abbr date.
		         		Object[] abbrNode = resultNode.evaluateXPath("//abbr"); 
		        			
		 		 		
		         		if(abbrNode.length > 0){
		         		TagNode  resultNode1 = (TagNode) abbrNode[0];
		         		dateData.add(resultNode1.getText().toString());
		         		}
		         		else {
		         			Object[] spanNode = resultNode.evaluateXPath("//span"); 
		         			if(spanNode.length > 0){
		         			TagNode  resultNode1 = (TagNode) spanNode[0];
		                 		dateData.add(resultNode1.getText().toString());
		         			}
		         			else {
		         			dateData.add("???");
		         			}
		         		}
		        	}
		        
		   
		        
		        
		        statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock stats pairsJustified']/dl[@class='major']/dd"); 
		        for(int i = 0; i < statsNode.length; i++){
		         		
		         	TagNode resultNode = (TagNode) statsNode [i];
		         		
		         		// An en dash stands for an unknown reply count; thousands separators are
		         		// dropped before the count is read.
		         		String replies = resultNode.getText().toString().trim().replace(",", "");
		         		if (replies.equals("\u2013")) {
		         			postCountData.add("?");
		         		} else {
		         		// The count includes the opening post, so "1,204" is read as 1204 and
		         		// stored as "1205".
		         		int count = Integer.parseInt(replies) + 1;
		         		postCountData.add(count + "");
		         		}
		         		
		         		
		        	}
		        
		    
		        
		        // Every matching img is added, not only the first one per row, with "avatars/s" in
		        // src replaced by "avatars/m".
		        statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li/div[@class='listBlock posterAvatar']/span/a/img"); 
		        for(int i = 0; i < statsNode.length; i++){
		         		
		         	TagNode resultNode = (TagNode) statsNode [i];
		         		
		         		userImageArray.add(resultNode.getAttributeByName("src").replace("avatars/s", "avatars/m"));
		         		
		         		
		        	}
		        
		        
		        statsNode = root.evaluateXPath("//ol[@class='discussionListItems']/li"); 
		        for(int i = 0; i < statsNode.length; i++){
		         		
		         	TagNode resultNode = (TagNode) statsNode [i];
		         		
		         		// A li with no class attribute is read as an empty class.
		         		String liClass = resultNode.getAttributeByName("class") == null ? "" : resultNode.getAttributeByName("class");
		         		// Heading rows get no pin entry. The rest get "1" when the class contains
		         		// "sticky", else "0"; both checks match substrings.
		         		if(liClass.indexOf("heading") == -1){
		        			
		         			if(liClass.indexOf("sticky") != -1){
		         				
		         				pinData.add("1");
		         	}
		        	 else {
		        	pinData.add("0");
		        	 }
		         	}
		         		
		        	}
		        
		      
		        
		        
				} 
	        catch (XPatherException e) {
	        	// The trace and the log line are the only handling. Lists filled before the
	        	// failing query keep their entries, and the method goes on to the timing log.
	        	e.printStackTrace();
	        	
	        	Log.e("ERROR","PARSING");
	        	
				} 
     
     
   
   
     long l2 = System.currentTimeMillis() - startTime;
     // The elapsed milliseconds are logged at error level under the tag TIME, also after a caught
     // XPath failure.
     Log.e("TIME","" + l2);
   
}
	
}
