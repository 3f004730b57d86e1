/*
 * Inverts Steg: each standard-input line of sentences becomes the dot-joined indices those
 * sentences have in the file.
 */
package steg;

import fig.basic.Pair;
import fig.basic.StrUtils;

import java.util.List;
import java.util.Map;

import nuts.io.IO;
import nuts.util.CollUtils;

public class Unsteg {	
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("One argument: a text file");
			return;
		}
		
		Pair<List<String>,Map<String,Integer>> pair = Steg.getSentences(args[0]);
		Map<String,Integer> inverseMap = pair.getSecond();
				
		for (String line : IO.si()) {
			// Spaces are removed to match the space-free map keys, and under the Map contract a
			// sentence not in the map prints as null.
			line = line.replaceAll(" ", "");
			String[] fields = line.split("[.]");
			List<String> result = CollUtils.list();
			for (String field : fields) {
				result.add(inverseMap.get(field) + "");
			}
			System.out.println(StrUtils.join(result, "."));
		}
	}
}
