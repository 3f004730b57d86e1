/*
 * Saves a cognate set of ten identical two-leaf derivation trees under a temporary directory and
 * runs GMCreator there in a child JVM. Its whole output must be a single progress line "[10/10]"
 * followed by a time value.
 */
package ru;

import static org.junit.Assert.assertTrue;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.ObservationsTracker;
import goblin.Taxon;

import java.io.File;
import java.util.Arrays;

import nuts.util.Arbre;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.ChildJvm;

public class GMCreatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void timesSumProductOnEveryCognate() throws Exception {
		Taxon top = new Taxon("top"), bot = new Taxon("bot"), bot2 = new Taxon("bot2");
		CognateSet cs = new CognateSet();
		for (int i = 0; i < 10; i++) {
			Arbre<DerivationNode> tree = Arbre.arbre(new DerivationNode(top, "ab"), Arrays.asList(
					Arbre.arbre(new DerivationNode(bot, "ab", new Derivation(new int[] { 0, 1 }, "ab", "ab"))),
					Arbre.arbre(new DerivationNode(bot2, "a", new Derivation(new int[] { 0 }, "ab", "a")))));
			cs.addCognate(new CognateId("c" + i), tree, new ObservationsTracker(Arrays.asList(bot, bot2)));
		}
		// The file goes under data/large-austro.CognateSet relative to the child's working
		// directory, which is the temporary root.
		new File(tmp.getRoot(), "data").mkdir();
		CognateSet.saveCognateSet(cs, new File(tmp.getRoot(), "data/large-austro.CognateSet").getPath());
		String out = ChildJvm.out(tmp.getRoot(), "", GMCreator.class.getName());
		// The pattern accepts only the progress line with a time in digits, so any other printed
		// text fails.
		assertTrue(out, out.matches("\\[10/10\\]\\s+time:\\d+\\s*"));
	}
}
