/*
 * Weights of the HL model kept between runs.
 */
package goblin;

import fig.basic.IOUtils;

import java.io.ObjectInputStream;

import nuts.util.Counter;

public class HLParamsUpdater {

	/** The feature weights serialized at the path. */
	@SuppressWarnings("unchecked")
	public static Counter<Object> restoreCounter(String path) {
		try {
			ObjectInputStream in = IOUtils.openBinIn(path);
			Counter<Object> result = (Counter<Object>) in.readObject();
			in.close();
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
