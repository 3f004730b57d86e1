package pedi.baseline;

import fig.basic.IOUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import nuts.io.IO;

/**
 * Parametric linkage analysis with the external program merlin: writes its data, map and model
 * files next to the given pedigree file (one affection column, then one marker per site) and reads
 * the LOD score at each marker from its output table.
 */
public class Merlin {
	public static String runParametricMerlin(int nMarkers, File pedFile, File ratesFile, File outputDir,
			double diseaseAlleleFreq, double p0, double p1, double p2, String memlim) {
		outputDir.mkdir();
		File dat = new File(outputDir, "merlin.dat"), map = new File(outputDir, "merlin.map"), model = new File(outputDir, "merlin.model");
		PrintWriter out = IOUtils.openOutHard(dat);
		out.println("A disease");
		for (int m = 0; m < nMarkers; m++)
			out.println("M m" + m);
		out.close();

		List<String> rates = IO.f2l(ratesFile);
		out = IOUtils.openOutHard(map);
		out.println("CHROMOSOME MARKER POSITION");
		double position = 0;
		for (int m = 0; m < nMarkers; m++) {
			if (m > 0)
				position += -50 * Math.log(1 - 2 * Double.parseDouble(rates.get(m - 1).trim()));
			out.println("1 m" + m + " " + position);
		}
		out.close();

		IO.writeToDisk(model, "disease " + diseaseAlleleFreq + " " + p0 + "," + p1 + "," + p2 + " parametric\n");

		return IO.call("bash", "ulimit -v " + memlim + "\nexec merlin -d " + dat.getAbsolutePath() + " -p " + pedFile.getAbsolutePath()
				+ " -m " + map.getAbsolutePath() + " --model " + model.getAbsolutePath() + "\n", outputDir);
	}

	/**
	 * LOD column of the table under the POSITION LOD header, in marker order
	 */
	public static double[] parseDetailedParametricMerlinLODs(List<String> lines) {
		List<Double> lods = new ArrayList<Double>();
		boolean inTable = false;
		for (String line : lines) {
			String[] fields = line.trim().split("\\s+");
			if (!inTable) {
				inTable = fields.length >= 2 && fields[0].equals("POSITION") && fields[1].equals("LOD");
				continue;
			}
			if (fields.length < 2 || !fields[0].matches("-?[0-9.]+"))
				break;
			lods.add(Double.parseDouble(fields[1]));
		}
		double[] result = new double[lods.size()];
		for (int m = 0; m < result.length; m++)
			result[m] = lods.get(m);
		return result;
	}
}
