package emc;

import comm.Message;

import fig.basic.Parallelizer;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import monaco.process.ProcessSchedule;

import nuts.util.CollUtils;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

/**
 * Concurrency: The EMC is a form of MIMD (multiple instructions multiple data)
 * that requires communication between the nodes. The communication is broken
 * into two parts -- one for weight exchange -- the other for particle
 * allocation.
 * 
 * The second part requires design to address concurrency. We are interested in
 * the following: 1) Minimize the communication rounds volume 2) Fast
 * convergence 3) Simple implementation
 * 
 */
public class SimulateEMC<S> {
  /**
   * Nodes
   */
  private List<EMCNode<S>> nodes = CollUtils.list();
  /**
   * Message buffer between master thread and the slaves
   */
  private Message[] weightMsgs;
  /**
   * Total weight from each of the nodes
   */
  private double[] sums;
  /**
   * A counter/signal for concurrency, to make sure all threads are on the same page
   */
  private AtomicInteger numMsgs;
  /**
   * Dimensions
   */
  private int M, K;
  public static enum Allocation {FirstOpen, MostAvailable, Random, Chaos};
  public static Allocation scheme;

  public SimulateEMC(int K, 
                     int M, 
                     int Km, 
                     int seed1, 
                     int seed2, 
                     ParticleKernel<S> kernel, 
                     ParticleFilter.ParticleProcessor<S> processor,
                     ProcessSchedule schedule) {
    //initialize the node array
    weightMsgs = new Message[M];
    this.K = K;
    this.M = M; 
    for(int m = 0; m < M; m++) {
      EMCNode<S> n = new EMCNode<S>(m, "", 0, K, M, Km, seed1, seed2, kernel, false, processor, schedule);
      this.nodes.add(n);
    }
  }
  
  public void resampleAndAllocate() {
    numMsgs = new AtomicInteger(0);
    sums = new double[M];
    
    EMCNode.normalizeWeights(weightMsgs, sums, K);
    Parallelizer<Integer> para = new Parallelizer<Integer>(M);
    para.setPrimaryThread();
    para.process(CollUtils.ints(M), new Parallelizer.Processor<Integer>() { public void process(Integer m, int index, int total, boolean verbose){
        EMCNode<S> n = nodes.get(m);        
        n.resampleAndAllocate(weightMsgs, sums);
        // Naive barrier implementation
        numMsgs.addAndGet(1);
        while(numMsgs.get() < M) {
          Thread.yield();
        }        
    }});
  }  


  
  public void propagate() {
    numMsgs = new AtomicInteger(0);
    
    
    Parallelizer<Integer> para = new Parallelizer<Integer>(M);
    para.setPrimaryThread();
    para.process(CollUtils.ints(M), new Parallelizer.Processor<Integer>() { public void process(Integer m, int index, int total, boolean verbose){
        EMCNode<S> n = nodes.get(m);
        Message msg = n.propagate();
        weightMsgs[m] = msg;
        // Naive barrier implementation
        numMsgs.addAndGet(1);
        while(numMsgs.get() < M) {
          Thread.yield();
        }
    }});
  }   
  
  
}
