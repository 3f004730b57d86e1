/*
 * Identifies one vertex either by a taxon or by a sound change plus which end of it. It gives
 * these vertices a total order and value equality, so they can serve as sorted or hashed keys.
 */
package ru;

import goblin.Taxon;

import java.util.Objects;

/**
 * A vertex of the per-cognate graphical model: either a speciation point
 * (a taxon of the tree) or one end point of a sound change on a branch.
 */
public final class TreeLocation implements Comparable<TreeLocation> {
	public final Taxon speciationPoint;
	public final PCPPrototype.SoundChange localizedChange;
	/**
	 * Only meaningful for change points; the speciation-point constructor always sets it to false.
	 */
	public final boolean isBottomEndPointOfChange;

	public TreeLocation(Taxon speciationPoint) {
		this.speciationPoint = speciationPoint;
		this.localizedChange = null;
		this.isBottomEndPointOfChange = false;
	}

	public TreeLocation(PCPPrototype.SoundChange change, boolean isBottomEndPointOfChange) {
		this.speciationPoint = null;
		this.localizedChange = change;
		this.isBottomEndPointOfChange = isBottomEndPointOfChange;
	}

	public boolean isSpeciationPoint() {
		return speciationPoint != null;
	}

	public boolean isChangePoint() {
		return localizedChange != null;
	}

	@Override
	public int compareTo(TreeLocation o) {
		// Speciation points sort before every change point. Among change points the change decides
		// first, then the top end (false) sorts before the bottom end (true).
		if (isSpeciationPoint() != o.isSpeciationPoint())
			return isSpeciationPoint() ? -1 : 1;
		if (isSpeciationPoint())
			return speciationPoint.compareTo(o.speciationPoint);
		int c = localizedChange.compareTo(o.localizedChange);
		if (c != 0)
			return c;
		return Boolean.compare(isBottomEndPointOfChange, o.isBottomEndPointOfChange);
	}

	@Override
	public int hashCode() {
		return Objects.hash(speciationPoint, localizedChange, isBottomEndPointOfChange);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Compares the same three fields that hashCode combines, so equal locations hash alike.
		if (!(obj instanceof TreeLocation))
			return false;
		TreeLocation other = (TreeLocation) obj;
		return Objects.equals(speciationPoint, other.speciationPoint)
				&& Objects.equals(localizedChange, other.localizedChange)
				&& isBottomEndPointOfChange == other.isBottomEndPointOfChange;
	}
}
