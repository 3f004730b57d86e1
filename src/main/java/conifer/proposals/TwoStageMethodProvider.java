/*
 * Chooses between two proposal providers for each particle. Particles that report a finite number
 * of remaining generations get proposals from the first provider until that count reaches zero.
 * Every other particle gets its proposal from the second. Both providers receive the same random
 * source and particle.
 */
package conifer.proposals;

import conifer.particle.FiniteGenerationParticle;
import conifer.particle.PhyloParticle;

import java.util.Random;

import monaco.prop.Proposal;
import monaco.prop.ProposalProvider;

/** Example of a 2 stage method proposal:
  use the first proposal while generations remain, and the second proposal in the last generation
  or for particles that do not track their generation */
public class TwoStageMethodProvider implements ProposalProvider<PhyloParticle> {
  private final ProposalProvider<PhyloParticle> firsts;
  private final ProposalProvider<PhyloParticle> seconds;

  public TwoStageMethodProvider(ProposalProvider<PhyloParticle> firsts, ProposalProvider<PhyloParticle> seconds){
    this.firsts = firsts;
    this.seconds = seconds;
  }

  @Override
  public Proposal<PhyloParticle> proposal(Random rand, PhyloParticle particle) {
    // particles without a generation count always use the second strategy
    if(!(particle instanceof FiniteGenerationParticle)){
      return seconds.proposal(rand, particle);
    } else {
      int nItersLeft = ((FiniteGenerationParticle) particle).nGenerationsLeft();
      // Only a count of exactly zero switches to the second provider; any other count, including a
      // negative one, keeps the first.
      if(nItersLeft == 0) return seconds.proposal(rand, particle);
      else return firsts.proposal(rand, particle);
    }
  }

  @Override
  public String name() {
    return "TwoStagesMethod";
  }
}
