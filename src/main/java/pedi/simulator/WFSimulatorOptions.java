/*
 * Command-line options matching the arguments of WFSimulator.simulate, plus a render flag. The
 * generator is seeded with 1, so defaults repeat across runs.
 */
package pedi.simulator;

import fig.basic.Option;

import java.util.Random;

public class WFSimulatorOptions {
  @Option
  public int nGenerations = 10;
  @Option
  public int halfPopSize = 5;
  @Option
  public double fractionTypedParents = 0.2;
  @Option
  public Random wfPedigreeRand = new Random(1);
  @Option
  public boolean monogamous = true;
  @Option
  public boolean render = false;
}
