/*
 * Saves the simple cognate set built by PCPPrototype, runs its main on that file, and reads back
 * the score files written for branches bot and bot2. Each file must score exactly two sound
 * changes, with log-scores matching the hand-worked values below.
 */
package ru;

import static org.junit.Assert.assertEquals;

import fig.exec.Execution;
import goblin.CognateSet;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nuts.io.IO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCPPrototypeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scoresEachSoundChangeOnEachBranch() throws Exception {
		File file = new File(tmp.getRoot(), "simple.CognateSet");
		CognateSet.saveCognateSet(PCPPrototype.createSimpleCognateSet(), file.getPath());
		PCPPrototype.main(new String[] { "-cognateFile", file.getPath() });
		for (String branch : new String[] { "bot", "bot2" }) {
			Map<String, Double> scores = new HashMap<String, Double>();
			// Each line holds a rule labelled with its branch, a tab, then the score.
			for (String line : IO.f2l(new File(Execution.getFile(branch)))) {
				String[] f = line.split("\t");
				scores.put(f[0], Double.parseDouble(f[1]));
			}
			assertEquals(2, scores.size());
			// by hand: log(1.0001) + log((1.00901 + 0.0001 * 91.1) / 1.0001) + log(0.1)
			assertEquals(-2.28463, scores.get(". > b@" + branch), 1e-4);
			// by hand: log(1.0001) + log((0.1091 + 0.0001 * 1.109) / 1.0001) + log(1)
			assertEquals(-2.21447, scores.get("b > .@" + branch), 1e-4);
		}
	}
}
