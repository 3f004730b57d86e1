/*
 * Simulates a chain in which hidden states and observations come from one truncated Poisson
 * kernel, and prints each chain as a table. It then resamples the hidden states with
 * SandwitchSampler, conditioned on the observations. main repeats this for the requested number of
 * iterations. It averages (next - rateAdd) / previous over consecutive sampled states, which
 * estimates rateMultiplier. generate must run before toTable or createSampler, because both read
 * the arrays it fills.
 */
package sand;

import java.util.Random;

import nuts.tui.Table;

public class PoissonTest {
  /**
   * This is not final because main overwrites it from the arguments before any arrays are
   * allocated.
   */
  public static  int length = 5;
  
  public static final int truncation = 20;
  
  public static final TransitionKernel kernel = new TruncatedKernel(new PoissonKernel(), truncation);
  
  public static final Random rand = new Random(1);
  
  public int[] hiddenStates;
  public int[] observations;
  
  public static boolean useSecondOrder;

  public void generate() {
    hiddenStates = new int[length];
    observations = new int[length];
    
    // The chain starts at hidden state 0 instead of drawing a first state.
    hiddenStates[0] = 0;
    observations[0] = kernel.sample(hiddenStates[0], rand);
    
    for(int i = 1; i < length; i++) {
      // Each hidden state is drawn from the previous one, and each observation from the hidden
      // state at the same position, through the same kernel.
      hiddenStates[i]=  kernel.sample(hiddenStates[i-1], rand);
      observations[i]=  kernel.sample(hiddenStates[i], rand);
    }
    
  }
  
  /**
   * As an inner class, it reads the enclosing instance's current observations, so running generate
   * again changes its likelihoods.
   */
  public class Observed implements ObservedEmissionKernel {
    private final int t;
    public Observed(int t) {
      this.t = t;
    }
    @Override
    public int nStates() {
      return kernel.nCurrentStates();
    }
    @Override
    public double pr(int state) {
      return kernel.pr(state, observations[t]);
    }
  }
  
  public Table toTable() {
    Table table = new Table(new Table.Populator() {
      @Override public void populate() {
        set(0, 0, hiddenStates[0]);
        set(1, 0, "|");
        set(2, 0, observations[0]);
        // Row 0 holds hidden states in even columns with "--" between them, row 1 holds "|" links,
        // and row 2 holds observations; for example, length 3 fills columns 0 to 4.
        for(int t=1; t < length; t++) {
          set(0, 2*t-1, "--");
          set(0, 2*t, hiddenStates[t]);
          set(1, 2*t, "|");
          set(2, 2*t, observations[t]);
        }
      }
    });
    table.setBorder(false);
    return table;
  }
  
  @Override
  public String toString() {
    return toTable().toString();
  }

  public SandwitchSampler createSampler() {
    Observed[] observeds = new Observed[length]; 
    TransitionKernel[] transition = new TransitionKernel[length];
    for(int t=0; t < length; t++) {
      observeds[t] = new Observed(t);
      // The truncation of 20 matches the shared kernel that generate uses.
      transition[t] = new TruncatedKernel(new PoissonKernel(), truncation);
    }
    return new SandwitchSampler(transition, observeds, 1e-8, useSecondOrder);
  }
  
  public static void main(String[] args) {
    
    // Exactly five arguments are required; otherwise the usage line is printed and main returns.
    if(args.length != 5) {
      System.err.println("[n iters] [len of chain] [rate add] [rate mult] [use2ndOrder]");
      return;
    }
    
    useSecondOrder = Boolean.parseBoolean(args[4]);
    
    length = Integer.parseInt(args[1]);
    PoissonKernel.rateAdd  = Double.parseDouble(args[2]);
    PoissonKernel.rateMultiplier  = Double.parseDouble(args[3]);
    
    PoissonTest test =new PoissonTest();
    
    double nSamples = Integer.parseInt(args[0]);
    double sum = 0;
    double denom = 0;
    
    for(int i = 0; i < nSamples; i++) {
      test.generate();
      System.out.println(test.toString());
      SandwitchSampler sampler = test.createSampler();
      int[] sample = sampler.sample(rand).getLegacyHMMHiddenStates();
  
      for(int j=1; j < sample.length; j++) {
        // A previous state of 0 is skipped to avoid dividing by zero. For example, states 3 then 5
        // with rateAdd 2 add (5-2)/3 = 1.
        if(sample[j-1] == 0.0) continue;
        denom += 1.0;
        sum += (sample[j] - PoissonKernel.rateAdd) / sample[j-1];
      }
    }
    // If every previous state was 0, denom stays 0 and this prints NaN.
    System.out.println("Result: "+ ((sum / denom)));
    
  }

  /**
   * Applies the same estimate as main to a single sample; it returns NaN when no previous state is
   * nonzero.
   */
  public static double estimateMult(int[] sample) {
    double sum = 0;
    double denom = 0;
    for(int i=1; i < sample.length; i++) {
      if(sample[i-1] == 0.0) continue;
      denom += 1.0;
      sum += (sample[i] - PoissonKernel.rateAdd) / sample[i-1];
    }
    return (sum / denom);
  }
  
}
