package goblin;

import fig.basic.IOUtils;

import goblin.DataLoader.HeldoutEntry;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The words of one language held out of the cognate sets, to be reconstructed. */
public class Heldout implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Taxon lang;
	private final List<HeldoutEntry> entries = new ArrayList<HeldoutEntry>();

	public Heldout(Taxon lang) {
		this.lang = lang;
	}

	public void addWordHeldoutEntry(CognateId id, String trueReconstruction) {
		entries.add(new HeldoutEntry(id, trueReconstruction));
	}

	public Taxon getLanguage() {
		return lang;
	}

	public List<HeldoutEntry> getEntries() {
		return entries;
	}

	public int size() {
		return entries.size();
	}

	/** heldout may be null (no held-out language); the file then holds null. */
	public static void saveHeldout(Heldout heldout, String path) throws IOException {
		ObjectOutputStream oos = IOUtils.openBinOut(path);
		oos.writeObject(heldout);
		oos.close();
	}
}
