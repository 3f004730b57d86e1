/*
 * Converts blank-line-separated HTML publication entries from a fixed file into CSV rows, printed
 * after a header in reverse input order. main joins each block's lines into one string, and
 * process parses it and appends a row to the shared entries list.
 */
package tools;

import java.util.List;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.CollUtils;

public class ScrapeMyPubs {
	private static List<String> entries = CollUtils.list();
	public static void main(String[] args) {
		IO.so(CSV.header("authors","title", "booktitle", "year", "place", "paper-link","slide-link","supp-link","code-link"));
		String current = "";
		for (String line : IO.i("/Users/someuser/temp/pubs2")) {
			// A blank line closes the block, and process skips whitespace-only blocks, so repeated
			// blank lines add no rows.
			if (line.matches("^\\s*$")) {
				process(current);
				current = "";
			}
			current = current + line + " ";
		}
		process(current);
		for (int i = entries.size() - 1; i >= 0; i--)
			IO.so(entries.get(i));
	}
	private static String noNull(String str) {
		return str == null ? "" : str;
	}
	private static void process(String current) {
		if (current.matches("^\\s*$"))
			return;
		// A year in parentheses, 2000 to 2099, separates the authors from the rest; a block
		// without one fails at fields[1].
		String[] fields = current.split("[(]20..[)]");
		String authors = fields[0].replace("<li>", "").replaceAll("\\s+", " ").replaceAll("^\\s+", "").replaceAll("[.]\\s*$", "");
		
		String date = StringUtils.selectFirstRegex("[(](20..)[)]", current);
		// Text before the first em tag is the title, the text inside it is the venue, and after it
		// come the location up to a br tag, then the links.
		String[] sub = fields[1].split("[<][/]?em[>]");
		String title = sub[0].replaceAll("\\s+", " ").replaceAll("^\\s+", "").replaceAll("[.]\\s*$", "");
		
		String venue = sub[1].replaceAll("\\s+", " ").replaceAll("^\\s+", "").replaceAll("[.]\\s*$", "");
		String[] subsub = sub[2].split("[<][/]?br[/]?[>]");
		String location = subsub[0].replaceAll("\\s+", " ").replaceAll("^\\s+", "").replaceAll("[.]\\s*$", "");
		
		String paperLink = StringUtils.selectFirstRegex("href[=]\"([^\"]+)\"[>].paper", subsub[1]);
		String slideLink = StringUtils.selectFirstRegex("href[=]\"([^\"]+)\"[>].slide", subsub[1]);
		StringUtils.selectFirstRegex("href[=]\"([^\"]+)\"[>].poster", subsub[1]);
		String suppLink = StringUtils.selectFirstRegex("href[=]\"([^\"]+)\"[>].(supplementary material|appendix)", subsub[1]);

		entries.add(CSV.body(noNull(authors), noNull(title), noNull(venue), noNull(date),noNull(location), noNull(paperLink), noNull(slideLink), noNull(suppLink), ""));
	}
}
