package conifer.exp;

/** What a phylogenetic program is run to find out. */
public interface Experiment {
}
