/*
 * Prints each non-# line of a comma-separated profile whose first field, split on double quotes,
 * has at least seven tokens and whose next two numbers sum to between 5 and 20 inclusive.
 */
package org.almetra.profile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.StringTokenizer;

public class GeneSelect extends Thread{
	public static void log (String entry) {
		System.out.println(new Date() + ":" + entry);
	}
	
	public static void main(String[] args) throws Exception {
			String str = "";
			int hits=0;
			
			if(args.length <1){
				System.out.println("Usage: geneSelect profile");
				System.exit(-1);
			}
			System.out.println("Read profile file");
			
			BufferedReader pfIn = new BufferedReader(new FileReader(args[0]));
			
			while ((str=pfIn.readLine()) != null){
				if(str.startsWith("#"))
					continue;

				StringTokenizer st1 = new StringTokenizer(str, ",");
				hits = 0;
				if(st1.hasMoreTokens()){
					StringTokenizer st2 = new StringTokenizer(st1.nextToken(), "\"");
					// Example: ("A" OR "B") splits into (, A, OR, B, ) which is five tokens, so
					// the line is skipped.
					if(st2.countTokens()<7) continue;
				}
				if(st1.hasMoreTokens())
					hits = Integer.parseInt(st1.nextToken());
				if(st1.hasMoreTokens())
					hits += Integer.parseInt(st1.nextToken());
				if(hits>=5 && hits<=20)
				System.out.println(str);
			}
			System.out.println("Done with gene selecting!");
		}

	
}
