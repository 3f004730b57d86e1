/*
 * Runs a Kolmogorov–Smirnov goodness-of-fit test. dist measures the largest gap between a sample's
 * empirical CDF and a model CDF. pBrown turns that gap into an asymptotic p-value from the
 * Kolmogorov series. pMC estimates the same p-value by simulating samples from the model. Main
 * tests 100 draws of Gamma(1,1.2) against Gamma(1,1), and test1 compares the two p-values under a
 * true standard normal.
 */
package stat560;

import fig.basic.LogInfo;
import fig.exec.Execution;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.io.IO;
import nuts.math.PlotHistogram;
import nuts.util.MathUtils;

import org.apache.commons.math.MathException;
import org.apache.commons.math.distribution.GammaDistributionImpl;
import org.apache.commons.math.distribution.NormalDistributionImpl;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class KS {

  /**
   * One shared seeded generator feeds every sample call, so results repeat from run to run but
   * depend on call order.
   */
  public static Random rand = new Random( 1 );

  ////////////////////////////
  // distribution implementations

  public interface Distrib {
    public double cdfAt( double x );
    public double sample( Random rand );
  }

  public static class Uniform implements Distrib {
    public double cdfAt( double x ) {
      if( x <= 0 )
	return 0;
      if( x >= 1 )
	return 1.;
      return x;
    }
    public double sample( Random rand ) { return rand.nextDouble(); }
  }

  /**
   * The two fields are passed unchanged to the library CDF and to fig's sampler.
   */
  public static class Gamma implements Distrib {
    public final double shape;
    public final double rate;
    public Gamma( double shape, double rate ) {
      this.shape = shape;
      this.rate = rate;
    }
    public double cdfAt( double x ) {
      try {
	return new GammaDistributionImpl( shape, rate ).cumulativeProbability( x );
      }
      catch( MathException e ) {
	throw new RuntimeException();
      }
    }
    public double sample( Random rand ) { return fig.prob.Gamma.sample( rand, shape, rate ); }
  }

  public static class Normal implements Distrib {
    private final double mean, sd;
    public Normal( double mean, double sd ) {
      this.mean = mean;
      this.sd = sd;
    }
    public Normal() {
      this.mean = 0; this.sd = 1;
    }
    public double cdfAt( double x ) {
      try {
	return new NormalDistributionImpl( mean, sd ).cumulativeProbability( x );
      }
      catch( MathException e ) {
	throw new RuntimeException();
      }
    }
    public double sample( Random rand ) {
      return mean + sd * rand.nextGaussian();
    }
  }

  ////////////////////////////
  // main
  public static class Main implements Runnable {
    public void run() {
      double tol = 0.005;
      int nData = 100;
      
      Gamma generatingData = new Gamma( 1, 1.2 );
      Gamma nullHyp = new Gamma( 1, 1 );
      
      List<Double> observations = sample( generatingData, 100 );
      
      LogInfo.track( "Samples:", true );
      for( Double d : observations )
	LogInfo.logsForce(d);
      LogInfo.end_track();
      
      double observedDist = dist( observations, nullHyp );
      LogInfo.logsForce( "dist = " + observedDist );
      
      double ks = pBrown( observedDist, 100 );
      double mc = pMC( observedDist, 100, tol, nullHyp );
      
      LogInfo.logs( "KS:" + ks );
      LogInfo.logs( "MC:" + mc );
      
      PlotHistogram ph = new PlotHistogram();
      ph.addPoints( observations );
      ph.savePlot( new File(Execution.getFile("observations.pdf"))) ;
    }
  }
  public static void main( String[] args ) {
    IO.run( args, new Main() );
  }

  /**
   * For each sample size, averages |asymptotic − simulated| p-value over 100 samples and reports
   * it with its standard error.
   */
  private static void test1() {
    double tol = 0.005;

    Normal ndi = new Normal();
    for( int nData : new int[] { 10, 20, 40, 80, 160 } ) {
      SummaryStatistics disc = new SummaryStatistics();
      for( int rep = 0; rep < 100; ++rep ) {
	double point = dist( sample( ndi, nData ), ndi );
	double ks = pBrown( point, nData );
	double mc = pMC( point, nData, tol, ndi );  
	disc.addValue( Math.abs( ks - mc ) );
      }
      System.out.println( "" + nData + "\t" + disc.getMean() + " +/-" 
			  + ( disc.getStandardDeviation() / Math.sqrt( disc.getN() ) ) );
    }
    
    System.out.println();
    for( double x = 0.1; x < 2; x += 0.1 ) {
      System.out.println( bmPDF( x ) );
    }

  }
  
  /**
   * Sums the Kolmogorov distribution CDF series, sqrt(2π)/x · Σ exp(−(2k−1)²π²/(8x²)), stopping
   * early once a term drops below MathUtils.threshold or after 19 terms.
   */
  private static double bmPDF( double x ) {
    int maxIter = 20;
    double sum = 0;
    for( int k = 1; k < maxIter; ++k ) {
      double cur = Math.exp( - ( 2*k-1 )*(2*k-1) * Math.PI*Math.PI / (8*x*x) );
      sum += cur;
      if( cur < MathUtils.threshold )
	break;
    }
    return Math.sqrt(2 * Math.PI) / x * sum;
  }
  
  private static double pBrown( double dist, double n ) {
    // Scales the statistic by sqrt(n) before evaluating the series.
    return 1 - bmPDF( Math.sqrt( n ) * dist );
  }
  
  /**
   * Counts how often a fresh model sample has distance ≤ dist and returns one minus that rate.
   * Batches of 1000, 2000, 4000, … are pooled until twice the standard error falls below tol,
   * capped at 10 rounds.
   */
  private static double pMC( double dist, int n, double tol, Distrib d ) {
    SummaryStatistics stat = new SummaryStatistics();
    try {
      for( int outer = 0; outer < 10; ++outer ) {
	for( int iter = 0; iter < 1000 * Math.pow( 2, outer ); ++iter ) {
	  double sampledDist = dist( sample( d,n ), d );
	  stat.addValue( sampledDist <= dist ? 1. : 0. );
	}
	if( 2. * stat.getStandardDeviation() / Math.sqrt( stat.getN() ) < tol )
	  return 1 - stat.getMean();
      }
    }
    catch( Exception e ) {
      throw new RuntimeException();
    }
    System.out.println( "Warning: exceeded max iters in pMC" );
    return 1 - stat.getMean();
  }
  
  private static List<Double> sample( Distrib dist, int n ) {
    List<Double> result = new ArrayList<Double>();
    try {
      for( int i = 0; i < n; ++i )
	result.add( dist.sample( rand ) );
    }
    catch( Exception e ) {
      throw new RuntimeException();
    }
    return result;
  }

  /** distance in the KS test is the sup distance between the empirical and model CDFs */
  private static double dist( List<Double> empirical, Distrib dist ) {
    // Sorts the caller's list in place. At each point it checks the empirical CDF just before and
    // just after the step, i/n and (i+1)/n; for CDF values 0.3 and 0.9 with n=2, the gaps are 0.3,
    // 0.2, 0.4 and 0.1, giving 0.4.
    Collections.sort( empirical );
    
    double max = Double.NEGATIVE_INFINITY;
    double n = empirical.size();
    try {
      for( int i = 0; i < empirical.size(); ++i ) {
	{
	  double cur = Math.abs( i / n - dist.cdfAt( empirical.get( i ).doubleValue() ) );
	  if( cur > max )
	    max = cur;
	}
	{
	  double cur = Math.abs( ( i + 1. ) / n - dist.cdfAt( empirical.get( i ).doubleValue() ) );
	  if( cur > max )
	    max = cur;
	}
      }
      return max;
    }
    catch( Exception e ) {
      throw new RuntimeException();
    }
  }
}
