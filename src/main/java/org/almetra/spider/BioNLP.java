/*
 * Command-line client that sends a piece of text to a remote XML-RPC text-mining service and
 * prints the abbreviations and gene or protein names it reports. main builds the text from the
 * arguments, calls findAbbreviations and then findGeneAndProteinNames, and reads fields of each
 * returned entry by position. Each finder opens its own client to BIONLP_URI and passes the text
 * as the single call parameter.
 */
package org.almetra.spider;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

public class BioNLP
{
    /** sample text */
    public static final String SAMPLE_TEXT = new String("We observed an increase in mitogen-activated protein kinase (MAPK) activity.");
    
    /** BioNLP XML-RPC service address. */
    public static final String BIONLP_URI = new String("http://bionlp.stanford.edu/xmlrpc");
    
    public static void main(String[] args)
    {
    	String text = new String();

    	// Arguments are joined with single spaces; for args MAPK and activity the loop builds "
    	// MAPK activity", which trim turns into "MAPK activity".
    	for(int i=0; i<args.length; i++)
    		text += " " + args[i];

    	text = text.trim();

    	// With no arguments, or only blank ones, the built-in sample sentence is searched instead.
    	if(text.length() == 0)
    		text = BioNLP.SAMPLE_TEXT;
    	
        try {
        	System.out.println("Searching text:");
        	System.out.println(text);
        	System.out.println();

        	/*****************************************************
        	 * Find Abbreviations 
        	 *****************************************************/
        	
        	Vector abbreviations = BioNLP.findAbbreviations(text);

        	System.out.println("I found " + abbreviations.size() + " possible abbreviation(s).");

        	for(Enumeration abbreviationEnum = abbreviations.elements(); abbreviationEnum.hasMoreElements(); ) {
        		// Each entry is itself a Vector: position 1 holds the short form, 0 the long form
        		// and 2 the score.
        		Vector data = (Vector)abbreviationEnum.nextElement();
        		System.out.println("ABBREVIATION=" + data.elementAt(1));
        		System.out.println("LONG FORM=" + data.elementAt(0));
        		System.out.println("SCORE=" + data.elementAt(2));
        		System.out.println();
        	}
        	
        	/*****************************************************
        	 * Find Gene or Protein Names
        	 *****************************************************/
        	
        	Vector names = BioNLP.findGeneAndProteinNames(text);

        	System.out.println("I found " + names.size() + " possible gene or protein name(s).");

        	for(Enumeration nameEnum = names.elements(); nameEnum.hasMoreElements(); ) {
        		Vector data = (Vector)nameEnum.nextElement();
        		// Name entries carry the name at position 0 and the score at position 3; positions
        		// 1 and 2 are not printed.
        		System.out.println("NAME=" + data.elementAt(0));
        		System.out.println("SCORE=" + data.elementAt(3));
        		System.out.println();
        	}
        	
        } 
        catch (Exception e) {
            // Any failure, including a network or XML-RPC error in the first call, ends main here,
            // so the name search is then skipped.
            e.printStackTrace();
        }
    }

    public static Vector findAbbreviations(String text)
    	throws XmlRpcException, IOException
    {
        XmlRpcClient server = new XmlRpcClient(BioNLP.BIONLP_URI);

        Vector params = new Vector();
        params.addElement(text);
        
        // The reply is cast to Vector, so a reply of another type raises ClassCastException to the
        // caller.
        Vector abbreviations = (Vector)server.execute("find_abbreviations", params);
        return abbreviations;
    }
    
    public static Vector findGeneAndProteinNames(String text)
		throws XmlRpcException, IOException
	{
	    XmlRpcClient server = new XmlRpcClient(BioNLP.BIONLP_URI);
	
	    Vector params = new Vector();
	    params.addElement(text);
	    
	    Vector names = (Vector)server.execute("find_gene_and_protein_names", params);
	    return names;
	}
    
}
