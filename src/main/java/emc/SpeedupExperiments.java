/*
 * Measures how the particle count per node affects work for every allocation scheme, running a
 * full in-process SimulateEMC for M = 2, 4, … 2^iter nodes with Km particles each. Each run makes
 * one propagate and resampleAndAllocate call per remaining kernel iteration. It then writes the
 * row "M K speedup scheme", where speedup is computed from reconstruction counts in the shared
 * EntangledStatistics singleton. The singleton is reset after each row so counts do not carry
 * over.
 */
package emc;

import ev.ex.GetPhylogeneticKernel;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import monaco.process.ProcessSchedule;

import nuts.io.IO;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

public class SpeedupExperiments implements Runnable {

  @Option(required = true) public int numTaxa;
  @Option(required = true) public int numSites;
  @Option public String datafile=null; // work on real sequence data if specify the datafile
  @Option(required = true) public int iter;
  @Option(required = true) public int Km;
  /**
   * Each run draws fresh int seeds from these, so runs differ from each other while the whole
   * experiment repeats for a given option value.
   */
  @Option(required = true) public Random seed1 = new Random(1);
  @Option(required = true) public Random seed2 = new Random(1);
  
  @Option(required = true) public String outputpath;  // Specify folder to save the result
  
	
  public void run() {
		
	SimulateEMC.Allocation [] schemes={SimulateEMC.Allocation.FirstOpen, SimulateEMC.Allocation.MostAvailable, SimulateEMC.Allocation.Random,SimulateEMC.Allocation.Chaos};
	
	PrintWriter writer=null;
	try {
    	// String concatenation puts the text "null" in the file name when no datafile is given.
    	writer = new PrintWriter(new File(outputpath+"/"+datafile+"_"+SpeedupExperiments.class.getName() + ".txt"));
		writer.println("M K Speedup Allocation");
		for (int j=0; j<schemes.length;j++) {
		  // Set before the nodes are built because LocalGenealogy.resample reads this static
		  // field.
		  SimulateEMC.scheme = schemes[j];
	      for(int i=1; i<=iter; i++) {
	       // Example: i=3 and Km=4 give M=8 nodes and K=32 particles in total.
	       int M =(int) Math.pow(2,i);
		   int K = Km*M;
		   LogInfo.logs("M="+M + " " + schemes[j]); 
	       ParticleKernel<PartialCoalescentState> kernel;
	       if (datafile ==null) {
	           kernel = GetPhylogeneticKernel.getPhyloKernel(numTaxa, numSites);
	       } else {
	           kernel = GetPhylogeneticKernel.getPhyloKernel(numTaxa, "data/" + datafile); 
	       }
	       ParticleFilter.ParticleProcessor<PartialCoalescentState> processor = new ParticleFilter.DoNothingProcessor<PartialCoalescentState>();
	       ProcessSchedule schedule = null;
	       // The number of generations left from the initial state sets how many rounds the loop
	       // runs.
	       int R = kernel.nIterationsLeft(kernel.getInitial());

	      /* init simulate class*/
           SimulateEMC<PartialCoalescentState> emc1 = new SimulateEMC<PartialCoalescentState>(K, M, Km, seed1.nextInt(), seed2.nextInt(), kernel, processor,schedule);
       
           /* run the simulation*/ 
	       for(int r=0; r<R; r++) {
	         emc1.propagate();
	         emc1.resampleAndAllocate();
           }

	       /* Obtain the reconstruction statistics*/
	       Pair<Double,Integer> reconstructionStat = EntangledStatistics.getEntangledStatistics().getReconstructionStat();
  	       double totalReconstructions = reconstructionStat.getFirst();
  	       // Example: R=10, K=32 and 160 reconstructions give ratio 1.5, so the speedup written
  	       // for M=8 is about 5.33.
  	       double ratio = 1 + (totalReconstructions / (R*K));
	       LogInfo.logs(  M + " " + K + " " +(M/ratio)+ " " + schemes[j].toString());
	       writer.println(M + " " + K + " " +(M/ratio)+ " " + schemes[j].toString());
	       
  	       // reset to 0 for future experiment runs
  	       EntangledStatistics.getEntangledStatistics().reset();
         }
	  }
	} catch (IOException ex) {

		LogInfo.logs(ex);
	} finally { 
	  if (writer !=null) 	writer.close();
	}
  }


  public static void main(String[] args) {
    IO.run(args, new SpeedupExperiments());
  }
}
