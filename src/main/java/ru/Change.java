/*
 * Declares a change applied at a position in a word, using '.' as the gap symbol.
 */
package ru;

import java.util.Set;

public interface Change {
    public static final char GAP = '.';
    Character applyAt(char[] word);
    int[] context();
    Set<Character> activePhonemes(int index);
}
