/*
 * Pulls columns out of the story index HTML by splitting it on the start of each <td class="c
 * cell. Every chunk after the first is treated as one cell of a four-column row. The column is (i
 * - 1) % 4; it is written as i - 1 for the first four chunks, which gives the same values. Each
 * method keeps one column: 0 for the story ID and the title, 1 for the date, 2 for the sport code
 * and 3 for the author. The methods share no state, and each reparses the whole string.
 */
package com.melvono.app;

import android.text.TextUtils;

import java.util.ArrayList;

public class StoryTableData{
	
	String _passedHTML;
	public ArrayList<String> returnIDs(String passedHTML){
		ArrayList<String> returnVal = new ArrayList<String>();
		// Chunk 0 holds everything before the first cell and is skipped by the i != 0 test.
		String[] split_string = TextUtils.split(passedHTML,"<td class=\"c");
		
		int start, end, curLoc;
		for(int i = 0; i < split_string.length; i++){
			if(i != 0){
				//check for current table location
				if(i < 5){
					curLoc = i - 1;
				}else{
					curLoc = (i - 1)%4;
				}
				
				// The final chunk gets column -1, which matches no column, so it is never read.
				if(i == split_string.length-1){
					curLoc = -1;
				}
				
				if(curLoc == 0){
					start = split_string[i].indexOf("a href=\"content.asp?CID=");
					// 24 is the length of the a href="content.asp?CID= marker, so start+24 is the
					// first character of the ID. For a cell containing CID=12345&x=1 the result is
					// "12345".
					end = split_string[i].indexOf("&", start+24);
					
					returnVal.add(split_string[i].substring(start+24, end));
				}
			}
		}
		
		return returnVal;
	}
	
	public ArrayList<String> returnSport(String passedHTML){
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML,"<td class=\"c");
		
		int curLoc;
		for(int i = 0; i < split_string.length; i++){
			if(i != 0){
				//check for current table location
				if(i < 5){
					curLoc = i - 1;
				}else{
					curLoc = (i - 1)%4;
				}
				
				// Unlike the other methods, this one does not exclude the last chunk, so that
				// chunk is classified when it falls in column 2.
				if(curLoc == 2){
					// Lowercasing makes each match case-insensitive. Codes: "4" for recruiting
					// with football, "2" for other recruiting, "1" for football or multimedia, "2"
					// for basketball, "3" for anything else. Recruiting is tested first, so a
					// recruiting football cell gets "4", not "1".
					if(split_string[i].toLowerCase().indexOf("recruiting") != -1){
						if(split_string[i].toLowerCase().indexOf("ootball") != -1){
							returnVal.add("4");
						}else {
							returnVal.add("2");
						}
						
					}else{
						int footballLoc = split_string[i].toLowerCase().indexOf("ootball");
						int basketballLoc = split_string[i].toLowerCase().indexOf("basketball");
						if(footballLoc != -1 || split_string[i].toLowerCase().indexOf("multimedia") != -1){
							returnVal.add("1");
						}else if(basketballLoc != -1){
							returnVal.add("2");
						}else{
							returnVal.add("3");
						}
					}
					
				}
			}
		}
		
		return returnVal;
	}
	
	public ArrayList<String> returnStories(String passedHTML){
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML,"<td class=\"c");
		
		int start, end, curLoc;
		for(int i = 0; i < split_string.length; i++){
			if(i != 0){
				//check for current table location
				if(i < 5){
					curLoc = i - 1;
				}else{
					curLoc = (i - 1)%4;
				}
				
				if(i == split_string.length-1){
					curLoc = -1;
				}
				
				if(curLoc == 0){
					start = split_string[i].indexOf("a href=\"content.asp?CID=");
					// The title sits between the "> that closes the link tag and the first </a> in
					// the cell; end+2 steps past those two characters.
					end = split_string[i].indexOf("\">", start+24);
					start = end+2;
					end = split_string[i].indexOf("</a>");
				
					returnVal.add(split_string[i].substring(start,end));
				}
			}
		}
		
		return returnVal;
	}
	
	public ArrayList<String> returnAuthors(String passedHTML){
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML,"<td class=\"c");
		
		int start, end, curLoc;
		for(int i = 0; i < split_string.length; i++){
			if(i != 0){
				//check for current table location
				if(i < 5){
					curLoc = i - 1;
				}else{
					curLoc = (i - 1)%4;
				}
				
				if(i == split_string.length-1){
					curLoc = -1;
				}
				
				if(curLoc == 3){
					// start = 3 assumes the rest of the opening tag left after the split is
					// exactly three characters. A cell without </td> makes end -1, and substring
					// throws.
					start = 3;
					end = split_string[i].indexOf("</td>");
				
					returnVal.add(split_string[i].substring(start,end));
				}
			}
		}
		
		// The list ends with one extra "-" entry, so it is one longer than the number of author
		// cells.
		returnVal.add("-");
		
		return returnVal;
	}
	
	public ArrayList<String> returnDate(String passedHTML){
		ArrayList<String> returnVal = new ArrayList<String>();
		String[] split_string = TextUtils.split(passedHTML,"<td class=\"c");
		
		int start, end, curLoc;
		for(int i = 0; i < split_string.length; i++){
			if(i != 0){
				//check for current table location
				if(i < 5){
					curLoc = i - 1;
				}else{
					curLoc = (i - 1)%4;
				}
				
				if(i == split_string.length-1){
					curLoc = -1;
				}
				
				if(curLoc == 1){
					// The same three-character skip as in returnAuthors applies; the date text
					// runs up to the cell's </td>.
					start = 3;
					end = split_string[i].indexOf("</td>");
				
					returnVal.add(split_string[i].substring(start,end));
				}
			}
		}
		
		return returnVal;
	}
}
