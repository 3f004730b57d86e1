package conifer.exp;

/** Reconstructing the tree behind the data. */
public class TreeReconstructionExperiment implements Experiment {
}
