/*
 * Sorts the non-blank lines of standard input by the integers they contain, compared as sequences.
 * The lines are printed one per line, or space-separated when oneLine is set.
 */
package tools;

import fig.basic.Option;
import fig.basic.Pair;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nuts.io.IO;
import nuts.util.CollUtils;
import nuts.util.LexicographicComparator;

public class SortTuple implements Runnable {
	@Option
	public boolean oneLine = false;
	
	public static void main(String[] args) {
		IO.runLight(args, new SortTuple());
	}

	public void run() {
		List<Pair<String,List<Integer>>> data = CollUtils.list();
		for (String line : IO.si()) {
			if (!line.matches("^\\s*$")) {
				// Splitting on non-digits can leave a leading empty string: "a10b2" gives "",
				// "10", "2". The blank test drops the empty string, so the key is [10, 2].
				String[] strs = line.split("[^0-9]+");
				List<Integer> groups = CollUtils.list();
				for (String str : strs) {
					if (!str.matches("^\\s*$"))
						groups.add(Integer.parseInt(str));
				}
				data.add(Pair.makePair(line, groups));
			}
		}
		Collections.sort(data, new Comparator<Pair<String,List<Integer>>>() {
			public int compare(Pair<String, List<Integer>> o1, 	Pair<String, List<Integer>> o2) {
				return LexicographicComparator.lexCompare(o1.getSecond(), o2.getSecond());
			}
		});
		String out = "";
		for (Pair<String,List<Integer>> datum : data) 
			out += datum.getFirst() + (oneLine ? " " : "\n");
		IO.so(out);
	}
}
