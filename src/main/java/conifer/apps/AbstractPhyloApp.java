package conifer.apps;

/** The base of the phylogenetic programs. */
public abstract class AbstractPhyloApp {
}
