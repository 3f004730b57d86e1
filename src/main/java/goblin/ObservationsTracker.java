package goblin;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The languages of a cognate tree whose words are observed. */
public class ObservationsTracker implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Set<Taxon> observed;

	public ObservationsTracker(List<Taxon> observed) {
		this.observed = new HashSet<Taxon>(observed);
	}

	public boolean isObserved(Taxon lang) {
		return observed.contains(lang);
	}
}
