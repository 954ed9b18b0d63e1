/*
 * Builds rows of the nucleotide table from fetched sequence records as a SAX handler. While a
 * name, value or seqid element is open, its text is collected into name, value or id. Each closed
 * GBQualifier that matches one of four kinds raises valid by one. The ref| and gi| seqids are kept
 * for the whole record. When GBFeature_quals closes with valid at 4, a geneid not yet stored is
 * inserted with all six fields, and an existing one gets the new synonym appended. The handler
 * also resets and raises the shared NucleoDBBuilder.count once per record, which the builder reads
 * to resume after a failed parse.
 */
package org.almetra.spider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.almetra.config.Config;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NucleoDBBuildHandler extends DefaultHandler {
	
	/**
	 * Each flag is set on an element's start and cleared on its end. Only the name, value and
	 * seqid flags steer characters().
	 */
	boolean inGBSet, inGBSeq, inGBFeatureQuals, inGBQualifier, inGBQualifierName, inGBQualifierValue, inGBSeqid;
	String name, value, id, gene, locus, synonym, geneid, ref, gi;
	String temp;
	/**
	 * This is the number of matched qualifiers in the current feature block. It is reset when a
	 * block opens and again when it closes.
	 */
	int valid = 0;
	/**
	 * The connection is opened on the first complete feature block and reused for every later one.
	 */
	Connection dbConn;
	PreparedStatement st;
	ResultSet rs;
	
	public NucleoDBBuildHandler() {
		inGBSet = inGBSeq = inGBFeatureQuals = inGBQualifier = false;
		inGBQualifierName = inGBQualifierValue = inGBSeqid = false;
	}
	
	
	public void startElement(String namespaceURI, String localName, 
            String qualifiedName, Attributes atts) throws SAXException {
		
		if (localName.equals("GBSet")) {
			inGBSet = true;
			// Zeroes the record count at the start of each fetched document. The builder zeroes it
			// before each parse as well.
			NucleoDBBuilder.count = 0;
		} else if (localName.equals("GBSeq")) {
			inGBSeq = true;
			NucleoDBBuilder.count++;
			// The seqids come before the feature table and hold for all features of the record.
			ref = null;
			gi = null;
		} else if (localName.equals("GBFeature_quals")) {
			inGBFeatureQuals = true;
			valid = 0;
		} else if (localName.equals("GBQualifier")) {
			inGBQualifier = true;
		} else if (localName.equals("GBQualifier_name")) {
			// Each buffer starts empty, because characters() appends every chunk of text to it.
			name = new String();
			inGBQualifierName = true;
		} else if (localName.equals("GBQualifier_value")) {
			value = new String();
			inGBQualifierValue = true;
		} else if (localName.equals("GBSeqid")) {
			id = new String();
			inGBSeqid = true;
		}
	}
	
	public void endElement(String namespaceURI, String localName,
            String qualifiedName) throws SAXException {
        if (localName.equals("GBSet")) {
        	inGBSet = false;
        } else if (localName.equals("GBSeq")) {
        	inGBSeq = false;
        } else if (localName.equals("GBQualifier_name")) {
        	inGBQualifierName = false;
        } else if (localName.equals("GBQualifier_value")) {
        	inGBQualifierValue = false;
        } else if (localName.equals("GBQualifier")) {
        	// A match raises valid once, even when it repeats a kind. A repeat also replaces the
        	// stored value.
        	if (name.equals("gene")) {
        		gene = value;
        		valid++;
        	} else if (name.equals("locus_tag")) {
        		locus = value;
        		valid++;
        	} else if (name.equals("note") && value.startsWith("synonym: ")) {
        		// Adding 2 to the index of ':' skips the colon and the space after it, e.g.
        		// "synonym: abc" gives "abc".
        		synonym = value.substring(value.indexOf(":")+2);
        		valid++;
        	} else if (name.equals("db_xref") && value.startsWith("GeneID:")) {
        		// Adding 1 to the index of ':' skips only the colon, e.g. "GeneID:4321" gives
        		// "4321".
        		geneid = value.substring(value.indexOf(":")+1);
        		valid++;
        	}
        	name = null;
        	value = null;
        } else if (localName.equals("GBSeqid")) {
        	// Seqids of any other kind are ignored. A second ref or gi in the same record replaces
        	// the first.
        	if (id.startsWith("ref|")) {
        		ref = id;
        	} else if (id.startsWith("gi|")) {
        		gi = id;
        	}
        	id = null;
        } else if (localName.equals("GBFeature_quals")) {
        	try {
	        	// A block with fewer than four matches writes nothing.
	        	if (valid == 4) {
	        		if (dbConn == null) {
	        			Class.forName("com.mysql.jdbc.Driver").newInstance ( );
						dbConn = DriverManager.getConnection(Config.SEARCHDB_STR);
	        		}
	        		st = dbConn.prepareStatement("select * from nucleotide where geneid=?");
	        		st.setString(1, String.valueOf(geneid));
	        		rs = st.executeQuery();
	        		if (rs.next()) {
	        			temp = rs.getString("synonym");
	        			// indexOf is a plain substring test, so a synonym found anywhere in the
	        			// stored text is not appended.
	        			if (temp.indexOf(synonym) == -1) {
		        			synonym = temp + "," + synonym;
		        			// separate statement so the open result set stays readable
		        			PreparedStatement update = dbConn.prepareStatement(
		        					"update nucleotide set synonym=? where geneid=?");
		        			update.setString(1, synonym);
		        			update.setString(2, String.valueOf(geneid));
		        			update.executeUpdate();
		        			update.close();
		        			System.out.println("record id: "+rs.getInt("id")+
		        					" updated (geneid: "+geneid+")");
	        			}
	        		} else {
	        			PreparedStatement insert = dbConn.prepareStatement(
	        					"insert into nucleotide (gene, locus, synonym, geneid, ref, gi) "+
	        					"values (?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
	        			// String.valueOf turns a null field, such as a record with no ref or gi,
	        			// into the text "null".
	        			insert.setString(1, String.valueOf(gene));
	        			insert.setString(2, String.valueOf(locus));
	        			insert.setString(3, String.valueOf(synonym));
	        			insert.setString(4, String.valueOf(geneid));
	        			insert.setString(5, String.valueOf(ref));
	        			insert.setString(6, String.valueOf(gi));
	        			insert.executeUpdate();
	        			ResultSet keys = insert.getGeneratedKeys();
	        			// Prints 0 when the driver returns no generated key.
	        			System.out.println("record id: "+(keys.next() ? keys.getInt(1) : 0)+
	        					" added (geneid: "+geneid+")");
	        			insert.close();
	        		}
	        		st.close();
	        	}
        		// Feature fields are cleared after every block, and again in the catch, so values
        		// never carry into the next feature.
        		inGBFeatureQuals = false;
        		valid = 0;
        		gene = null;
        		locus = null;
        		synonym = null;
        		geneid = null;
        	} catch (Exception e) {
        		// A failed lookup or write drops only this feature block, and parsing goes on with
        		// the next one.
        		System.out.println(e.getMessage()+", cannot add gene: "+gene+", synonym: "+synonym+", "+
        				"geneid: "+geneid+", locus: "+locus);
        		inGBFeatureQuals = false;
        		valid = 0;
        		gene = null;
        		locus = null;
        		synonym = null;
        		geneid = null;
        	}
        }
	}
	
	/**
	 * SAX may deliver one element's text over several calls, so each chunk is appended to the
	 * buffer that is open.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (inGBQualifierName) {
			name = name + new String(ch, start, length);
		}
		if (inGBQualifierValue) {
			value = value + new String(ch, start, length);
		}
		if (inGBSeqid) {
			id = id + new String(ch, start, length);
		}
	}

}
