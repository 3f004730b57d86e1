package goblin;

import fig.basic.IOUtils;

import java.io.PrintWriter;

import pepper.editmodel.Utils;

public class EMMain {
	/** Inputs of the EM, as written by PrepareInitParam and PrepareEMData. */
	public String paramsInitPath, paramUpdaterPath, pelleniaPath, heldoutPath;

	/** Writes a statistic to the file of that name in the execution directory. */
	public static void dumpStat(String name, String content) {
		PrintWriter out = IOUtils.openOutHard(Utils.safeGetExecFilePath(name));
		out.print(content);
		out.close();
	}
}
