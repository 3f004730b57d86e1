/*
 * Seed 1 makes the forest covers repeat from run to run.
 */
package pedi.factor;

import fig.basic.Option;

import java.util.Random;

public class PediMeasureFactoOptions {
	@Option
	public Random forestCoverRand = new Random(1);
}
