/*
 * Turns dot-separated sentence numbers from standard input back into text. getSentences cuts a
 * file into numbered, lowercased sentences, and Unsteg reuses it so both sides number the
 * sentences alike.
 */
package steg;

import fig.basic.Pair;

import java.util.List;
import java.util.Map;

import nuts.io.IO;
import nuts.util.CollUtils;

public class Steg {	
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("One argument: a text file");
			return;
		}
		
		Pair<List<String>,Map<String,Integer>> pair = getSentences(args[0]);
		List<String> sentences = pair.getFirst();
				
		for (String line : IO.si()) {
			try {
				// If a field is not an in-range index, the rest of that line is skipped and the
				// error goes to standard error.
				String[] fields = line.split("[.]");
				for (String field : fields) {
					int i = Integer.parseInt(field);
					System.out.print(sentences.get(i).replaceFirst("^[ ]*","") + ". ");
				}
			} catch (Exception e) {
				System.err.println(e);
			}
			System.out.println();
		}
	}
	
	public static Pair<List<String>,Map<String,Integer>> getSentences(String string) {				
		Map<String,Integer> map = CollUtils.map();
		List<String> result = CollUtils.list();
		String current = "";
		int k = 0;
		for (String line : IO.i(string)) {
			if (line.length() > 0) {
				// Mr. and Mrs. become Sr, so their dots do not end a sentence.
				line = line.replaceAll("(Mr.?[.])", "Sr");
				line = line.replaceAll("[\"]", "");
				String[] fields = line.split("[.?]", -1);
				if (fields.length == 1) {
					current += " " + fields[0];
				} else {
					fields[0] = current + " " + fields[0];
					for (int i = 0; i < fields.length - 1; i++) {
						String stuff = fields[i].toLowerCase();
						result.add(stuff);
						// Keys drop all spaces, and a repeated sentence keeps its latest index.
						map.put(stuff.replaceAll(" ", ""), result.size() - 1);
						// Stops after the 302nd sentence, because k is tested before it is
						// incremented.
						if (k++ > 300)
							return Pair.makePair(result, map);
					}
					current = fields[fields.length - 1];
				}
			}
		}
		
		return Pair.makePair(result, map);

	}
}
