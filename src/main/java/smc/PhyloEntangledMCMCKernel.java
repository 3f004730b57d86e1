/*
 * Runs one machine's share of an entangled particle filter driven by a process schedule. At each
 * monitored generation it swaps tree-distance results with the other machines through files in a
 * shared directory. run sizes the config so that the last machine takes the remainder, takes T
 * from the kernel, and times EntangledParticle.run with a TreeDistancesProcessor and the schedule.
 * monitor serializes this machine's processor and then writes a done marker. Past burn-in it calls
 * unserialize, which waits for every machine's marker for that generation and adds their mean
 * distances into totalDistances.
 */
package smc;

import conifer.apps.AbstractPhyloApp;
import conifer.apps.PhyloAppUtils;
import conifer.exp.Experiment;
import conifer.exp.TreeReconstructionExperiment;

import ev.poi.processors.TreeDistancesProcessor;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.UnorderedPair;

import goblin.Taxon;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Random;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import nuts.util.Counter;

import pty.smc.PartialCoalescentState;
import pty.smc.ParticleKernel;

public class PhyloEntangledMCMCKernel extends AbstractPhyloApp implements Runnable {
	@Option(required=true)
	public int N;
	
	@Option(required=true)
	public int numMachines;
	
	@Option(required=true)
	public int machineId;
	
	@Option(required=true)
	public EntangledParticle.ParticleAllocationStyle allocationStyle;
	
	@Option(required=true)
	public Random rand1 = new Random(1);
	
	@Option(required=true)
	public Random rand2 = new Random(1);
	
	private TreeDistancesProcessor processor;
	private Timer timer = new Timer();
	private int T;
	private int burnIn;
	int numMonitored = 0;
	
	public static void main(String[] args) {
		PhyloAppUtils.run(args, new PhyloEntangledMCMCKernel());
	}

	@Override
	public void run() {
		timer.startTimer();
		LogInfo.logs("machine=" + machineId + " starting");
		
		// burnIn must be read before the run starts, because monitor compares generations against
		// it.
		burnIn = allOptions.processOptions.burnIn;
		
		int[][] config = new int[2][numMachines];
		int numParticlesPerMachine = N / numMachines;
		int sum = 0;
		// With N=10 and numMachines=3, machines 0 and 1 get 3 particles and machine 2 gets 10-6=4;
		// their capacities are ceil(3.3)=4 and ceil(4.4)=5.
		for (int k = 0; k < numMachines; ++k) {
			if (k == numMachines-1) // the last machine takes the remainder when N%numMachines != 0
				config[0][k] = (N - sum); 
			else 
				config[0][k] = numParticlesPerMachine;
			
			sum += config[0][k];
			config[1][k] = (int) Math.ceil(config[0][k]*1.1); // provide leg-room
		}
		LogInfo.logs("config=" + config[0][0]);
		LogInfo.logs("capacity=" + config[1][0]);
		
		
		ParticleKernel kernel = getKernel();
		
		T = kernel.nIterationsLeft(kernel.getInitial());
		LogInfo.logs("T=" + T);
		EntangledRandom eRandom = new EntangledRandom(machineId, N, T, rand1, rand2);
		processor = new TreeDistancesProcessor();
		
		ProcessSchedule schedule = allOptions.processOptions.getSchedule(this);
		
		@SuppressWarnings("unchecked")
		EntangledParticle<PartialCoalescentState> entangled = EntangledParticle.run(kernel, processor, eRandom, machineId, config, N, allocationStyle, schedule );
		
		entangled.printStatistics();
		timer.stopTimer();
		LogInfo.logs("numMonitorCalled=" + numMonitored);
		LogInfo.logs("totalSeconds="+timer.totalSeconds());
		LogInfo.logs("totalMinutes="+timer.totalMinutes());
	}

	@Override
	public void monitor(ProcessScheduleContext context) {
		numMonitored++;
		// stopTimer here and resumeTimer at the end bracket the file exchange, which keeps writing
		// and waiting out of the timed span.
		timer.stopTimer();
		LogInfo.logs("generation="+context.getGeneration());
		// For writing work done by this machine to the commDirPath -
		// a) Serialize processor & create done file, for rest of the machines to sum over them
		File file = new File(WeightCommunication.commDirPath + "/processor." + machineId + "." + context.getGeneration() + ".file");
		// The data file is written and closed before the done marker is created, so any machine
		// that sees the marker can read a complete processor.
		ObjectOutputStream oos = IOUtils.openBinOutEasy(file);
		try {
			oos.writeObject(processor);
			oos.close();
			file = new File(WeightCommunication.commDirPath + "/processor." + machineId + "." + context.getGeneration() + ".done.file");
			file.createNewFile();
		} 
		catch (Exception e) { throw new RuntimeException(e);}
		
		// b) Collect all Tree Distance processors & aggregate
		try {
			// Aggregation starts only strictly after burnIn; generations up to and including
			// burnIn are written but not summed.
			if (context.getGeneration()>burnIn) {
				unserialize(context.getGeneration());
			}
		} 
		catch (Exception ex) { throw new RuntimeException(ex);}

		timer.resumeTimer();		
	}

	Counter<UnorderedPair<Taxon, Taxon>> totalDistances = null;
	/**
	 * Visits the machines in id order, reads each one's processor for generation t and sums their
	 * mean-distance counters. That sum is then added into totalDistances, which builds up across
	 * generations.
	 */
	private void unserialize(int t) throws IOException, ClassNotFoundException {
		List<Experiment> exps = getExperiments();
		TreeReconstructionExperiment exp = (TreeReconstructionExperiment) exps.get(0);
		Counter<UnorderedPair<Taxon, Taxon>> distances = null;
		File doneFile = null;
		for (int k = 0; k < numMachines; ++k) {
			doneFile = new File(WeightCommunication.commDirPath + "/processor." + k + "." + t + ".done.file");
			// busy-wait until machine k has written its processor for generation t
			while (!doneFile.exists()) {}
			ObjectInputStream ois = IOUtils.openBinIn(new File(WeightCommunication.commDirPath + "/processor." + k + "."+t+".file"));
			TreeDistancesProcessor tdp = (TreeDistancesProcessor) ois.readObject();
			ois.close();
			Counter<UnorderedPair<Taxon, Taxon>> meanDistances = tdp.getMeanDistances();
			// The first machine's counter becomes the accumulator itself, so the later counters
			// are added into that deserialized object.
			if (distances==null) distances = meanDistances;
			else distances.incrementAll(meanDistances);
		}
		if (totalDistances == null) totalDistances = distances;
		else {
			// After the first generation, each new generation must strictly raise the largest
			// cumulative distance; if the maximum stays the same or drops, for example because all
			// added distances are zero, the method throws.
			double prevMax = totalDistances.max();
			totalDistances.incrementAll(distances);
			double currMax = totalDistances.max();
			if (prevMax >= currMax)
				throw new RuntimeException();
		}
		
		Object[] context = new Object[] {"generation", "cumulative" + t, "ticks", timer.getTicks()};
	}
	
}
