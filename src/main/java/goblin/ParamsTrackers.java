/*
 * Supplies two serializable ParamsTracker implementations, plus helpers that write one to a file
 * with Java object serialization and read it back. ParamsTrackerMap holds a separate EditParam per
 * Taxon and rejects unknown taxa. HomoParamsTracker returns one EditParam whatever taxon is asked
 * for. The main method restores a saved tracker and prints the EditParam for one named language.
 */
package goblin;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import nuts.io.IO;

import pepper.Encodings;
import pepper.editmodel.EditParam;
import pepper.editmodel.PhonemeModel;

public class ParamsTrackers {

	public static class ParamsTrackerMap implements ParamsTracker {
		private static final long serialVersionUID = 1540199549463382415L;
		private Map<Taxon, EditParam> params = new HashMap<Taxon, EditParam>();
		private PhonemeModel rootPhonemeModel;
		private Encodings enc;

		public ParamsTrackerMap(final Map<Taxon, EditParam> params,
				final PhonemeModel rootPhonemeModel) {
			assert params.size() > 0;
			this.params.putAll(params);
			// Encodings come from whichever value the HashMap iterates first. With an empty map
			// this throws NoSuchElementException when assertions are disabled.
			this.enc = params.values().iterator().next().getEncodings();
			this.rootPhonemeModel = rootPhonemeModel;
		}

		public PhonemeModel getRootPhonemeModel() {
			return this.rootPhonemeModel;
		}

		public EditParam getEditParam(final Taxon lang) {
			// A taxon without an entry fails here with a RuntimeException that has no message,
			// rather than returning null.
			if (!params.containsKey(lang)) {
				throw new RuntimeException();
			} else {
				return this.params.get(lang);
			}
		}

		@Override
		public Encodings getEncodings() {
			return this.enc;
		}
	}

	static public class HomoParamsTracker implements ParamsTracker {
		private static final long serialVersionUID = 2L;
		private final EditParam editParam;
		private final PhonemeModel pm;

		public HomoParamsTracker(final EditParam editParam,
				final PhonemeModel pm) {
			this.editParam = editParam;
			this.pm = pm;
		}

		public HomoParamsTracker(final EditParam editParam) {
			// Builds the root PhonemeModel from the edit parameter's own encodings.
			this(editParam, new PhonemeModel(editParam.getEncodings()));
		}

		@Override
		public EditParam getEditParam(Taxon lang) {
			return this.editParam;
		}

		@Override
		public Encodings getEncodings() {
			return this.editParam.getEncodings();
		}

		@Override
		public PhonemeModel getRootPhonemeModel() {
			return this.pm;
		}
	}

	public static void saveParamsTracker(final ParamsTracker params,
			final String filePath) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(filePath);
		oos.writeObject(params);
		oos.close();
	}

	public static ParamsTracker restoreParamsTracker(final String filePath)
			throws IOException, ClassNotFoundException {
		ObjectInputStream ois = IOUtils.openBinIn(filePath);
		try {
			// A file holding some other serialized type fails this cast with ClassCastException.
			return (ParamsTracker) ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static void main(String[] args) throws IOException,
			ClassNotFoundException {
		// Expects the tracker path as the first argument and a language name as the second.
		ParamsTracker pm = restoreParamsTracker(args[0]);
		IO.so(pm.getEditParam(new Taxon(args[1])).toString());
	}

}
