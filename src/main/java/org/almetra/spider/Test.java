/*
 * Rotates two ten-element arrays right by a fraction of their length and prints them. The entries
 * from index start onward move to the front in order, followed by the ones before start. With a
 * fraction of 0.1, tokens become j, a, b, ... i.
 */
package org.almetra.spider;

public class Test {
	
	public static void main(String args[]) {
		
		
		String[] tokens = new String[10]; //dummy test array
		String[] tags = new String[10]; //dummy test array
		
		float fraction = (float)0.1;

		tokens[0] = "a";
		tokens[1] = "b";
		tokens[2] = "c";
		tokens[3] = "d";
		tokens[4] = "e";
		tokens[5] = "f";
		tokens[6] = "g";
		tokens[7] = "h";
		tokens[8] = "i";
		tokens[9] = "j";
		
		tags[0] = "aa";
		tags[1] = "bb";
		tags[2] = "cc";
		tags[3] = "dd";
		tags[4] = "ee";
		tags[5] = "ff";
		tags[6] = "gg";
		tags[7] = "hh";
		tags[8] = "ii";
		tags[9] = "jj";
		
		

		
		//shift the token sequence
		int start = Math.round(tokens.length - tokens.length*fraction);
		String [] temp = new String[tokens.length];
		System.out.println("start is: "+start);
		
		int i = 0;
		int j;
		for (j = start; j < tokens.length; j++) {
			temp[i] = tokens[j];
			i++;
		}
		// i carries on from the first loop, so the leading entries fill the slots after the moved
		// tail.
		for (j = 0; j < start; j++) {
			temp[i] = tokens[j];
			i++;
		}
		tokens = temp;
		
		// The tags get the same rotation, e.g. jj ends up first and ii last.
		start = Math.round(tags.length - tags.length*fraction);
		temp = new String[tags.length];
		i = 0;
		for (j = start; j < tags.length; j++) {
			temp[i] = tags[j];
			i++;
		}
		for (j = 0; j < start; j++) {
			temp[i] = tags[j];
			i++;
		}
		tags = temp;
		
		System.out.println("tokens: ");
		for (i = 0; i < tokens.length; i++) {
			System.out.println(i+": "+tokens[i]);
		}
		System.out.println("tags: ");
		for (i = 0; i < tags.length; i++) {
			System.out.println(i+": "+tags[i]);
		}
		
		
	}
}
