package facto;

import fig.basic.NumUtils;

import java.util.Arrays;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import nuts.math.MtxUtils;
import nuts.util.CoordinatesPacker;
import nuts.util.MathUtils;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Mean-field / belief-propagation style approximate inference over a set of factors.
 */
public final class MFBP {
  public final int I, J;
  /**
   * Row i is factor i's additive correction to every coordinate's log-odds; rows start at zero, so
   * before any iterate() the moments are logistic of the natural parameters alone.
   */
  private double[][] zetas;
  
  private final double[] naturalParameters;  
  public final Factor[] factors;
  public final boolean useMF;

  /**
   * Takes the log of each entry unless it is already in log space, so a zero parameter becomes
   * negative infinity; J comes from param's length, and every factor must accept vectors of that
   * length.
   */
  public MFBP(double[] param, Factor[] baseMeasureFacto, boolean isParamVectorInLogSpace, boolean useMF) {
    this.useMF = useMF;

    naturalParameters = new double[param.length];
    for (int i = 0; i < naturalParameters.length; ++i)
      naturalParameters[i] = isParamVectorInLogSpace ? param[i] : Math.log(param[i]);

    factors = baseMeasureFacto;
    I = baseMeasureFacto.length;
    J = naturalParameters.length;
    
    zetas = new double[I][J];
  }

  /**
   * All cavity vectors are built from the old zetas before any zeta is overwritten, so every
   * factor in a sweep sees the same previous state and factor order does not change the result.
   */
  public void iterate() {
    _moments = null;
    
    // loop over factors
    // loop over dims
    // forgive me for the numerical instability here...
    double[][] xis = new double[I][J];
    for (int i = 0; i < I; ++i) {
      MtxUtils.plusEqual(xis[i], naturalParameters, 1);
      // In BP mode xis[i] adds every other factor's zeta; in MF mode it adds all of them,
      // including factor i's own. With two factors, BP gives xis[0] = theta + zetas[1].
      int other = 0;
      for (; other < I; ++other)
        if (useMF || i != other)
          MtxUtils.plusEqual(xis[i], zetas[other], 1);
    }
    
    for (int i = 0; i < I; ++i) {
      // grad^{-1} (mu^j_{-i} * y^j_{-i})
      double[] curGradient = factors[i].gradient(xis[i]);
      
      // deal with infinity, and take care of stupid rounding errors
      for (int j = 0; j < J; ++j) {
        if (Double.isInfinite(xis[i][j]))
          zetas[i][j] = xis[i][j];
        else {
         double d = curGradient[j];
         
         // Gradients slightly outside [0, 1] from rounding are checked to be close and then
         // clamped, so logit gets a valid probability; infinite cavity entries skip this and are
         // copied as they are.
         if (d > 1) { MathUtils.checkClose(d, 1); d = 1; }
         if (d < 0) { MathUtils.checkClose(d, 0); d = 0; }
         // MF stores logit(d) directly, while BP subtracts the cavity so that cavity plus zeta
         // equals logit(d). Example: d = 0.5 and xis = 0.3 gives 0 under MF and -0.3 under BP.
         zetas[i][j] = MathUtils.logit(d) - (useMF? 0 : xis[i][j]);
        }
        
        if (Double.isNaN(zetas[i][j]))
          throw new RuntimeException();
      }
    }
  }

  private double[] _moments = null;

  public double[] moments() {
    if (_moments != null)
      return _moments;
    
    _moments = MathUtils.logistic(paramPlusAllZetas());
    return _moments;
  }

  public double[] paramPlusAllZetas() {
    double[] result = new double[J];
    MtxUtils.plusEqual(result, naturalParameters, 1);
    for (int i = 0; i < I; ++i)
      MtxUtils.plusEqual(result, zetas[i], 1);
    return result;
  }

  // just for debuggin here
  static SortedMap<String, SummaryStatistics> stats = new TreeMap<String, SummaryStatistics>();
  /**
   * Finds or lazily creates the shared statistic for a key made by appending a tab after each
   * part, so ("N=5", "temp=1.0") yields "N=5", tab, "temp=1.0", tab; the sorted map prints keys in
   * order.
   */
  static SummaryStatistics getStat(String... strings) {
    String name = "";
    for (String s : strings)
      name += s + '\t';
    SummaryStatistics result = stats.get(name);
    if (result == null) {
      result = new SummaryStatistics();
      stats.put(name, result);
    }
    return result;
  }
  
  /**
   * Throws unless in mean-field mode. Adds theta_j times moment j plus that moment's entropy for
   * each coordinate, then each factor's entropy at parameters plus all zetas; the moments cache
   * avoids recomputing the logistic per call.
   */
  public double logPartitionEstimate() {
    if (!useMF)
      throw new RuntimeException();
    
    double sum = 0;
    
    for (int j = 0; j < naturalParameters.length; ++j) {
      sum += naturalParameters[j] * moments()[j];
      sum += MathUtils.entropy(moments()[j]);
    }
    
    double[] paramPlusAllZetas = paramPlusAllZetas();
    for (int i = 0; i < factors.length; ++i)
      sum += factors[i].entropy(paramPlusAllZetas);
    
    return sum;
  }

  public static void main(String[] args) {
    final Random rand = new Random(1);
    final int bpIters = 3;
    
    for (double temp = 1; temp >= 0.5; temp -= .1) {
      for (int N = 5; N < 6; ++N) {
        for (int replication = 0; replication < 100; ++replication) {
          double[][] pots = BipartiteMatching.randomBinaryPotentials(rand, N, temp);
          final BipartiteMatching matching = new BipartiteMatching(pots);
            

          for (int i = 1; i <= 16; i *= 2) {
            long time = System.currentTimeMillis();
            double[][] rasmPost = Rasmussen.moments(pots, rand, i);
            time = System.currentTimeMillis() - time;
            getStat("N=" + N, "temp=" + temp, "rasmussen-" + i + "-time").addValue(time);
            getStat("N=" + N, "temp=" + temp, "rasmussen-" + i).addValue(rms(rasmPost, matching.posteriors));
            for (double[] d : rasmPost)
              NumUtils.normalize(d);
            getStat("N=" + N, "temp=" + temp, "rasmussen-norm-" + i).addValue(rms(rasmPost, matching.posteriors));
          }
          
          CoordinatesPacker cp = new CoordinatesPacker(N);
          pots = BipartiteMatching.addEpsilon(.0001, pots);
          
          double[] naturalParams = new double[N*N];
          for (int i = 0; i < naturalParams.length; ++i) {
            int[] coord = cp.int2coord(i);
            naturalParams[i] = Math.log(pots[coord[0]][coord[1]]);
          }
  
          final Factor[] facto = new Factor[2];
          facto[0] = BipartiteMatching.getFunctionFactor(false, cp, N);
          facto[1] = BipartiteMatching.getFunctionFactor(true, cp, N);
          
          for (boolean useMF : Arrays.asList(true, false)) {
            MFBP bp = new MFBP(naturalParams, facto, true, useMF);
            long totalTime = 0;
            for (int iter = 0; iter < bpIters; ++iter) {
              
              // Scoring happens before each iterate(), so the statistic for iter=k describes the
              // state after k sweeps, and iter=0 is the zero-zeta start.
              double[][] unpacked = unpack(bp.moments(), cp);
              getStat("useMF=" + useMF, "N=" + N, "temp=" + temp, "vmf-iter=" + iter).addValue(rms(unpacked, matching.posteriors));
              for (double[] d : unpacked)
                NumUtils.normalize(d);
              getStat("useMF=" + useMF, "N=" + N, "temp=" + temp, "vmf-renorm-iter=" + iter).addValue(rms(unpacked, matching.posteriors));
              
              long time = System.currentTimeMillis();
              bp.iterate();
              time = System.currentTimeMillis() - time;
              totalTime += time;
              getStat("useMF=" + useMF, "N=" + N, "temp=" + temp, "vmf-iter=" + iter + "-time").addValue(totalTime);
            }
          }
        }
      }
    }
    
    System.out.println();
    for (String key : stats.keySet()) {
      System.out.println(key + "\t" + stats.get(key).getMean() + "\t" + stats.get(key).getStandardDeviation());
    }
  }
  
  
  public static double[][] unpack(double[] packed, CoordinatesPacker cp) {
    double[][] result = new double[cp.L][cp.L];
    for (int i = 0; i < cp.L; ++i)
      for (int j = 0; j < cp.L; ++j)
        result[i][j] = packed[cp.coord2int(i, j)];
    return result;
  }
  
  /**
   * Only row counts are compared, and columns follow the first row's length. A NaN difference
   * counts as a squared error of 1, and empty input, whose mean is NaN, returns 1. Example:
   * differences 0.1 and NaN give 0.01 and 1, mean 0.505, result about 0.711.
   */
  public static double rms(double[][] one, double[][] two) {
    if (one.length != two.length)
      throw new RuntimeException();
     
    SummaryStatistics stats = new SummaryStatistics();
    for (int row = 0; row < one.length; ++row)
      for (int col = 0; col < one[0].length; ++col) {
        double curDiff = one[row][col] - two[row][col];
        if (Double.isNaN(curDiff))
          stats.addValue(1);
        else
          stats.addValue(curDiff*curDiff);
      }
    
    if (Double.isNaN(stats.getMean()))
      return 1;
    
    return Math.sqrt(stats.getMean());
  }
  
  /**
   * Same root mean square error with no NaN handling, so a NaN difference yields NaN.
   */
  public static double rms(double[] one, double[] two) {
    if (one.length != two.length)
      throw new RuntimeException();
     
    SummaryStatistics stats = new SummaryStatistics();
    for (int row = 0; row < one.length; ++row) {
        double curDiff = one[row] -  two[row];
        stats.addValue(curDiff*curDiff);
      }
    
    return Math.sqrt(stats.getMean());
  }
}
