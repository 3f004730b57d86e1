/*
 * Command-line options for data simulation. recombRate spreads the region's total length evenly
 * over markers: 150 cM over 1000 markers gives 1.5 / 1000 = 0.0015.
 */
package pedi.simulator;

import fig.basic.Option;

import java.util.Random;

public class DataSimulatorOptions {
  @Option
  public int nMarkers = 1000;
  @Option
  public double alleleFreq = 0.5;
  @Option
  public Random dataGenRand = new Random(1);
  @Option
  public double totalRegionCentiMorgans = 150;
  @Option
  public boolean useRealData = false;

  public double recombRate() {
    return (totalRegionCentiMorgans / 100) / nMarkers;
  }
}
