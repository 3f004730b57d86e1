/*
 * Prints each dictionary line whose letters spell the given number on a phone keypad. matches
 * requires equal length and, position by position, that each letter's keypad digit equals the
 * number's character. getDialCodes fills the shared letter-to-digit map on first use.
 */
package fun;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nuts.io.IO;

public class MnemoPhone {
	public static void main(String[] args) throws IOException {
		if(args.length != 2) { System.out.println("Usage: <dictPath> <number>"); return; }
		char [] number = args[1].toCharArray();
		for(String line : IO.i(args[0])) {
			if(matches(number, line)) System.out.println(line);
		}
	}
	private static boolean matches(char[] number, String word) {
		// For example, "cab" matches 222 but not 2222.
		if(number.length != word.length()) return false;
		for(int i = 0; i < word.length(); i++) {
			if(number[i] != getDialCodeFor(word.charAt(i))) return false;
		}
		return true;
	}
	private static char getDialCodeFor(char c) {
		Character value = getDialCodes().get(c);
		// Characters outside lowercase a–z, such as capitals or apostrophes, map to char 0, so a
		// word containing them cannot match a digit string.
		if(value == null) return 0;
		return value;
	}
	private static Map<Character,Character> dialMap = new HashMap<Character,Character>();
	public static Map<Character,Character> getDialCodes() {
		if(dialMap.size() == 0) {
			dialMap.put('a', '2');
			dialMap.put('b', '2');
			dialMap.put('c', '2');
			dialMap.put('d', '3');
			dialMap.put('e', '3');
			dialMap.put('f', '3');
			dialMap.put('g', '4'); 
			dialMap.put('h', '4');
			dialMap.put('i', '4');
			dialMap.put('j', '5'); 
			dialMap.put('k', '5');
			dialMap.put('l', '5');
			dialMap.put('m', '6');
			dialMap.put('n', '6');
			dialMap.put('o', '6');
			dialMap.put('p', '7');
			dialMap.put('q', '7');
			dialMap.put('r', '7');
			dialMap.put('s', '7');
			dialMap.put('t', '8');
			dialMap.put('u', '8');
			dialMap.put('v', '8');
			dialMap.put('w', '9');
			dialMap.put('x', '9');
			dialMap.put('y', '9');
			dialMap.put('z', '9');
		}
		return dialMap;
	}

}
