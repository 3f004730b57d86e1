/*
 * Fits a two-dimensional mixture of unit-variance Gaussians by EM. The data is either sampled from
 * a true mixture built from xs, ys and pis, or read from geyser.txt, and in both cases the last
 * 20% is held out. run drives the work: it gets the data, calls plotData and init, then on each
 * iteration eStep fills posteriors, metrics are recorded against those posteriors, and mStep
 * builds the next parameters. The methods share state through fields: observedData,
 * trueIndicators, heldoutData, posteriors and the mins/maxs plot box.
 */
package stat560;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.NumUtils;
import fig.basic.Option;
import fig.basic.Pair;
import fig.exec.Execution;
import fig.prob.DiagMultGaussian;
import fig.prob.SampleUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import nuts.io.CSV;
import nuts.io.IO;
import nuts.math.Plot2D;
import nuts.math.Plot3D;
import nuts.maxent.Function;

public class EM implements Runnable {
  /**
   * xs, ys and pis are parallel per-cluster lists of true mean coordinates and weights; pis.size()
   * sets the cluster count for both the truth and EM, so the defaults give nine clusters, six of
   * them with zero weight.
   */
  @Option  public ArrayList<Double> xs = 
    new ArrayList( Arrays.asList( 
      new Double[] {0.,4.,-2.,0.,0.,0.,0.,0.,0.} ) 
    );
  @Option  public ArrayList<Double> ys = 
    new ArrayList( Arrays.asList( 
      new Double[] {0.,4.,10.,0.,0.,0.,0.,0.,0.} ) 
    );
  @Option  public ArrayList<Double> pis = 
    new ArrayList( Arrays.asList( 
      new Double[] {.75, .2, .05,0.,0.,0.,0.,0.,0.} ) 
    );  
  /**
   * Separate seeds let the EM starting point and the generated data be reproduced independently of
   * each other.
   */
  @Option public Random emInitRandom = new Random(1);
  @Option public Random dataGenRandom = new Random(1);
  @Option public int datasetSize = 10;
  @Option public int nEMIters = 30;
  @Option public boolean useRealData = false;
  
  /**
   * xs and ys are indexed up to this count in truth(), so they must be at least as long as pis.
   */
  private int nClusters() { return pis.size(); }
  
  public static void main( String[] args ) {
    IO.run( args, new EM() );
  }
  
  private MixtureData truth() {
    MixtureData mx = new MixtureData();
    mx.prs = new double[ nClusters() ];
    for( int i = 0; i < nClusters(); ++i ) {
      mx.prs[i] = pis.get(i);
      mx.gaussians.add( new DiagMultGaussian( new double[] {xs.get(i),ys.get(i)}, 1. ) );
      
    }
    return mx;
  }
  
  /**
   * Starts with uniform weights (1/9 each with the nine default clusters) and means drawn from a
   * standard normal, unrelated to the data.
   */
  private MixtureData init() {
    MixtureData mx = new MixtureData();
    mx.prs = new double[ nClusters() ];
    for( int i = 0; i < nClusters(); ++i ) {
      mx.prs[i] = 1. / nClusters();
      mx.gaussians.add( new DiagMultGaussian( new double[] { 
				 emInitRandom.nextGaussian(),
				 emInitRandom.nextGaussian(),
	  }, 1. ) );
    }
    return mx;
  }
  
  public class MixtureData {
    private List<DiagMultGaussian> gaussians = new ArrayList();
    private double[] prs;
    @Override
    public String toString() {
      String r = "";
      for( int c = 0; c < prs.length; ++c )
				r += "" + prs[c] + " * N(" + gaussians.get(c) + ") ";
      return r;
    }
    public void plot( String prefix ) {
      // Evaluates the log of the weighted mixture density; it reads mins/maxs, so the data must
      // already be loaded or generated, since computeBounds fills those fields.
      Plot3D p = new Plot3D( new Function() {
				public double valueAt( double[] x ) {
					double sum = 0.;
					for( int c = 0; c < prs.length; ++c ) {
						sum += prs[c] * Math.exp( gaussians.get(c).logProb(x) );
					}
					return Math.log( sum );
				}
				public int dimension() { return 2; }
      } );    
      p.setMin_x( mins[0] );
      p.setMax_x( maxs[0] );
      p.setMin_y( mins[1] );
      p.setMax_y( maxs[1] );
      p.savePlot( new File( Execution.getFile( "" + prefix + ".pdf" ) ) );
    }
  }
  
  
  /**
   * All label orderings for three and for two clusters, because EM cluster indices need not line
   * up with the true ones.
   */
  private int[][] perms3 = new int[][] {
    { 0,1,2 },
    { 0,2,1 },
    { 1,0,2 },
    { 1,2,0 },
    { 2,0,1 },
    { 2,1,0 },
  };
  private int[][] perms2 = new int[][] {
    { 0,1 }, { 1,0 } 
  };
  
  public void run() {
    // The order matters: data and bounds must exist before any plot, and eStep must run before the
    // metrics and mStep, which all read posteriors.
    if( useRealData ) {
      loadData();
    }
    else {
      MixtureData truth = truth();
      LogInfo.logsForce( "trueParam = " + truth );
      generateData( truth );
      truth.plot( "trueModel" );
    }
    plotData();
    
    currentParam = init();
    LogInfo.logsForce( "initParam = " + currentParam );
    currentParam.plot( "initModel" );
    
    List<Double> logLikelihoods = new ArrayList();
    List<Double> expectedCompleteLogLikelihoods = new ArrayList();
    List<Double> entropies = new ArrayList();
    List<Double> testLL = new ArrayList();
    List<Double> crossEntropies = new ArrayList();

    
    LogInfo.track( "Running EM" );
    for( int emIter = 0; emIter < nEMIters; ++emIter ) {    
      eStep( currentParam );
      
      // Stays infinite unless there are exactly 2 or 3 clusters; otherwise it takes the best
      // (lowest) cross entropy over all label permutations.
      double crossEntropy = Double.POSITIVE_INFINITY;
      if( nClusters() == 3 || nClusters() == 2 ) {
	for( int[] perm : ( nClusters() == 2 ? perms2 : perms3 )) {
	  double cur = crossEntropy( perm );
	  if( cur < crossEntropy ) {
	    crossEntropy = cur;
	  }
	}
      }
      crossEntropies.add( crossEntropy );
      
      double entropy = entropy();
      double expectedCompleteLogLikelihood = expectedCompleteLogLikelihood( currentParam );
      // The sum of the expected complete log-likelihood and the posterior entropy is recorded as
      // the log-likelihood.
      double logLikelihood = expectedCompleteLogLikelihood + entropy;
      logLikelihoods.add( logLikelihood );
      expectedCompleteLogLikelihoods.add( expectedCompleteLogLikelihood );
      entropies.add( entropy );
      LogInfo.logsForce( "logLikelihood = " + expectedCompleteLogLikelihood + " + " + entropy + " = " + logLikelihood );
      
      double testLikelihood = testLogLikelihood( currentParam );
      testLL.add( testLikelihood );
      
      // mStep runs after the metrics, so each logged value describes the parameters that produced
      // this iteration's posteriors.
      currentParam = mStep();
      LogInfo.logsForce( "paramAfterEM-" + emIter + " = " + currentParam );
      currentParam.plot( "emModel-"  + emIter );
    }
    LogInfo.end_track();
    
    Plot2D p = new Plot2D();
    p.addTimeSeries( logLikelihoods, "LL" );
    p.addTimeSeries( expectedCompleteLogLikelihoods, "expLL" );
    p.addTimeSeries( entropies, "entro" );
    p.addTimeSeries( testLL, "testLL" );
    p.savePlot( new File( Execution.getFile( "logLikelihoods.pdf" ) ) );
    
    Plot2D p2 = new Plot2D();
    p2.addTimeSeries( crossEntropies );
    p2.savePlot( new File( Execution.getFile( "crossEntropies.pdf" ) ) );
    
    File csvFile = new File( Execution.getFile( "ll.csv" ) );
    PrintWriter out = IOUtils.openOutHard( csvFile );
    out.println( CSV.header( "nClusters", "train", "test" ) );
    // Only the last iteration's training and held-out values are written, one row per run.
    out.println( CSV.body( nClusters(), logLikelihoods.get( logLikelihoods.size() - 1 ), testLL.get( testLL.size() - 1 ) ) );
    out.close();
  }
  

  
  /**
   * For each held-out point, takes the log of the weight-averaged density over clusters and sums
   * these logs.
   */
  private double testLogLikelihood( MixtureData currentParam ) {
    double sum = 0.;
    for( double[] testDatum : heldoutData ) {
      double curL = 0.;
      for( int c = 0; c < nClusters(); ++c ) {
	curL += currentParam.prs[c] * Math.exp( currentParam.gaussians.get( c ).logProb( testDatum ) );
      }
      sum += Math.log( curL );
    }
    return sum;
  }

  /**
   * Gives the mean negative log posterior of each point's true cluster, relabeled through perm;
   * with perm {1,0}, a point truly in cluster 0 is scored by its posterior for EM cluster 1.
   */
  private double crossEntropy( int[] perm ) {
    // cross entropy
    double sum = 0.;
    for( int i = 0; i < datasetSize; ++i ) {
      sum += Math.log( posteriors.get( i )[ perm[ trueIndicators.get( i ) ] ] );
    }
    return -sum / datasetSize;
  }
  
  /**
   * Weights each cluster's log weight plus Gaussian log density by that point's posterior.
   */
  private double expectedCompleteLogLikelihood( MixtureData param ) {
    double sum = 0.;
    for( int i = 0; i < datasetSize; ++i ) 
      for( int c = 0; c < nClusters(); ++c ) 
	sum += posteriors.get(i)[c] * ( Math.log( param.prs[c] ) + param.gaussians.get(c).logProb( observedData.get(i) ) );
    return sum;
  }
  
  /**
   * Negated sum of p log p over all training points and clusters.
   */
  private double entropy() {
    double sum = 0.;
    for( int i = 0; i < datasetSize; ++i ) 
      for( int c = 0; c < nClusters(); ++c ) 
				sum += posteriors.get(i)[c] * Math.log( posteriors.get(i)[c] );
    return -sum;
  }
  
  /**
   * Computes posterior-weighted means: if cluster c has posteriors 0.5 and 1 for points (0,0) and
   * (2,2), sums become (2,2), counts 1.5, and the mean is (1.33,1.33).
   */
  private MixtureData mStep() {
    double[][] sums = new double[nClusters()][2];
    double[] counts = new double[nClusters()];
    for( int i = 0; i < datasetSize; ++i ) {
      double[] cPost = posteriors.get(i);
      double[] cObs = observedData.get(i);
      for( int c = 0; c < nClusters(); ++c ) {
				for( int d = 0; d < 2; ++d )
				  sums[c][d] += cPost[c] * cObs[d];
				counts[c] += cPost[c];
      }
    }
    for( int c = 0; c < nClusters(); ++c )
      for( int d = 0; d < 2; ++d )
				sums[c][d] /= counts[c];
    // Normalizes only after the counts have been used as divisors, turning them into the new
    // mixture weights.
    NumUtils.normalize( counts );
    
    MixtureData result = new MixtureData();
    result.prs = counts;
    for( int c = 0; c < nClusters(); ++c ) {
      result.gaussians.add( new DiagMultGaussian( sums[c], 1. ) );
    }
    return result;
  }
  
  MixtureData currentParam;
  
  /**
   * Rebuilds posteriors from scratch: for each point, the per-cluster log weights plus log
   * densities are turned into a distribution by NumUtils.expNormalize.
   */
  private void eStep( MixtureData currentParam ) {
    // update posteriors based on new parameters
    posteriors = new ArrayList();
    for( int i = 0; i < observedData.size(); ++i ) {
      double[] datum = observedData.get(i);
      double[] prs = new double[ nClusters() ];
      for( int c = 0; c < nClusters(); ++c ) {
	prs[c] = Math.log( currentParam.prs[c] ) + currentParam.gaussians.get(c).logProb( datum );
      }
      NumUtils.expNormalize( prs );
      posteriors.add( prs );
    }
  }
  
  /**
   * Groups points by their true label, so the plot shows the true clustering, not EM's.
   */
  private void plotData() {
    Plot2D p = new Plot2D();
    for( int i = 0; i < nClusters(); ++i ) {
      List<Pair<Double,Double>> series = new ArrayList();
      for( int j = 0; j < observedData.size(); ++j )
	if( trueIndicators.get(j) == i )
	  series.add( Pair.makePair( observedData.get(j)[0], observedData.get(j)[1] ) );
      p.addSeries( series, false, "cluster-" + i );
    }
    p.savePlot( new File( Execution.getFile( "data.pdf" ) ) );
  }
  
  private List<double[]> observedData = new ArrayList();
  // iface: int latentIndicator( Datum )
  private List<Integer> trueIndicators = new ArrayList();
  private List<double[]> heldoutData = new ArrayList();
  private List<Integer> heldoutIndic = new ArrayList();
  // iface: pr( ind = k | Datum ) \forall Datum \forall k
  private List<double[]> posteriors = null;
  
  /**
   * Starting at opposite infinities lets the first point set both bounds.
   */
  double[] mins = new double[] { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
  double[] maxs = new double[] { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
  
  /**
   * Labels in the file are 1-based and stored 0-based; the two measured fields are rescaled by
   * fixed factors. Reading stops at datasetSize lines, and then datasetSize is reset to the number
   * of lines actually read.
   */
  private void loadData() {
    // read from geyser.txt
    int read = 0;
    for( String line : IO.i( new File( "geyser.txt" ) ) ) {
      if( read >= datasetSize )
	break;
      String[] fields = line.split("\\s+");
      trueIndicators.add( Integer.parseInt( fields[0] ) - 1 );
      double[] datum = new double[] { 
				2*Double.parseDouble( fields[1] ),
				Double.parseDouble( fields[2] ) / 20 
      };
      observedData.add( datum );
      ++read;
    }
    datasetSize = observedData.size();
    heldout();
    computeBounds();
  }
  
  /**
   * Moves the last (int)(0.2 × size) points and their labels to the held-out lists; with 10
   * points, 2 move and datasetSize becomes 8.
   */
  private void heldout() {
    int nToH = (int)( datasetSize * 0.2 );
    for( int i = 0; i < nToH; ++i ) {
      heldoutData.add( observedData.get( observedData.size()-1 ) );
      observedData.remove( observedData.size()-1 );
      heldoutIndic.add( trueIndicators.get( trueIndicators.size()-1 ) );
      trueIndicators.remove( trueIndicators.size()-1 );
    }
    datasetSize = observedData.size();
  }

  private void computeBounds() {
    for( int i = 0; i < datasetSize; ++i ) {
      for( int d = 0; d < 2; ++d ) {
	double cur = observedData.get(i)[d];
	if( cur > maxs[d] )
	  maxs[d] = cur;
	if( cur < mins[d] )
	  mins[d] = cur;
      }
    }
  }
  
  /**
   * Samples each point's cluster from the true weights, then draws from that cluster's Gaussian
   * and records the label for later plotting and cross entropy.
   */
  private void generateData( MixtureData truth ) {
    for( int i = 0; i < datasetSize; ++i ) {
      int cluster = SampleUtils.sampleMultinomial( dataGenRandom, truth.prs );
      double[] datum = truth.gaussians.get( cluster ).sample( dataGenRandom );
      observedData.add( datum );
      trueIndicators.add( cluster );
    }
    heldout();
    computeBounds();
  }
}
