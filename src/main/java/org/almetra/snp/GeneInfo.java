/*
 * Holds the per-gene values strand, chromosome, min and max position, notes, and two SNP counts.
 * These are reachable through getters and setters and printed by toString in the order shown in
 * the class comment. GeneMatrix stores these objects and zeroes their two counts in reset.
 */
package org.almetra.snp;

/**
* Gene info:
* [0] - strand
* [1] - chrom
* [2] - min
* [3] - max
* [4] - notes
* [5] - AllKnownSNPs
* [6] - SNPstoGenotype
*/
public class GeneInfo
{
	private String strand;
	private String chrom;
	private int txsmin;
	private int txsmax;
	/**
	 * Free-text notes; no length limit is applied.
	 */
	private String notes;
	/**
	 * Count field; GeneMatrix.reset sets it to 0.
	 */
	private int AllKnownSNPs;
	/**
	 * Count field; GeneMatrix.reset sets it to 0.
	 */
	private int SNPstoGenotype;

	public GeneInfo()
	{
	}

	public GeneInfo(String strand, String chrom, int txsmin, int txsmax, String notes, int AllKnownSNPs, int SNPstoGenotype) throws Exception
	{
		this.strand = strand;
		this.chrom = chrom;
		this.txsmin = txsmin;
		this.txsmax = txsmax;
		this.notes = notes;
		this.AllKnownSNPs = AllKnownSNPs;
		this.SNPstoGenotype = SNPstoGenotype;
	}

	/**
	 * Produces "[+, chr1, 100, 200, null, 3, 1]" for a gene without notes, since a null field
	 * prints as "null".
	 */
	public String toString()
	{
		String str = "[";
		str += strand + ", ";
		str += chrom + ", ";
		str += txsmin + ", ";
		str += txsmax + ", ";
		str += notes + ", ";
		str += AllKnownSNPs + ", ";
		str += SNPstoGenotype;
		str += "]";
		return str;
	}

	public String getStrand() { return strand; }
	public void setStrand(String strand) { this.strand = strand; }

	public String getChrom() { return chrom; }
	public void setChrom(String chrom) { this.chrom = chrom; }

	public int getTxsmin() { return txsmin; }
	public void setTxsmin(int txsmin) { this.txsmin = txsmin; }

	public int getTxsmax() { return txsmax; }
	public void setTxsmax(int txsmax) { this.txsmax = txsmax; }

	public String getNotes() { return notes; }
	public void setNotes(String notes) { this.notes = notes; }

	public int getAllKnownSNPs() { return AllKnownSNPs; }
	public void setAllKnownSNPs(int AllKnownSNPs) { this.AllKnownSNPs = AllKnownSNPs; }

	public int getSNPstoGenotype() { return SNPstoGenotype; }
	public void setSNPstoGenotype(int SNPstoGenotype) { this.SNPstoGenotype = SNPstoGenotype; }
}
