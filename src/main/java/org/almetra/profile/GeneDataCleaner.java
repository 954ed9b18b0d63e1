/*
 * Prints unchanged each line of the tab-separated file in args[0] whose third field is full_name,
 * alt_full_name or symbol, skipping lines that start with #.
 */
package org.almetra.profile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.StringTokenizer;

public class GeneDataCleaner {
  /**
   * Log a single entry
   */
  public static void log (String entry) {
    System.out.println(new Date() + ":" + entry);
  }
  
	public static void main(String[] args) throws Exception {
		String atStr = "";
		String temp = "";
		if(args.length <1){
			System.out.println("Usage: dataClean at-file");
			System.exit(-1);
		}
		
		BufferedReader atIn = new BufferedReader(new FileReader(args[0]));
		
		while ((atStr=atIn.readLine()) != null){
			if(atStr.startsWith("#"))
				continue;

			StringTokenizer st = new StringTokenizer(atStr, "\t");
			int i=0;
			while(st.hasMoreTokens()){
				temp = st.nextToken();
				// StringTokenizer merges consecutive tabs, so an empty field is not counted and
				// the token checked as third shifts left.
				if(i==2){
					if(temp.equals("full_name") ||temp.equals("alt_full_name") ||temp.equals("symbol") )
						System.out.println(atStr);
				}
				i++;
			}
		}
	}
}
