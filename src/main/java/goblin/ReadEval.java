/*
 * Reads evaluation dumps from two reconstruction systems, keyed by cognate id, and compares them
 * entry by entry. read parses blocks made of an ID line, a TRUTH line and a line naming the
 * system, and closes each block at its LOSS line. readOld parses an older layout and has no ids of
 * its own, so it matches each entry to an id through the gold word of the first system's entries.
 * main keeps the ids both sides share and prints per-entry or CSV rows, then mean losses and a
 * paired t-test p-value.
 */
package goblin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.CollUtils;

import org.apache.commons.math.MathException;
import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.inference.TestUtils;

public class ReadEval {

	///////////////////
	// EVALUATION /////
	///////////////////

	public static class Evaluation {
		/**
		 * truth is the gold word, recon the system's reconstruction, and system the first token of
		 * the reconstruction line.
		 */
		public String truth, recon, system;
		public CognateId id;
		/**
		 * Recomputed from truth and recon when the entry is read; the number printed on the file's
		 * LOSS line is never parsed.
		 */
		public double loss;

		@Override
		public String toString() {
			return "ID " + id + "\n" + "TRUTH " + truth + "\n" + system + " "
					+ recon + "\n" + "LOSS " + loss;
		}
	}

	/**
	 * Only the token after a label is kept, so "TRUTH abc" gives "abc" and a bare "TRUTH" gives
	 * "". A later block with the same id replaces the earlier one.
	 */
	public static Map<CognateId, Evaluation> read(String file) {
		Map<CognateId, Evaluation> result = new HashMap<CognateId, Evaluation>();
		Evaluation cEval = new Evaluation();
		for (String line : IO.i(file)) {
			String[] fields = line.split("\\s+");
			if (fields[0].equals("ID"))
				cEval.id = new CognateId(fields[1]);
			else if (fields[0].equals("TRUTH"))
				cEval.truth = fields.length < 2 ? "" : fields[1];
			else if (fields[0].equals("LOSS")) {
				// Uses whatever truth and recon this block has gathered so far, so both lines must
				// come before LOSS.
				cEval.loss = BayesRiskMinimizer.levenshteinLoss.loss(
						cEval.truth, cEval.recon);
				result.put(cEval.id, cEval);
				// A fresh object keeps the stored entry from being changed by the next block.
				cEval = new Evaluation();
			} else if (!(line.equals("----") || line
					.matches("Average loss (per word).*"))) {
				// Any other line is read as "<system> <recon>"; a recon is kept only when the line
				// has exactly two tokens, otherwise it is empty.
				String recon = fields.length == 2 ? fields[1] : "";
				cEval.recon = recon;
				cEval.system = fields[0];
			}
		}
		return result;
	}

	public static Map<CognateId, Evaluation> readOld(String file,
			Collection<Evaluation> otherEval) {
		Map<CognateId, Evaluation> result = new HashMap<CognateId, Evaluation>();
		Evaluation cEval = new Evaluation();
		for (String line : IO.i(file)) {
			try {
				// The truth is the text captured after " : ", so "Correct word : abc" gives "abc".
				if (line.contains("Correct word"))
					cEval.truth = StringUtils
							.selectRegex("^[^:]* [:] (.*)$", line).get(0);
				else if (line.matches(".*System's reconstr.*dist.*"))
					cEval.recon = StringUtils.selectRegex(
							"^[^:]* [:] ([^.]+)\\s.*$", line).get(0);
				else if (line.matches(".*Initial baseline.*dist.*")) {
					cEval.loss = BayesRiskMinimizer.levenshteinLoss.loss(
							cEval.truth, cEval.recon);
					// The "Initial baseline" line closes a record; entries whose gold word matches
					// no entry of the other evaluation get a null id and are dropped.
					cEval.system = "OLD";
					cEval.id = findId(cEval.truth, otherEval);
					if (cEval.id != null)
						result.put(cEval.id, cEval);
					cEval = new Evaluation();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse failure stops the whole read and names the offending line.
				throw new RuntimeException("Bad line:" + line);
			}
		}
		return result;
	}

	/**
	 * Scans linearly; when several entries share the gold word, the first one met in iteration
	 * order wins and a warning is printed for each extra match.
	 */
	private static CognateId findId(String truth,
			Collection<Evaluation> otherEval) {
		CognateId result = null;
		for (Evaluation eval : otherEval) {
			if (eval.truth.equals(truth))
				if (result != null) {
					System.err
							.println("WARNING: Another cognate set had gold:"
									+ truth);
				} else
					result = eval.id;
		}
		return result;
	}

	public static void main(String[] args) throws IllegalArgumentException,
			MathException, IOException, ClassNotFoundException {
		if (args.length < 2) {
			System.out
					.println("goblin.ReadEval <path_to_sys_1> <path_to_sys_2> [o |s |d |v ]* [<path_to_.CognateSet>]");
			System.out.println("\t" + "o: second system treated as Old format");
			System.out.println("\t" + "s: Show only entries where syst 1 loss < syst 2 loss");
			System.out.println("\t" + "d: just Compare the keys (truth)");
			System.out.println("\t" + "v: output in csV format");
			return;
		}

		// Options
		boolean oOpt = Arrays.asList(args).contains("o");
		// Options are matched as whole arguments anywhere in args; "v" switches on CSV output.
		boolean sOpt = Arrays.asList(args).contains("s");
		boolean tOpt = Arrays.asList(args).contains("v");

		String f1 = args[0];
		String f2 = args[1];

		// CSV output and the "s" filter cannot be combined.
		if (tOpt && sOpt)
			throw new RuntimeException();

		Map<CognateId, Evaluation> evals1 = read(f1);
		// The old format needs the first system's entries to recover ids, so f1 has to be read
		// first.
		Map<CognateId, Evaluation> evals2 = oOpt ? readOld(f2, evals1.values())
				: read(f2);
		// Prints each id from either side with the systems that have it, e.g. "id\tsys_1sys_2",
		// and exits before any statistics.
		if (Arrays.asList(args).contains("d")) {
			for (CognateId key : CollUtils.union(evals1.keySet(),
					evals2.keySet()))
				IO.so(key
						+ "\t"
						+ (evals1.keySet().contains(key) ? "sys_1" : "")
						+ (evals2.keySet().contains(key) ? "sys_2" : ""));
			return;
		}

		CognateSet cs = null;
		// An optional last argument ending in ".CognateSet" adds each id's cognate set to the
		// detailed output.
		if (args[args.length - 1].matches(".*[.]CognateSet"))
			cs = CognateSet.restoreCognateSet(args[args.length - 1]);

		if (!evals1.keySet().equals(evals2.keySet()))
			System.err
					.println("WARNING: key sets (gold words) not equal... intersecting");

		Set<CognateId> inter = new HashSet<CognateId>(evals1.keySet());
		// Only shared ids are compared, and stat1 and stat2 are filled in the same loop, so their
		// values stay paired for the t-test.
		inter.retainAll(evals2.keySet());

		DescriptiveStatistics stat1 = new DescriptiveStatistics();
		DescriptiveStatistics stat2 = new DescriptiveStatistics();
		DescriptiveStatistics normstat1 = new DescriptiveStatistics();
		DescriptiveStatistics normstat2 = new DescriptiveStatistics();
		// The names come from an arbitrary entry; an empty map makes next() throw
		// NoSuchElementException.
		String sys1 = evals1.values().iterator().next().system; // first system
		String sys2 = evals2.values().iterator().next().system;
		if (tOpt) {
			IO.so("gloss,gold," + "\"" + sys1 + "\"," + "\"" + sys1 + "-dist\"" + ","
					+ "\"" + sys2 + "\"," + "\"" + sys2 + "-dist\"");
		}
		for (CognateId id : inter) {
			Evaluation eval1 = evals1.get(id);
			Evaluation eval2 = evals2.get(id);
			stat1.addValue(eval1.loss);
			stat2.addValue(eval2.loss);
			// Loss is normalized by gold length, so a loss of 2 on a 4-letter truth gives 0.5;
			// empty truths are skipped, so the normalized series can be shorter.
			if (eval1.truth.length() > 0)
				normstat1.addValue(eval1.loss / eval1.truth.length());
			if (eval2.truth.length() > 0)
				normstat2.addValue(eval2.loss / eval2.truth.length());
			if (tOpt) 
				IO.so("\"" + id + "\"" + ","
						+ eval1.truth + ","
						+ eval1.recon + "," +
						eval1.loss + "," +
						eval2.recon + "," +
						eval2.loss);
			else if (eval1.loss < eval2.loss || !sOpt)
				IO.so("Id:" + id + "\n" + "Truth:" + eval1.truth
										+ "\n"
										+ eval1.system + " " + eval1.recon
										+ " (" + eval1.loss + ")" + "\n"
										+ eval2.system + " " + eval2.recon
										+ " (" + eval2.loss + ")\n"
										+ (cs == null ? "" : cs.toString(id) + "\n")
										+ "----\n");
		}
		if (tOpt) {
			IO.so("AVERAGES,,," + 
					stat1.getMean() + ",,"
					+ stat2.getMean());
		} else {
			IO.so("\n");
			IO.so("Mean loss of " + sys1 + ":" + stat1.getMean() + " (norm:" + normstat1.getMean() + ")");
			IO.so("Mean loss of " + sys2 + ":" + stat2.getMean() + " (norm:" + normstat2.getMean() + ")");
			IO.so("p-value:"
					+ TestUtils.pairedTTest(stat1.getValues(), stat2.getValues()));
		}
	}

}
