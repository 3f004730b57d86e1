/*
 * Trains a maxent classifier on three tiny instances labeled cat or bear, then prints the labels
 * and log probabilities for an unseen input. NGramFE is a second extractor, for token lists, that
 * builds suffix n-gram features.
 */
package nuts.maxent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nuts.util.Counter;

/**
 * The aim of this class is to serve as testing ground for the maxent code.
 *
 */
public class MaxentClassifierTest {
	public static void main(String[] args) {
		LabeledInstance<String[],String> datum1 = new LabeledInstance<String[],String>("cat", new String[]{"fuzzy","claws","small"});
		LabeledInstance<String[],String> datum2 = new LabeledInstance<String[],String>("bear", new String[]{"fuzzy","claws","big"});
		LabeledInstance<String[],String> datum3 = new LabeledInstance<String[],String>("cat", new String[]{"claws","medium"});
		
		// Held out from training: both of its words appear in datum1, but never as this exact
		// pair.
		LabeledInstance<String[],String> datum4 = new LabeledInstance<String[],String>("cat", new String[]{"claws","small"});

		Counter<LabeledInstance<String[],String>> training = new Counter<LabeledInstance<String[],String>>();
		// Each training instance is counted once.
		training.incrementCount(datum1, 1);
		training.incrementCount(datum2, 1);
		training.incrementCount(datum3, 1);

		FeatureExtractor<LabeledInstance<String[],String>,String> featureExtractor = new FeatureExtractor<LabeledInstance<String[],String>,String>(){
			@Override
			public Counter<String> extractFeatures(LabeledInstance<String[], String> datum) {
				Counter<String> result = new Counter<String>();
				for(String feature : datum.getInput()) {
					// Each word is conjoined with the label, so datum1 yields fuzzy-cat, claws-cat
					// and small-cat, each with count 1.
					result.incrementCount(feature+"-"+datum.getLabel(), 1);
				}
				return result;
			}
			@Override
			public double regularizationFactor(String feature) {
				return 1;
			}
		};

		Collection labels = Arrays.asList(new String[]{"cat","bear"});
		// Every input gets the support {bear, cat}, in the order kept by the TreeSet inside.
		HomogeneousBaseMeasures<String[],String> fbm = new HomogeneousBaseMeasures<String[],String>(labels);
		MaxentClassifier<String[],String,String> maxent = MaxentClassifier.learnMaxentClassifier(fbm, training, featureExtractor);

		System.out.println(maxent.getLabels(datum4.getInput()));
		System.out.println(Arrays.toString(maxent.logProb(datum4.getInput())));
	}
	
	public static class NGramFE implements FeatureExtractor<LabeledInstance<List<String>,String>, String>{
		/**
		 * Generates a suffix n-gram feature of every order n for a document or sentence,
		 * each conjoined with the label.
		 */
		@Override
		public Counter<String> extractFeatures(LabeledInstance<List<String>, String> instance) {
			/* Important parts:
			 * 
			 * * Log the exact nature of the feature in a way that can be
			 *   recovered to analyze later.
			 * * Include label so there's a unique identifier for the
			 *   merged feature
			 *   (so there's a perspective at test time)
			 */
			Counter<String> newCounter = new Counter<String>();
			// For input [a, b, c] with label L this yields 1gram:[c]_L, 2gram:[b, c]_L and
			// 3gram:[a, b, c]_L, with one feature per suffix length. An empty input yields no
			// features.
			for(int n = 1; n<=instance.getInput().size(); n++) {
				List<String> previousWords = instance.getInput().subList(instance.getInput().size()-n, instance.getInput().size());
				String featureName = ""+n+"gram:"+previousWords.toString()+"_"+instance.getLabel();
				newCounter.incrementCount(featureName, 1);
			}
			return newCounter;
		}

		@Override
		public double regularizationFactor(String feature) {
			return 1.0;
		}
	}
}
