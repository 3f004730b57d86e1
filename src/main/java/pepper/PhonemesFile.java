/*
 * Loads a whitespace-separated table that maps a character to its list of class names, and looks
 * up fields by character and position.
 */
package pepper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nuts.io.IO;

public class PhonemesFile implements Iterable<Character> {
	private Map<Character, List<String>> entries = new HashMap<Character, List<String>>();
	private int numberOfPartitions = -1;
	public static PhonemesFile load(String path) throws IOException {
		
		PhonemesFile pf = new PhonemesFile();
		for (String line : IO.i(path)) {
			if (line.trim().length() == 0) continue;
			String[] fields = line.trim().split("\\s+|\\t+");
			// Overwritten on every non-blank line, so it holds the last such line's field count minus one, or -1
			// for an empty file.
			pf.numberOfPartitions = fields.length - 1;
			char currentCharacter = fields[0].charAt(0);
			List<String> classes = new ArrayList<String>();
			for(int i = 1; i<fields.length; i++)
				classes.add(fields[i]);
			// Only the first character of the first field is the key. A later line with the same
			// character replaces the earlier entry.
			pf.entries.put(currentCharacter, classes);
		}
		return pf;
	}
	/*
	 * Looks up a character in the phonemes file, and returns the 
	 * string rep of the feature specified by indexInFile.
	 * e.g. "I" --> "voiceless". 
	 */
	public String getField(char c, int indexInFile) {
		// find the String list corresponding to character c
		// return String number indexInFile, with white space removed
		List<String> entry = entries.get(c);
		if(entry == null) throw new RuntimeException("Entry not found for char " + c);
		// An index beyond the entry's fields throws IndexOutOfBoundsException from the list.
		return entry.get(indexInFile).replaceAll("\\s+","");
	}
	public Iterator<Character> iterator() {
		return entries.keySet().iterator();
	}
	public int getNumberOfPartitions() {
		return numberOfPartitions;
	}
}
