/*
 * Counts case-insensitive matches of comt in a fixed sample string, each with non-word characters
 * on both sides.
 */
package org.almetra.spider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchTest {

	public static void main(String[] args) {

		Pattern p = Pattern.compile(".\\Wcomt\\W", Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher("xyzabc COMT -tuv Comt vvvv comt, aaa comt.");
	    
	    // The first find only decides the message.
	    if (m.find()) {
	    	int i = 1;
	    	while (m.find()) {
	    		i++;
	    	}
	    	System.out.println("# instances: " + i);
	    } else {
	    	System.out.println("not found!");
	    }
	}
}
