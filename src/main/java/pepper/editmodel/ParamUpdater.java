/*
 * Re-estimates the edit parameters in EM: holds the Dirichlet prior over the allowed rules and the
 * sampler that draws (or takes the mode of) the posterior parameters given edit counts.
 */
package pepper.editmodel;

import fig.basic.Option;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;

public class ParamUpdater implements Serializable {
	private static final long serialVersionUID = 1L;

	private final EditSampler sampler;

	private ParamUpdater(EditSampler sampler) {
		this.sampler = sampler;
	}

	/** Parameters sampled from the posterior given the counts of the edits seen. */
	public EditParam update(Counter<Edit> counts) {
		return sampler.sample(counts).getEditParameters();
	}

	public static class ParamUpdaterOptions {
		@Option(gloss = "Dirichlet prior weight of the rules x->x")
		public double alphaId = 1;
		@Option(gloss = "Dirichlet prior weight of each other rule")
		public double alphaEdit = 1;
		@Option(gloss = "Share alphaEdit among the rules of a context instead of giving it to each")
		public boolean projected = false;
		@Option(gloss = "Randomness of the parameter samples")
		public Random random = new Random(1);
	}

	public static class ParamUpdaterBuilder {
		private final ParamUpdaterOptions options;
		private final Encodings enc;
		private final List<Edit> rules;

		public ParamUpdaterBuilder(ParamUpdaterOptions options, Encodings enc, List<Edit> rules) {
			this.options = options;
			this.enc = enc;
			this.rules = rules;
		}

		public ParamUpdater createParamUpdater() {
			return new ParamUpdater(new EditSampler(options.random, new ConstrainedEditMDParametrization(
					enc, rules, options.alphaId, options.alphaEdit, options.projected)));
		}
	}
}
