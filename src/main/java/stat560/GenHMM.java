/*
 * Simulates 200 observations from a two-state hidden Markov model whose states nearly always
 * alternate, with emissions Normal(0,1) and Normal(7,2). It prints the chain's stationary
 * distribution, prints the observations as an R assignment, and saves their histogram.
 */
package stat560;

import fig.prob.SampleUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.math.PlotHistogram;
import nuts.util.MathUtils;

public class GenHMM {
  
  public static void main( String[]  args ) {
    double[][] transition = new double[][] {
  	{ 0.1, 0.9 },
  	{ 0.9, 0.1 }
    };
    System.out.println( Arrays.toString( MathUtils.findStatDistn( transition ) ) );

    List<KS.Distrib> distribs = new ArrayList<KS.Distrib>();
    distribs.add( new KS.Normal( 0, 1 ) );
    distribs.add( new KS.Normal( 7, 2 ) );
    
    Random rand = new Random( 1 );
    List<Double> list = new ArrayList<Double>();
    // The chain starts in state 0 and takes a transition before the first emission, so the first
    // observation comes from row 0's draw.
    int pHidden = 0;
    int nObs = 200;
    for( int i = 0; i < nObs; ++i ) {
      double[] cur = transition[ pHidden ];
      pHidden = SampleUtils.sampleMultinomial( rand, cur );
      double cobs = distribs.get(pHidden).sample( rand );
      list.add( cobs );
    }
    
    // Swaps the list's brackets for parentheses so the output reads as an R c(...) vector.
    System.out.println( "'x' <-\nc" + list.toString().replace( '[', '(' ).replace( ']', ')' ) + "\n'N' <-\n" + nObs );
    
    PlotHistogram ph = new PlotHistogram();
    ph.addPoints( list );
    ph.savePlot( new File( "obs.pdf" ) );
    
  }
  
}
