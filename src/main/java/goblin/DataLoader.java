package goblin;

import java.io.Serializable;

public class DataLoader {

	/** The true word of a held-out language in a cognate set. */
	public static class HeldoutEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		public final CognateId id;
		public final String trueReconstruction;

		public HeldoutEntry(CognateId id, String trueReconstruction) {
			this.id = id;
			this.trueReconstruction = trueReconstruction;
		}
	}
}
