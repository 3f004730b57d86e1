package smc;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.Sampling;
import nuts.util.Counter;

import pty.smc.ParticleFilter;
import pty.smc.ParticleKernel;

/**
 * Sequential Monte Carlo with N particles spread over machines simulated in one process (machine k
 * holds machineConfig[k][0] particles, at most machineConfig[k][1]), for exactly T generations,
 * resampling after each. Every move draws from its particle's own seed (EntangledRandom), so a
 * machine that needs a particle it does not hold, or a second copy of one, rebuilds it by replaying
 * its lineage from the initial state; the one offspring left on its parent's machine takes the
 * parent's state over. States are never shared between particles. The work of a machine is the
 * number of kernel.next calls it makes. The processor gets the resampled particles of the last
 * generation.
 */
public class DistributedSMC<S> {
	public static enum ParticleOptimizationStyle {
		/** offspring go to free places on machines chosen at random */
		RANDOM,
		/** a machine keeps its particles' offspring up to its capacity, the others go where there is room */
		GREEDY
	}

	/** The generation being proposed, counted from 1 (annealing kernels read it). */
	public static int TIME;

	private static final Random rand = new Random(1);

	private final EntangledRandom seeds;
	private final int[] work;
	/** parents.get(t)[j]: the particle of generation t that particle j of generation t + 1 descends from */
	private final List<int[]> parents = new ArrayList<int[]>();

	private DistributedSMC(EntangledRandom seeds, int nMachines) {
		this.seeds = seeds;
		this.work = new int[nMachines];
	}

	public static <S> DistributedSMC<S> runDistributedSMC(int T, int N, ParticleKernel<S> kernel, int[][] machineConfig,
			ParticleFilter.ParticleProcessor<S> processor, ParticleOptimizationStyle style) {
		DistributedSMC<S> smc = new DistributedSMC<S>(new EntangledRandom(0, N, T, rand, rand), machineConfig.length);
		List<S> states = new ArrayList<S>();
		int[] machine = place(new int[N], machineConfig, false, rand);
		for (int i = 0; i < N; i++) {
			states.add(kernel.getInitial());
		}
		for (int t = 0; t < T; t++) {
			TIME = t + 1;
			double[] logWeights = new double[N];
			double max = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < N; i++) {
				Pair<S, Double> next = kernel.next(new Random(smc.seeds.getSeed(t, i)), states.get(i));
				smc.work[machine[i]]++;
				states.set(i, next.getFirst());
				logWeights[i] = next.getSecond();
				max = Math.max(max, logWeights[i]);
			}
			List<Double> weights = new ArrayList<Double>();
			for (int i = 0; i < N; i++) {
				weights.add(Math.exp(logWeights[i] - max));
			}
			int[] parent = parents(Sampling.efficientMultinomialSampling(rand, weights, N), N);
			smc.parents.add(parent);
			int[] parentMachine = new int[N];
			for (int j = 0; j < N; j++) {
				parentMachine[j] = machine[parent[j]] + 1;
			}
			int[] newMachine = place(parentMachine, machineConfig, style == ParticleOptimizationStyle.GREEDY, rand);
			boolean[] handedOver = new boolean[N];
			List<S> newStates = new ArrayList<S>();
			for (int j = 0; j < N; j++) {
				int p = parent[j];
				if (!handedOver[p] && newMachine[j] == machine[p]) {
					handedOver[p] = true;
					newStates.add(states.get(p));
				} else {
					newStates.add(replay(kernel, smc.seeds, smc.parents, t, p));
					smc.work[newMachine[j]] += t + 1;
				}
			}
			states = newStates;
			machine = newMachine;
		}
		for (S state : states) {
			processor.process(state, 1.0 / N);
		}
		return smc;
	}

	/** parent[j]: the particle that offspring j descends from, each particle taken as often as counted, in order. */
	static int[] parents(Counter<Integer> counts, int N) {
		int[] parent = new int[N];
		int j = 0;
		for (int i : counts) {
			for (int c = 0; c < counts.getCount(i); c++) {
				parent[j++] = i;
			}
		}
		return parent;
	}

	/** The state of particle p of generation t after its move, rebuilt from the initial state. */
	static <S> S replay(ParticleKernel<S> kernel, EntangledRandom seeds, List<int[]> parents, int t, int p) {
		int[] lineage = new int[t + 1];
		lineage[t] = p;
		for (int s = t; s > 0; s--) {
			lineage[s - 1] = parents.get(s - 1)[lineage[s]];
		}
		S state = kernel.getInitial();
		for (int s = 0; s <= t; s++) {
			state = kernel.next(new Random(seeds.getSeed(s, lineage[s])), state).getFirst();
		}
		return state;
	}

	/**
	 * Machines of the particles; parentMachine[j] is 1 + the machine of particle j's parent (0: none).
	 * Machines are filled up to their number of particles before any goes up to its capacity.
	 */
	static int[] place(int[] parentMachine, int[][] machineConfig, boolean greedy, Random rand) {
		int[] held = new int[machineConfig.length];
		int[] machine = new int[parentMachine.length];
		for (int j = 0; j < machine.length; j++) {
			int k = parentMachine[j] - 1;
			machine[j] = greedy && k >= 0 && held[k] < machineConfig[k][1] ? k : -1;
			if (machine[j] >= 0) {
				held[k]++;
			}
		}
		for (int j = 0; j < machine.length; j++) {
			for (int bound = 0; bound < 2 && machine[j] < 0; bound++) {
				List<Integer> free = new ArrayList<Integer>();
				for (int k = 0; k < held.length; k++) {
					if (held[k] < machineConfig[k][bound]) {
						free.add(k);
					}
				}
				if (!free.isEmpty()) {
					machine[j] = free.get(rand.nextInt(free.size()));
					held[machine[j]]++;
				}
			}
			if (machine[j] < 0) {
				throw new IllegalArgumentException("The machines hold fewer than " + machine.length + " particles");
			}
		}
		return machine;
	}

	/** The largest and the mean work of a machine. */
	public Pair<Double, Double> getStats() {
		double max = 0, total = 0;
		for (int w : work) {
			max = Math.max(max, w);
			total += w;
		}
		return new Pair<Double, Double>(max, total / work.length);
	}

	/** The number of kernel.next calls, replays included. */
	public int getNexts() {
		int total = 0;
		for (int w : work) {
			total += w;
		}
		return total;
	}
}
