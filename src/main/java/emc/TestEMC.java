/*
 * Starts one node of a distributed EMC over phylogenetic particles from command-line options. It
 * logs its settings and host name, builds the kernel, a tree-distance processor and the process
 * schedule, then launches an EMCNode that contacts the bootstrap address. monitor receives a
 * schedule context and, once the generation passes burn-in, fetches the experiments and the
 * processor's mean distances.
 */
package emc;

import conifer.apps.AbstractPhyloApp;
import conifer.apps.PhyloAppUtils;
import conifer.exp.Experiment;
import conifer.exp.TreeReconstructionExperiment;
import conifer.particle.PhyloParticle;

import ev.poi.processors.TreeDistancesProcessor;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Random;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import pty.smc.ParticleKernel;

public class TestEMC extends AbstractPhyloApp implements Runnable {

  @Option(required = true) public int K;
  @Option(required = true) public int M;
  @Option(required = true) public int max;
  @Option(required = true) public int nodeId;
  @Option(required = true) public int bootstrapPort;
  @Option(required = true) public String bootstrapIp;
  @Option(required = true) public Random seed1 = new Random(1);
  @Option(required = true) public Random seed2 = new Random(1);
  @Option public boolean transferExperiment = false;
  @Option public boolean dht = false;
  @Option public String datafile;
  

  private ParticleKernel<PhyloParticle> kernel;
  private TreeDistancesProcessor processor;


  public void run() {
    LogInfo.logs("Running TestEMC");
    LogInfo.logs("Node ID=" + nodeId);
    LogInfo.logs("bootstrap IP=" + bootstrapIp);
    LogInfo.logs("bootstrap port=" + bootstrapPort);
    LogInfo.logs("transfer experiment=" + transferExperiment);
    LogInfo.logs("DHT=" + dht);
    
    // A failed host-name lookup is only logged, and the node still starts.
    try { 
      InetAddress localhost = InetAddress.getLocalHost();
      String hostname = localhost.getHostName();
      LogInfo.logs("localhost=" + hostname);
    }catch(UnknownHostException e) {
        LogInfo.logs(e);
    }

    kernel = getKernel();
    processor = new TreeDistancesProcessor();
    // The schedule comes from the app's process options, with this app passed to getSchedule.
    ProcessSchedule schedule = allOptions.processOptions.getSchedule(this);
    EMCNode<PhyloParticle> emcNode = 
        new EMCNode<PhyloParticle>(nodeId, bootstrapIp, bootstrapPort, K, M, max, seed1.nextInt(), seed2.nextInt(), kernel, transferExperiment, processor, schedule);
    emcNode.launch();

  }

  /**
   * Work runs only after the generation exceeds burnIn, and any exception is rethrown wrapped in a
   * RuntimeException.
   */
  public void monitor(ProcessScheduleContext context) {
    int r = context.getGeneration();    
    LogInfo.logs("generation=" + r);
    // Monitor progress (Computes expensive statistics on trees)
    try {
      if(context.getGeneration() > this.allOptions.processOptions.burnIn) {
        List<Experiment> exps = getExperiments();
        // The cast requires the first experiment to be a TreeReconstructionExperiment; otherwise
        // the ClassCastException surfaces through the wrapper below.
        TreeReconstructionExperiment exp = (TreeReconstructionExperiment)(exps.get(0));
        
        processor.getMeanDistances();
        Object summary[] = {"generation", r};
      }
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public static void main(String[] args) {
    PhyloAppUtils.run(args, new TestEMC());
  }

}
