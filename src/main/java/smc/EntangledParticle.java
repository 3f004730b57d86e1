package smc;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import nuts.math.Sampling;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

/**
 * Sequential Monte Carlo over N particles spread over machines, each a process that runs this with
 * its own machineId: machine k starts with config[0][k] particles and holds at most config[1][k].
 * A machine moves only its own particles, each move drawing from its particle's own seed
 * (EntangledRandom); the machines exchange the log weights (WeightCommunication), and from the same
 * shared draws all of them make the same resampling and the same allocation of the offspring to
 * machines (apart, so the particles do not depend on the machines). An offspring whose parent is held elsewhere, or a second copy of a parent, is rebuilt by
 * replaying its lineage from the initial state, so no state travels and no two particles share one.
 * Runs T generations (EntangledRandom); the processor gets this machine's particles, with their
 * weights normalized over all machines, at the last generation and at each generation the schedule
 * asks for; the schedule is told of every generation.
 */
public class EntangledParticle<S> {
	public static enum ParticleAllocationStyle {
		/** offspring go to free places on machines drawn at random */
		RANDOM,
		/** an offspring stays on its parent's machine while there is room, the others go where there is room */
		GREEDY
	}

	private final int machineId;
	/** parents.get(t)[j]: the particle of generation t that particle j of generation t + 1 descends from */
	private final List<int[]> parents = new ArrayList<int[]>();
	private int moves = 0, replayedMoves = 0, kept = 0, rebuilt = 0;
	private long waitMillis = 0;

	private EntangledParticle(int machineId) {
		this.machineId = machineId;
	}

	public static <S> EntangledParticle<S> run(ParticleKernel<S> kernel, ParticleFilter.ParticleProcessor<S> processor,
			EntangledRandom random, int machineId, int[][] config, int N, ParticleAllocationStyle style, ProcessSchedule schedule) {
		EntangledParticle<S> smc = new EntangledParticle<S>(machineId);
		WeightCommunication communication = new WeightCommunication(machineId, config[0].length);
		Random resampling = random.getSharedRandom(), allocation = new Random(resampling.nextLong());
		int T = random.getT();
		int[][] machineConfig = new int[config[0].length][];
		for (int k = 0; k < machineConfig.length; k++) {
			machineConfig[k] = new int[] {config[0][k], config[1][k]};
		}
		boolean greedy = style == ParticleAllocationStyle.GREEDY;
		int[] machine = DistributedSMC.place(new int[N], machineConfig, greedy, allocation);
		Map<Integer, S> states = new TreeMap<Integer, S>();
		for (int i = 0; i < N; i++) {
			if (machine[i] == machineId) {
				states.put(i, kernel.getInitial());
			}
		}
		for (int t = 0; t < T; t++) {
			double[] logWeights = new double[N];
			Arrays.fill(logWeights, Double.NaN);
			for (int i : states.keySet()) {
				Pair<S, Double> next = kernel.next(new Random(random.getSeed(t, i)), states.get(i));
				smc.moves++;
				states.put(i, next.getFirst());
				logWeights[i] = next.getSecond();
			}
			long start = System.currentTimeMillis();
			logWeights = communication.exchange(t, logWeights);
			smc.waitMillis += System.currentTimeMillis() - start;
			double max = Double.NEGATIVE_INFINITY, sum = 0.0;
			for (double logWeight : logWeights) {
				max = Math.max(max, logWeight);
			}
			List<Double> weights = new ArrayList<Double>();
			for (double logWeight : logWeights) {
				weights.add(Math.exp(logWeight - max));
				sum += weights.get(weights.size() - 1);
			}
			for (int i = 0; i < N; i++) {
				weights.set(i, weights.get(i) / sum);
			}
			ProcessScheduleContext context = new ProcessScheduleContext(t);
			if (t == T - 1 || (schedule != null && schedule.shouldProcess(context))) {
				for (int i : states.keySet()) {
					processor.process(states.get(i), weights.get(i));
				}
			}
			if (schedule != null) {
				schedule.monitor(context);
			}
			if (t == T - 1) {
				break;
			}
			int[] parent = DistributedSMC.parents(Sampling.efficientMultinomialSampling(resampling, weights, N), N);
			smc.parents.add(parent);
			int[] parentMachine = new int[N];
			for (int j = 0; j < N; j++) {
				parentMachine[j] = machine[parent[j]] + 1;
			}
			machine = DistributedSMC.place(parentMachine, machineConfig, greedy, allocation);
			Map<Integer, S> offspring = new TreeMap<Integer, S>();
			for (int j = 0; j < N; j++) {
				if (machine[j] == machineId) {
					S state = states.remove(parent[j]);
					if (state == null) {
						state = DistributedSMC.replay(kernel, random, smc.parents, t, parent[j]);
						smc.replayedMoves += t + 1;
						smc.rebuilt++;
					} else {
						smc.kept++;
					}
					offspring.put(j, state);
				}
			}
			states = offspring;
		}
		return smc;
	}

	public void printStatistics() {
		LogInfo.logs("machine=" + machineId + " moves=" + moves + " replayedMoves=" + replayedMoves + " kept=" + kept
				+ " rebuilt=" + rebuilt + " waitSeconds=" + waitMillis / 1000.0);
	}
}
