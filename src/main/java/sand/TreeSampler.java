/*
 * Samples a joint state assignment exactly over a tree of transition kernels, using backward
 * message passing followed by top-down draws. backward fills each node's backPrs once, children
 * first, and caches it. sample then draws each node's state from its parent's sampled state
 * weighted by backPrs, and recurses into the children. Nodes with one state, such as the
 * kernel-less root, are fixed at 0 without a draw.
 */
package sand;

import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.tui.FancyTreeRenderer;

/**
 * Performs vanilla belief propagation in a tree composed of sand.TransitionKernel's.
 * 
 */
public class TreeSampler {
	
	private final TransitionKernel kernel; // The first node has a null kernel
	private final List<TreeSampler> children;
	/**
	 * Per state, the product over children of the kernel-weighted sum of each child's backPrs; it
	 * is null until backward runs and is reused afterwards.
	 */
	private double[] backPrs = null;

	public TreeSampler(TransitionKernel kernel, List<TreeSampler> children) {
		this.kernel = kernel;
		this.children = new ArrayList<TreeSampler>();
		this.children.addAll(children);
	}

	public TreeSampler(TransitionKernel kernel) {
		this(kernel, new ArrayList<TreeSampler>());
	}

	public TreeSampler(List<TreeSampler> children) {
		this(null, children);
	}
	
	private void backward() {
		if (backPrs != null) return;
		backPrs = new double[nStates()];
		for (TreeSampler child : children) {
			child.backward();
		}
		// A node without children keeps the value 1 for every state. Example: child probabilities
		// 0.2 and 0.8 with child values 0.5 and 1 give 0.9 for that factor.
		for (int s = 0 ; s < nStates() ; s++) {
			double product = 1;
			for (TreeSampler child : children) {
				double sum = 0;
				for (int s2 = 0 ; s2 < child.nStates() ; s2++) {
					sum += child.kernel.pr(s, s2)*child.backPrs[s2];
				}
				product *= sum;
			}
			backPrs[s] = product;
		}
	}
	
	private TreeSample sample(TreeSampler parentNode, int parentSample, Random rand) {
		backward();
		int sample = 0;
		// Single-state nodes skip the kernel, so the root's parent state of -1 never reaches pr.
		if (nStates() > 1) {
			double[] prs = new double[nStates()];
			for (int s = 0 ; s < nStates() ; s++) {
				// The posterior up to a constant is the backward value times the probability from
				// the parent's state; NumUtils.normalize rescales it before the multinomial draw.
				prs[s] = backPrs[s] * kernel.pr(parentSample, s);
			}
			NumUtils.normalize(prs);
			sample = SampleUtils.sampleMultinomial(rand, prs);
		}
		List<TreeSample> childrenSamples = new ArrayList<TreeSample>();
		for (TreeSampler child : children) {
			childrenSamples.add(child.sample(this, sample, rand));
		}
		return new TreeSample(sample, childrenSamples);
	}
	
	public static class TreeSample {
		
		private final int sample;
		private final List<TreeSample> children;

		public TreeSample(int sample, List<TreeSample> children) {
			this.sample = sample;
			this.children = children;
		}
		
		public List<TreeSample> getChildren() {
			return Collections.unmodifiableList(children);
		}
		
		public int getSample() {
			return sample;
		}
		
		@Override
		public String toString() {
			return "" + sample;
		}
		
		public String deepToString() {
			final TreeSample root = this;
			return new FancyTreeRenderer(new FancyTreeRenderer.Populator() {
				@Override
				public Object populate() {
					add(root);
					populate(root);
					return root;
				}
				
				public void populate(TreeSample current) {
					for (TreeSample child : current.children) {
						add(child, current);
						populate(child);
					}
				}
			}).toString();
		}
	}
	
	public TreeSample sample(Random rand) {
		// Starts with no parent and state -1, so the top node must have a single state.
		return sample(null, -1, rand);
	}
	
	private int nStates() {
		if(kernel == null) return 1;
		return kernel.nNextStates();
	}
	
	public static void main(String[] args) {
		int truncation = (int) Math.pow(8, 4);
		int[] observations = {12, 9, 19, 17, 19, 13, 10, 8, 14, 11};
		TreeSampler sampler = null;
		TransitionKernel kernel = new TruncatedKernel(new PoissonKernel(), truncation);
		// Builds the chain from the last level down: each level takes its emission leaf and then
		// the previously built level as children, and level 1 uses the initial-distribution
		// kernel.
		for (int t = 9 ; t >= 1 ; t--) {
			List<TreeSampler> children = new ArrayList<TreeSampler>();
			TreeSampler observation = new TreeSampler(Kernels.emissionLikelihood(kernel, observations[t]));
			children.add(observation);
			if(t < 9) {
				children.add(sampler);
			}
			if(t == 1) {
				sampler = new TreeSampler(Kernels.initialDistKernel(kernel), children);
			} else {
				sampler = new TreeSampler(kernel, children);
			}
		}
		// A kernel-less root above the chain gives the top node a single state.
		sampler = new TreeSampler(Collections.singletonList(sampler));
		System.out.println("Starting to sample...");
		TreeSample sample = sampler.sample(new Random());
		System.out.println(sample.deepToString());
	}
}
