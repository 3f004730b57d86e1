package smc;

import fig.basic.LogInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;

/**
 *	This class implements the abstraction of the SMC algorithm.
 *
 *	It furnishes an interface through the model to generate particles
 *	by implementing M(t), and evaluateWeight for computing w(t)
 */

public class SMC <S> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int T;
	private final int N;
	private final Model<S> model;
	private final RandomGenerator random;
	
	// indexed as [n][t]
	private Particle[][] particles; 
	
	public SMC(int T, int N, Model<S> model) {
		this.T = T;
		this.N = N;
		this.model = model;
		this.random = new RandomGenerator(T);
		this.particles = new Particle[N][T];
	}
	
	public static <S> SMC<S> runSMC (int T, int N, Model<S> model){
		LogInfo.logs("Run SMC algorithm");
		SMC<S> instance = new SMC<S>(T, N, model);
		instance.generateParticles();
		return instance;
	}	
	

	private void generateParticles() {
		LogInfo.logs("Generating particles...");
		double norm = 0.0;
		List<S> xprev = new ArrayList<S>();

		// generate all the particles in t=0
		for (int n=0; n<N; n++) {			
			S sample = model.generateSample(random.getSeed(0, n), 0, xprev);
			double weight = model.evaluateWeight(0, xprev, sample);
			norm += weight;

			// create a particle p for a sample, weight at time t=0
			Particle<S> p = new Particle<S>(n, 0, weight, sample, null);
			particles[n][0] = p;
		}
		
		// generate all the particles for t=1... 
		for (int t=1; t<T; t++) {
			// all the ws' for current gen (for sampling)
			double weights[] = new double[N];
			for (int n=0; n<N; n++) {				
				// normalize the particles at t-1
				particles[n][t-1].normalize(norm);
				weights[n] = particles[n][t-1].getNormalizedWeight();
			}
			
			norm = 0.0;
			// ancestors are drawn from their own stream, apart from the seeds that generate the samples
			Random resampling = random.getReSamplingSeed(t);
			// again expand it over n
			for (int n=0; n<N; n++) {								
				// sample a ancestor for this n
				int sampledParent = RandomGenerator.discreteMultinomial(resampling, weights, 1.0);
				
				xprev = new ArrayList<S>();
				Particle<S> ancestor = particles[sampledParent][t-1];
				
				xprev.add(0, ancestor.sample);
				
				// now trace back all the samples up to the particle at t-1
				while (ancestor.parent!=null) {
					ancestor = ancestor.parent;
					xprev.add(0, ancestor.sample);
				}
				
				S sample = model.generateSample(random.getSeed(t, n), t, xprev);
				double weight = model.evaluateWeight(t, xprev, sample);
				norm += weight;

				// create a particle p for a sample, weight and parent
				Particle<S> p = new Particle<S>(n,t,weight,sample, particles[sampledParent][t-1]);
				particles[sampledParent][t-1].addChild(p);
				particles[n][t] = p;
			}
			
		}

	}

	public Particle<S> getParticle(int t, int n) {
		return particles[n][t];
	}
	
	public static class Particle<S> implements Comparable<Particle<S>> {
		public int id;
		public int time;
		public int machineId;
		public Particle<S> parent = null;
		public List<Particle<S>> children = CollUtils.list();
		public Long seed = null;
		public double weight;
		public double norm;
		public S sample = null;
		
		private HashMap<Integer, Integer> machineMap; // number of times a machineId occured in tree
		
		public static final int NO_PARENT = -1;
		
		public Particle(int id, int time, int machineId, double weight, S sample, Particle<S> parent) {
			this.id = id;
			this.time = time;
			this.machineId = machineId;
			this.sample = sample;
			this.weight = weight;
			this.parent = parent;
			machineMap = new HashMap<Integer, Integer>();
		}
		
		public Particle(int id, int time, int machineId, Particle<S> parent, long seed) {
			this.id = id;
			this.time = time;
			this.machineId = machineId;
			this.parent = parent;
			this.seed = new Long(seed);
			machineMap = new HashMap<Integer, Integer>();
		}
		
		public Particle(int id, int time, double weight, S sample, Particle<S> parent) {
			this.id = id;
			this.time = time;
			this.weight = weight;
			this.sample = sample;
			this.parent = parent;
		}
		
		public int getId() {
			return id;
		}
		
		public void addChild(Particle<S> child) {
			children.add(child);
		}
		
		public void normalize(double norm){
			this.norm = norm;
		}
		
		public void setRawWeight(double weight) {
			this.weight = weight;
		}
		
		public double getRawWeight() {
			return weight;
		}

		public double getNormalizedWeight() {
			if (norm>0.0)
				return weight/norm;
			throw new RuntimeException("Bad normalization factor");
		}

		public HashMap<Integer, Integer> getMachineMap() {
			return machineMap;
		}
		
		public boolean isDead() {
			return machineMap.isEmpty();
		}
		
		public void addMachine(int machineId){
			int value = 0;
			if (machineMap.containsKey(machineId))
				value = machineMap.get(machineId);
			value += 1;
			machineMap.put(machineId, value);
		}
		
		public boolean containsMachine(int machineId) {
			return machineMap.containsKey(machineId);
		}
		
		@Override
		public int compareTo(Particle<S> o) {
			if (time < o.time) {
				return -1;
			} else {
				if (o.time == time) {
					if (id == o.id) {
						return 0;
					} else if (id < o.id) {
						return -1;
					} else {
						return 1;
					}
				} else {
					return 1;
				}
			}
		}
		
		public boolean equals(Particle<S> o) {
			 if (this == o)  
		         return true; 
			 if (o.time==time && o.id==id) 
		         return true; 
			return false;
		}
	}
}
