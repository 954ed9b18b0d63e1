/*
 * Holds one TAMAL record as id, chrom, snpid, chromEnd and a single int whose bits stand for the
 * yes/no annotation columns. The long constructor turns each annotation string into its bit.
 * createFilterFlags builds a mask with the same bit layout from a set of filter choices, so the
 * two values line up bit for bit. The remaining members read and replace the fields, and setFlags
 * swaps the whole mask at once.
 */
package org.almetra.snp;

/**
 * Record of the TAMAL table; the SNP annotations are packed into a bit
 * field of flags.
 */
public class RecTAMAL
{
	private String id;
	private String chrom;
	private String snpid;
	private int chromEnd;

        /**
         * Each flag value is a distinct power of two in bits 0 to 17: the HTSNPGAB population bits
         * take 0 to 3, the HTSNPTAG bits 4 to 7, the annotation bits 8 to 15, and HTSNP_GAB and
         * HTSNP_TAG bits 16 and 17. Because no two share a bit, adding them gives the same result
         * as OR-ing them.
         */
        public static int HTSNPGAB_CEU_FG = 1; // 00000000 00000000 00000000 00000001
        public static int HTSNPGAB_HCB_FG = 2; // 00000000 00000000 00000000 00000010
        public static int HTSNPGAB_JPT_FG = 4; // 00000000 00000000 00000000 00000100
        public static int HTSNPGAB_YRI_FG = 8; // 00000000 00000000 00000000 00001000
        public static int HTSNPTAG_CEU_FG = 16; // 00000000 00000000 00000000 00010000
        public static int HTSNPTAG_HCB_FG = 32; // 00000000 00000000 00000000 00100000
        public static int HTSNPTAG_JPT_FG = 64; // 00000000 00000000 00000000 01000000
        public static int HTSNPTAG_YRI_FG = 128; // 00000000 00000000 00000000 10000000

        public static int NONSYNON_FG = 256; // 00000000 00000000 00000001 00000000
        public static int SPLICE_FG = 512; // 00000000 00000000 00000010 00000000
        public static int SYNON_FG = 1024; // 00000000 00000000 00000100 00000000
        public static int INTRON_FG = 2048; // 00000000 00000000 00001000 00000000
        public static int PROMOTER_FG = 4096; // 00000000 00000000 00010000 00000000
        public static int P99_FG = 8192; // 00000000 00000000 00100000 00000000
        public static int REGPOT_FG = 16384; // 00000000 00000000 01000000 00000000
        public static int TFBS_FG = 32768; // 00000000 00000000 10000000 00000000

        public static int HTSNP_GAB_FG = 65536; // 00000000 00000001 00000000 00000000
        public static int HTSNP_TAG_FG = 131072; // 00000000 00000010 00000000 00000000

        /**
         * Starts at 0 from the empty constructor, which also leaves the string fields null and
         * chromEnd 0.
         */
        private int flags;


	/**
	 * Empty constructor
	 */
	public RecTAMAL() {
	}


	/**
	 * Constructor which takes TAMAL record values
	 */
	public RecTAMAL(
          String id,
	  String chrom,
	  String snpid,
	  int chromEnd,
          String htSNPgab_CEU,
          String htSNPgab_HCB,
          String htSNPgab_JPT,
          String htSNPgab_YRI,
          String htSNPtag_CEU,
          String htSNPtag_HCB,
          String htSNPtag_JPT,
          String htSNPtag_YRI,
          String nonsynon,
          String splice,
          String synon,
          String intron,
          String promoter,
          String p99,
          String regpot,
          String tfbs,
          String htsnp_gab,
          String htsnp_tag
        ) throws Exception {
          this.id=id;
	  this.chrom=chrom;
	  this.snpid=snpid;
	  this.chromEnd=chromEnd;
          flags = 0;

          // An argument sets its bit only when its first character is '1', so "1" and "10" both
          // set it and "0" does not; a null argument throws NullPointerException and an empty one
          // StringIndexOutOfBoundsException. For example, nonsynon, p99 and htsnp_tag as "1" with
          // all others "0" give 256 + 8192 + 131072 = 139520.
          if( htSNPgab_CEU.charAt(0) == '1' ) flags += HTSNPGAB_CEU_FG;
          if( htSNPgab_HCB.charAt(0) == '1' ) flags += HTSNPGAB_HCB_FG;
          if( htSNPgab_JPT.charAt(0) == '1' ) flags += HTSNPGAB_JPT_FG;
          if( htSNPgab_YRI.charAt(0) == '1' ) flags += HTSNPGAB_YRI_FG;
          if( htSNPtag_CEU.charAt(0) == '1' ) flags += HTSNPTAG_CEU_FG;
          if( htSNPtag_HCB.charAt(0) == '1' ) flags += HTSNPTAG_HCB_FG;
          if( htSNPtag_JPT.charAt(0) == '1' ) flags += HTSNPTAG_JPT_FG;
          if( htSNPtag_YRI.charAt(0) == '1' ) flags += HTSNPTAG_YRI_FG;
          if( nonsynon.charAt(0) == '1' )     flags += NONSYNON_FG;
          if( splice.charAt(0) == '1' )       flags += SPLICE_FG;
          if( synon.charAt(0) == '1' )        flags += SYNON_FG;
          if( intron.charAt(0) == '1' )       flags += INTRON_FG;
          if( promoter.charAt(0) == '1' )     flags += PROMOTER_FG;
          if( p99.charAt(0) == '1' )          flags += P99_FG;
          if( regpot.charAt(0) == '1' )       flags += REGPOT_FG;
          if( tfbs.charAt(0) == '1' )         flags += TFBS_FG;
          if( htsnp_gab.charAt(0) == '1' )    flags += HTSNP_GAB_FG;
          if( htsnp_tag.charAt(0) == '1' )    flags += HTSNP_TAG_FG;
	}

        public static int createFilterFlags(
          String ceu,
          String hcb,
          String jpt,
          String yri,
          String nonsynon,
          String splice,
          String synon,
          String intron,
          String promoter,
          String p99,
          String regpot,
          String tfbs,
	  String gabrielMthd,
	  String taggerMthd
        ) {

          int flags = 0;

	  // The four population strings feed both the gab and tag bit groups, and each group is filled
	  // only when its method argument is non-null; a non-null method sets its own method bit
	  // whatever its text. With ceu, yri and splice as "1", gabrielMthd non-null and taggerMthd
	  // null, the mask is 65536 + 1 + 8 + 512 = 66057. With both methods non-null, the population
	  // bits land in both groups.
	  if( gabrielMthd != null ) {
	    flags += HTSNP_GAB_FG;
	    if( ceu != null && ceu.charAt(0) == '1' ) flags += HTSNPGAB_CEU_FG;
	    if( hcb != null && hcb.charAt(0) == '1' ) flags += HTSNPGAB_HCB_FG;
      	    if( jpt != null && jpt.charAt(0) == '1' ) flags += HTSNPGAB_JPT_FG;
      	    if( yri != null && yri.charAt(0) == '1' ) flags += HTSNPGAB_YRI_FG;
	  }

	  if( taggerMthd != null ) {
	    flags += HTSNP_TAG_FG;
      	    if( ceu != null && ceu.charAt(0) == '1' ) flags += HTSNPTAG_CEU_FG;
      	    if( hcb != null && hcb.charAt(0) == '1' ) flags += HTSNPTAG_HCB_FG;
      	    if( jpt != null && jpt.charAt(0) == '1' ) flags += HTSNPTAG_JPT_FG;
      	    if( yri != null && yri.charAt(0) == '1' ) flags += HTSNPTAG_YRI_FG;
	  }
          // Unlike the constructor, this method skips null arguments instead of failing, though an
          // empty string still throws on charAt(0).
          if( synon != null && synon.charAt(0) == '1' )        flags += SYNON_FG;
          if( nonsynon != null && nonsynon.charAt(0) == '1' )     flags += NONSYNON_FG;
          if( splice != null && splice.charAt(0) == '1' )       flags += SPLICE_FG;
          if( intron != null && intron.charAt(0) == '1' )       flags += INTRON_FG;
          if( promoter != null && promoter.charAt(0) == '1' )     flags += PROMOTER_FG;
          if( regpot != null && regpot.charAt(0) == '1' )       flags += REGPOT_FG;
          if( tfbs != null && tfbs.charAt(0) == '1' )         flags += TFBS_FG;
          if( p99 != null && p99.charAt(0) == '1' )          flags += P99_FG;

	  return flags;
	}


	/**
	 * Formats the record as [id, chrom, snpid, chromEnd, flags] with flags in decimal, for example
	 * [7, chr22, rs1, 1500, 139520].
	 */
	public String toString() {
	  String str = "[";
	  str += id + ", ";
	  str += chrom + ", ";
	  str += snpid + ", ";
	  str += chromEnd + ", ";
	  str += flags;
	  str += "]";
	  return str;
	}


	/**
	 * @return  The id value
	 */
	public String getId() {
		return id;
	}


	/**
	 * @param  id   The new id value
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return  The chrom value
	 */
	public String getChrom() {
		return chrom;
	}


	/**
	 * @param  chrom   The new chrom value
	 */
	public void setChrom(String chrom) {
		this.chrom = chrom;
	}


	/**
	 * @return  The snpid value
	 */
	public String getSnpid() {
		return snpid;
	}


	/**
	 * @param  snpid   The new snpid value
	 */
	public void setSnpid(String snpid) {
		this.snpid = snpid;
	}


	/**
	 * @return  The chromEnd value
	 */
	public int getChromEnd() {
		return chromEnd;
	}


	/**
	 * @param  chromEnd   The new chromEnd value
	 */
	public void setChromEnd(int chromEnd) {
		this.chromEnd = chromEnd;
	}


	/**
	 * @return  The flags value
	 */
	public int getFlags() {
		return flags;
	}


	/**
	 * @param  flags   The new flags value
	 */
	public void setFlags(int flags) {
		// Any int is accepted and stored as is, including bits above 17 that no flag field names.
		this.flags = flags;
	}

}
