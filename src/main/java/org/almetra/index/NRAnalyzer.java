package org.almetra.index;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Analyzer shared by the indexer and the query parser: a token is a run of letters and digits, so
 * gene symbols such as akt1 stay whole and URLs split at their dots and slashes; tokens are
 * lower-cased.
 */
public class NRAnalyzer extends Analyzer {

	public TokenStream tokenStream(String fieldName, Reader reader) {
		return new LowerCaseFilter(new CharTokenizer(reader) {
			protected boolean isTokenChar(char c) {
				return Character.isLetterOrDigit(c);
			}
		});
	}
}
