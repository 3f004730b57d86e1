/*
 * Exercises the phoneme encodings: the toy and context-free toy ones, the real phonetic one, a
 * phoneme table read from a file, and the protein and RNA ones. Each test asks an encoding for its
 * counts, its mapping from characters to phone ids and equivalence classes, and its boundary
 * symbol '#'. Together they pin down where the boundary sits and what lookups return for
 * characters outside the alphabet.
 */
package pepper;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class EncodingsTest
{
  @Test public void toyAndContextFreeEncodings()
  {
    Encodings toy = Encodings.toyEncodings();
    assertEquals(4, toy.getNumberOfPhonemes());
    assertEquals(toy.getBoundaryPhoneId(), toy.char2PhoneId('#'));
    // A character outside the toy alphabet maps to -1 rather than raising an error.
    assertEquals(-1, toy.char2PhoneId('d'));
    assertEquals(3, toy.getNumberOfEqClasses());
    // b and c share a class while a stays apart from the boundary, which accounts for the three
    // classes counted above.
    assertEquals(toy.char2EqClassId('b'), toy.char2EqClassId('c'));
    assertNotEquals(toy.char2EqClassId('a'), toy.getBoundaryEqClassId());
    // Reads before the start or past the end of a word return the boundary phone, so edge contexts
    // need no special case: for "ab", both index -1 and index 2 give '#'.
    assertEquals(toy.getBoundaryPhoneId(), toy.charAt("ab", -1));
    assertEquals(toy.getBoundaryPhoneId(), toy.charAt("ab", 2));
    assertEquals(toy.char2PhoneId('b'), toy.charAt("ab", 1));
    // Parsing the printed form of an edit must give an equal edit, so toString and parseEdit stay
    // inverse to each other.
    Edit edit = Edit.parseEdit(toy, "a -> b a / boundary _ consonant");
    assertEquals(edit, Edit.parseEdit(toy, edit.toString()));

    Encodings ctxFree = Encodings.toyCtxFreeEncodings(2);
    // The ordinary characters are listed first and the boundary last, and all of them fall in a
    // single class.
    assertEquals(Arrays.asList('a', 'b', '#'), ctxFree.allChars().stream().toList());
    assertEquals(1, ctxFree.getNumberOfEqClasses());
  }

  @Test public void realEncodingHas95SymbolsBeforeTheBoundary() throws Exception
  {
    Encodings real = Encodings.realEncoding();
    // 96 symbols with the boundary at id 95, the last one, so every ordinary phone lies between 0
    // and 94.
    assertEquals(96, Encodings.allCharsInRealEnc().size());
    assertEquals(95, real.getBoundaryPhoneId());
    assertEquals(95, real.char2PhoneId('#'));
    for (char c : "aeiouptkmnsŋʃ".toCharArray())
      assertTrue(c + "", real.char2PhoneId(c) >= 0 && real.char2PhoneId(c) < 95);
    assertEquals("vowel", real.getEqClassDescription(real.char2EqClassId('ə')));
    assertEquals("consonant", real.getEqClassDescription(real.char2EqClassId('ŋ')));
    // Looking up "real" by name returns the very same instance.
    assertSame(real, Encodings.getEncoding("real"));
  }

  /** Blank lines and leading white space in a table are skipped. */
  @Test public void phonemesFileSkipsBlankLines() throws Exception
  {
    File table = File.createTempFile("phonemes", ".txt");
    Files.writeString(table.toPath(), "p\tbilabial\tconsonant\n\n  a\topen\tvowel\n");
    PhonemesFile pf = PhonemesFile.load(table.getPath());
    assertEquals("vowel", pf.getField('a', 1));
  }

  @Test public void proteinAndRnaEncodings() throws Exception
  {
    // Without the class flag the protein encoding has 21 phonemes; with it, phonemes fall into
    // three classes in which L and K differ.
    assertEquals(21, Encodings.proteinEncodings(false).getNumberOfPhonemes());
    Encodings protein = Encodings.proteinEncodings(true);
    assertEquals(3, protein.getNumberOfEqClasses());
    assertNotEquals(protein.char2EqClassId('L'), protein.char2EqClassId('K'));
    // The RNA indexer of non-gap characters lists A, C, G and U in that order.
    assertEquals("[A, C, G, U]", Encodings.rnaEncodings().nonGapCharactersIndexer().objects().toString());
    // Uses equals, so the name lookup and the factory must agree, while a context-free toy
    // encoding must not match.
    assertEquals(Encodings.rnaEncodings(), Encodings.getEncoding("rna"));
    assertNotEquals(Encodings.rnaEncodings(), Encodings.toyCtxFreeEncodings(4));
  }
}
