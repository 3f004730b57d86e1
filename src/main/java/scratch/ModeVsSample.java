/*
 * Over 1000 rounds, sums the Gaussian log-probability of the fixed point 0.0 and of a fresh
 * zero-mean draw, then prints both totals; seed 1 makes runs repeatable.
 */
package scratch;

import fig.prob.Gaussian;

import java.util.Random;

public class ModeVsSample {

  public static void main(String [] args)
  {
    double logMode = 0;
    double logSample = 0;
    
    Random rand = new Random(1);
    
    for (int i = 0; i < 1000; i++)
    {
      logMode += Gaussian.logProb(0, 0.11, 0.0);
      logSample += Gaussian.logProb(0, 0.1, Gaussian.sample(rand, 0, 0.1));
    }
    
    System.out.println("logMode   = " + logMode);
    System.out.println("logSample = " + logSample);
  }
  
}
