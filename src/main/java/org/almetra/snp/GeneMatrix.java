/*
 * Maps gene names to GeneInfo objects. reset zeroes both SNP counts in every entry, and toString
 * joins the entries' strings with no separator, in hash order.
 */
package org.almetra.snp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class GeneMatrix extends Hashtable
{
	public GeneMatrix() {}

	public String toString() 
	{
		Iterator gList = values().iterator();	
		String str = "[";	
		while (gList.hasNext())
			str += ((GeneInfo) gList.next()).toString();	
		str += "]";
		return str;
	}

	public void reset()
	{
		Enumeration keys = keys();
		while(keys.hasMoreElements())
		{
			String gene = (String) keys.nextElement();
			GeneInfo geneInfo = (GeneInfo) get(gene);
			geneInfo.setSNPstoGenotype(0);
			geneInfo.setAllKnownSNPs(0);
			// Puts the same object back under its existing key, so the set of keys is unchanged
			// while they are being enumerated.
			put(gene, geneInfo);	
		}
	}	
}
