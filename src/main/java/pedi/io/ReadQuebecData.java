/*
 * Converts a CSV pedigree table into pedigree-format lines, writing family 1, then the individual,
 * father, mother and sex columns of each row; no affection or allele columns are written.
 */
package pedi.io;

import fig.basic.IOUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import nuts.io.IO;

public class ReadQuebecData {
	public static final File quebecPedigree = new File("/Users/asmith/Documents/data/quebecPedigree/p540_gen_coded.csv");
	public static final File justGenealogy = new File("/Users/asmith/Documents/data/quebecPedigree/justGenealogy.ped");

	public static void main(String[] args) {
		PrintWriter out = IOUtils.openOutEasy(justGenealogy);
		// get a csv iterable
		for (Map<String,String> line : IO.iCSVMap(quebecPedigree)) {
			// With only five tokens, PedigreeFileReader skips the affection and parity checks and
			// stores an empty genotype.
			out.println("1 "+line.get("ind_coded")+" "+line.get("pere_coded")+" "+line.get("mere_coded")+" "+line.get("sexe"));
		}
		out.close();
	}

}
