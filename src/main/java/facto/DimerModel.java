package facto;

/**
 * Facto and inference for the dimer model
 */
public class DimerModel {
	
}
