/*
 * Inference model settings. recombRate is not an option: it stays NaN until PediMain divides the
 * simulator rate by recombPenalty.
 */
package pedi.main;

import fig.basic.Option;

public class PedigreeModelOptions {
  public double recombRate = Double.NaN;
  
  @Option
  public double uniformAlleleFrequency = 0.5;
  
  @Option
  public boolean useIndepMarker = false;
  
  @Option
  public double recombPenalty = 100000;
  
  @Option 
  public boolean useUniformFounderFreq = false;
  
  public boolean useIndepMarkers() { return useIndepMarker; }

  public void check() {}
  
}
