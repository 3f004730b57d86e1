package smc;

import fig.basic.IOUtils;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The machines of an entangled run, each a process, exchange their particles' log weights through
 * files in a directory they share: machine k writes weights.k.generation.file, then the empty
 * weights.k.generation.done.file, and waits for every other machine's done file. The directory
 * must hold no files of an earlier run.
 */
public class WeightCommunication {
	public static String commDirPath = "comm";

	private final int machineId, numMachines;

	public WeightCommunication(int machineId, int numMachines) {
		this.machineId = machineId;
		this.numMachines = numMachines;
		new File(commDirPath).mkdirs();
	}

	/**
	 * The log weights of all the particles: this machine's are those of logWeights that are not NaN,
	 * the others come from the other machines' files.
	 */
	public double[] exchange(int generation, double[] logWeights) {
		try {
			ObjectOutputStream out = IOUtils.openBinOut(path(machineId, generation, ".file"));
			out.writeObject(logWeights);
			out.close();
			new File(path(machineId, generation, ".done.file")).createNewFile();
			double[] result = logWeights.clone();
			for (int k = 0; k < numMachines; k++) {
				if (k == machineId) {
					continue;
				}
				File done = new File(path(k, generation, ".done.file"));
				while (!done.exists()) {
					Thread.sleep(1);
				}
				ObjectInputStream in = IOUtils.openBinIn(path(k, generation, ".file"));
				double[] theirs = (double[]) in.readObject();
				in.close();
				for (int i = 0; i < theirs.length; i++) {
					if (!Double.isNaN(theirs[i])) {
						result[i] = theirs[i];
					}
				}
			}
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String path(int machine, int generation, String suffix) {
		return commDirPath + "/weights." + machine + "." + generation + suffix;
	}
}
