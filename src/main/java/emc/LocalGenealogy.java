/*
 * Keeps up to max particles for one node and moves them from one generation to the next. init
 * creates max generation-0 children under a root that holds the kernel's initial state.
 * generateSamples advances each particle with a Random seeded by StochasticMaps from the
 * particle's id. When a particle has no sample, its parent's state is rebuilt by replaying stored
 * seeds from the nearest ancestor that still has one. resample needs the weights generateSamples
 * returned, draws n picks, empties the list and refills it with next-generation clones through
 * allocate; processParticles then hands every sample and weight to the processor.
 */
package emc;

import fig.basic.Pair;

import java.util.List;
import java.util.Random;
import java.util.Stack;

import nuts.math.Sampling;
import nuts.util.CollUtils;
import nuts.util.Counter;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

/**
 * 
 * This class represents the genealogy of a particular node.
 * 
 */
public class LocalGenealogy<S> implements Genealogy<S> {

  /**
   * Local genealogy, a collection of EMC particle
   */
  private List<EMCParticle<S>> genealogy = CollUtils.list();
  private ParticleKernel<S> kernel;  
  private StochasticMaps maps;
  /**
   * max caps the list size checked by getCapacity and both allocate methods, while K and nodeId
   * are only forwarded to every EMCParticle built here.
   */
  private int K, max, nodeId;
  private boolean transferExperiment;
  private ParticleFilter.ParticleProcessor<S> processor;

  /**
   * Created only when transferExperiment is true, so it stays null otherwise and reconstruct
   * touches it only under that flag.
   */
  public TransferExperiment<S> te;

  /** 
   * Get ready to use the EMC
   */
  public LocalGenealogy(int nodeId,
                        int K, 
                        int max, 
                        ParticleKernel<S> kernel, 
                        StochasticMaps maps,
                        boolean transferExperiment,
                        ParticleFilter.ParticleProcessor<S> processor) {
    this.K = K;
    this.max = max;
    this.nodeId = nodeId;
    this.kernel = kernel;
    this.maps = maps;
    this.processor = processor;
    this.transferExperiment = transferExperiment;
    if(transferExperiment) te = new TransferExperiment<S>();
    // Runs last because init calls kernel.getInitial and needs K, max and nodeId already set.
    init();
    
  }
  
  private void init() {
    // The root takes generation -1 and weight 0, so for the first generation reconstruct(root)
    // finds a sample at once, returns it with T=0 and records no statistics.
    EMCParticle<S> root = new EMCParticle<S>(nodeId, -1, 0, K, max);
    root.setSample(kernel.getInitial(), 0);
    for(int k = 0; k < max; k++) {
      EMCParticle<S> p = new EMCParticle<S>(nodeId, 0, k, K, max);
      p.setParent(root);
      // The list size equals k at each step, so this appends in index order 0..max-1.
      genealogy.add(k, p);
    }    
  }

  /**
   * Uses the particle's own sample when allocate copied one, else rebuilds the parent's state. The
   * weights come back in list order, which resample relies on when it maps sampled positions back
   * to particles.
   */
  public List<Double> generateSamples(long r) {
    EMCNode.Loginfo("Generating samples..");
    List<Double> weights = CollUtils.list();
    // A fresh cumulative timer per call, so toString reports only the reconstruction time of the
    // latest generateSamples.
    reconstructionTimer = new Timer(true);
    numReconstructed = 0;
    for(EMCParticle<S> p : genealogy) {
      long id = p.getId();
      Pair<S,Double> transition = 
        kernel.next(new Random(maps.getSamplingSeed(id)), p.getSample() == null ? reconstruct(p.getParent()) : p.getSample());
      p.setSample(transition.getFirst(), transition.getSecond());
      // The particle now holds a sample, so a later reconstruct walking up through it stops here.
      p.setParent(null);

      weights.add(transition.getSecond());      
    }
    EMCNode.Loginfo("The last particle ID=" + genealogy.get(genealogy.size()-1).getId());
    EMCNode.Loginfo("This node generated samples for " + weights.size() + " particles.");
    EMCNode.Loginfo("This node reconstructed " + numReconstructed + " times.");
    return weights;
  }

  public int numReconstructed = 0;
  public Timer reconstructionTimer;
  /**
   * First, walk up the ancestors of the particle, collecting their seeds,
   * until an ancestor that still holds a sample is found.
   * Second, replay the kernel from that sample using the collected seeds.
   */
  @SuppressWarnings("unchecked")
  public S reconstruct(EMCParticle<S> p) {
    // Seeds are pushed from p upward and popped from the ancestor down, so the kernel replays in
    // generation order. Example: p and its parent lack samples and the grandparent has one; the
    // parent's seed is applied first, then p's, and T=2.
    numReconstructed++;

    reconstructionTimer.begin();
    Pair<S,Double> transition = null;
    Stack<Long> seeds = new Stack<Long>();
    S sample = null;
    EMCParticle<S> current = p;
    for(;current != null; current = current.getParent()) {
      if(current.getSample() != null) {
        sample = current.getSample();
        break;
      } else {
        seeds.push(current.getSeed());  
      }      
    }
    // Reaching a null parent means no ancestor on the chain held a sample, so the state cannot be
    // rebuilt.
    if (sample == null) {
      throw new RuntimeException();
    }
    
    double w = 0;
    int T = 0;
    while(!seeds.empty()) {
      transition = kernel.next(new Random(seeds.pop()), sample);
      sample = transition.getFirst();
      w = transition.getSecond();

      T++;
    }

    if(transferExperiment) {
      EMCNode.Loginfo("measure particle size.");
      te.measureSize(sample); 
    }

    reconstructionTimer.pause();
    // Statistics are recorded only when at least one replay step ran, keyed by the generation
    // after p's.
    if(T>0) {
      EntangledStatistics.getEntangledStatistics().setCoalescentStat(p.getGeneration()+1, T);
      EntangledStatistics.getEntangledStatistics().addReconstructionStat(T);
    }
    
    return sample;
  }

  public int getCapacity() {
    // Free slots left; this equals max right after resample empties the list.
    return max - genealogy.size();
  }  
  
  /**
   * Returns the particles this node could not keep so they can be placed elsewhere. Example: n=10
   * and max=8 gives two random rejects and eight local clones; under the Chaos scheme all n picks
   * are returned and nothing is cloned here.
   */
  public List<EMCParticle<S>> resample(long r, Random resampler, List<Double> weights, double localSum, int n) {
    EMCNode.Loginfo("Begin resampling... This node resamples " + n + " items.");

    // With n=0 the node keeps no particles until allocate(List, long) fills it.
    if(n == 0) {
      genealogy.clear();
      EMCNode.Loginfo("genealogy size=" + genealogy.size());
      return CollUtils.list();
    }

    EMCNode.Loginfo("localSum=" + localSum);

    // Rescale the weights by the local sum.
    List<Double> ww = CollUtils.list();
    // Example: weights 2 and 6 with localSum 8 become 0.25 and 0.75. A localSum of zero yields
    // non-finite values.
    for(int i = 0; i < weights.size(); i++) {
      ww.add(new Double(weights.get(i)/localSum));
    }
    

    // The second sampling step (taking n samples, with replacement, sampled from the target distribution at this node)
    Counter<Integer> counts = Sampling.efficientMultinomialSampling(resampler, ww, n);

    // Resample
    if(SimulateEMC.scheme == SimulateEMC.Allocation.Chaos ) {
      List<EMCParticle<S>> resampledParticles = CollUtils.list();
      // Count keys are positions in genealogy, valid only because the list has not changed since
      // generateSamples.
      for(Integer id : counts) {
        int numResampled = (int) counts.getCount(id);
        for(int j = 0; j < numResampled; j++) {
          resampledParticles.add(genealogy.get(id));
        }
      }
      genealogy.clear();
      if(n != resampledParticles.size()) throw new RuntimeException();

      return resampledParticles;
    }
    
    List<EMCParticle<S>> resampledParticles = CollUtils.list();
    for(Integer id : counts) {
      int numResampled = (int) counts.getCount(id);
      // Particles drawn zero times are skipped, so only drawn particles enter the list.
      if(numResampled <= 0) {
        continue;
      }
      EMCParticle<S> p = genealogy.get(id);
      for(int j = 0; j < numResampled; j++) {
        resampledParticles.add(p);
      }
    }
    genealogy.clear();

    List<EMCParticle<S>> rejectedParticles = CollUtils.list();
    // Measured against max because genealogy was just cleared, so at most max particles remain and
    // every allocate call below finds room.
    int rejected = Math.max(n - max, 0);
    int index = 0;
    while(rejected > 0) {
      /*
       * Randomly reject the particles that exceed this node's capacity.
       */
      index = resampler.nextInt(resampledParticles.size());
      rejectedParticles.add(resampledParticles.remove(index));
      rejected--;
    }
    
     /* Allocate by cloning */
    for(EMCParticle<S> p : resampledParticles) {
      allocate(p, r);
    }
    
    return rejectedParticles;
  }

  /**
   * Takes particles from the end of rejects, and each one's numResampled sets how many sample-less
   * children it gets. These children are rebuilt in generateSamples. Example: with room 3 and a
   * reject counting 5, three children are added, and the particle goes back onto rejects with
   * count 2 for a later call.
   */
  public void allocate(List<EMCParticle<S>> rejects, long r) {
    EMCNode.Loginfo(nodeId + " attempt to allocate rejected particles");
    if(genealogy.size() >= max) {
      EMCNode.Loginfo("this node reached the capacity: " + genealogy.size());
      return;
    }
    EMCNode.Loginfo("Room=" + (max-genealogy.size()));
    while(rejects.size() > 0 && max-genealogy.size() > 0) {
      EMCParticle<S> p = rejects.remove(rejects.size() - 1);
      int numResampled = p.getNumResampled();    
        
        EMCNode.Loginfo(p.getId() + " resampled=" + numResampled);
        while(genealogy.size() < max && numResampled > 0) {
          // The child's index is the current size, so indexes match list positions for resample.
          EMCParticle<S> np = new EMCParticle<S>(nodeId, r+1, genealogy.size(), K, max);
          np.setParent(p);
          genealogy.add(np);          
          numResampled--;
        } 
        if(numResampled > 0) {
          p.setNumResampled(numResampled);
          rejects.add(p);
        }
    }
  }  
  
  /**
   * Returns false when full. Otherwise the clone copies the parent's sample and weight when
   * present, so generateSamples steps from it without reconstructing.
   */
  public boolean allocate(EMCParticle<S> p, long r) {
    if((max-genealogy.size()) <= 0) return false;
    EMCParticle<S> np = new EMCParticle<S>(nodeId, r+1, genealogy.size(), K, max);
    np.setParent(p);
    if(p.getSample() != null) {
      np.setSample(p.getSample(), p.getWeight());
    }
    genealogy.add(np); 
    return true;
  }
  
  public void processParticles() {    
    EMCNode.Loginfo("Processing particles...");
    for(EMCParticle<S> p : genealogy) {
      // Every particle must hold a sample, so this may only run after generateSamples.
      if(p.getSample() == null) {
        EMCNode.Loginfo("sample is null");
        throw new RuntimeException();
      }
      processor.process(p.getSample(), p.getWeight());
    }    
  }

  @Override
  public String toString() {
    return "" + reconstructionTimer.cumulativeTimeInMinutes();
  }

  @Override
  public long getGenerations() {
    // Takes the generation of the first particle, so it needs a non-empty list.
    return genealogy.get(0).getGeneration();
  }
  
}
