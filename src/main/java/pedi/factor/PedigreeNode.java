package pedi.factor;

import pedi.Individual;

public class PedigreeNode {
	/**
	 * Individual the node refers to
	 */
	public final Individual i;
	
	/**
	 * Co-parent
	 */
	public final Individual i2;
	
	public final PedigreeNodeType type;
	public final int integerCode; // e.g. which parent or which allele etc, depending on the application
	private static final int UNASSIGNED = -1;


	// factory methods
	public static PedigreeNode createInheritanceNode(Individual individual) {
		return new PedigreeNode(individual,PedigreeNodeType.INHERITANCE,UNASSIGNED,null);
	}

	public static PedigreeNode createMarriageNode(Individual father, Individual mother) {
		return new PedigreeNode(father,PedigreeNodeType.MARRIAGE,UNASSIGNED,mother);
	}

	public static PedigreeNode createAlleleNode(Individual individual, int inheritedFrom) {
		return new PedigreeNode(individual,PedigreeNodeType.ALLELE,inheritedFrom,null);
	}

	public static PedigreeNode createRecombNode(Individual individual, int inheritedFrom) {
		return new PedigreeNode(individual,PedigreeNodeType.RECOMB,inheritedFrom,null);
	}

	public static PedigreeNode createHaplotypeNode(Individual individual) {
		return new PedigreeNode(individual,PedigreeNodeType.HAPLOTYPE,UNASSIGNED,null);
	}

	@Deprecated
	public static PedigreeNode createInheritanceNode(Individual individual, int inheritedFrom) {
		return new PedigreeNode(individual,PedigreeNodeType.INHERITANCE,inheritedFrom,null);
	}

	public static PedigreeNode createAllelePresenceNode(Individual individual, int code) {
		return new PedigreeNode(individual,PedigreeNodeType.ALLELE_PRESENCE,code,null);
	}

	public static PedigreeNode createExternalNode(PedigreeNodeType type, int code) {
		return new PedigreeNode(null,type,code,null);
	}

	public static PedigreeNode createDiseaseNode(int code) {
		return createExternalNode(PedigreeNodeType.DISEASE, code);
	}



	public static enum PedigreeNodeType {
		RECOMB, // recombination node. Contains which parent the node inherited from in integer code
		INHERITANCE, // inheritance node
		HAPLOTYPE, // haplotype for an individual
		ALLELE, // reference to an allele through its parent. Parent is known from individual field. Allele incoded in parent's local order in integerCode
		MARRIAGE, // marriage node between two individuals 
		ALLELE_PRESENCE, // indicator telling if the given parents allele is allele 0 or 1
		DISEASE, // external disease node
		;
	}

	private PedigreeNode(Individual individual, PedigreeNodeType type, int inheritedFrom,
			Individual partner) {
		super();
		this.i2 = partner;
		this.i = individual;
		this.type = type;
		this.integerCode = inheritedFrom;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((i == null) ? 0 : i.hashCode());
		result = prime * result + ((i2 == null) ? 0 : i2.hashCode());
		result = prime * result + integerCode;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PedigreeNode other = (PedigreeNode) obj;
		if (i == null) {
			if (other.i != null)
				return false;
		} else if (!i.equals(other.i))
			return false;
		if (i2 == null) {
			if (other.i2 != null)
				return false;
		} else if (!i2.equals(other.i2))
			return false;
		if (integerCode != other.integerCode)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	@Override
	public String toString() {
		return ""
				+ type +
				"(" +
				((i==null)?"":(" ind=" + i)) +
				((i2==null)?"":(" with=" + i2)) +				
				((integerCode==UNASSIGNED)?"":(" code=" + integerCode)) +
				" )";
	}

}
