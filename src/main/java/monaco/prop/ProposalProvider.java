package monaco.prop;

import java.util.Random;

/** Makes a proposal for a particle. */
public interface ProposalProvider<P> {
  public Proposal<P> proposal(Random rand, P particle);

  public String name();
}
