package pepper.editmodel;

import fig.basic.IOUtils;
import fig.exec.Execution;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class Utils {

	/** The path of the named file in the execution directory, or the name itself without one. */
	public static String safeGetExecFilePath(String name) {
		String path = Execution.getFile(name);
		return path == null ? name : path;
	}

	public static void saveParamUpdater(ParamUpdater paramUpdater, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		try {
			oos.writeObject(paramUpdater);
		} finally {
			oos.close();
		}
	}
}
