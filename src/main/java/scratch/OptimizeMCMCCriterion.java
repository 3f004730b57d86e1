/*
 * Minimizes with L-BFGS a quadratic function of per-(parameter, observation) weights, plus one
 * multiplier term per observation, for a fixed two-parameter, three-observation likelihood table.
 * The constructor sets the table and prior, builds the coordinate packer, then computes
 * posteriors. doIt starts the minimizer from all ones and prints the optimum. Objective reads
 * weights and multipliers from one flat vector through get and getL, which both need the packer.
 */
package scratch;

import fig.basic.NumUtils;

import java.util.Arrays;

import nuts.maxent.DifferentiableFunction;
import nuts.maxent.LBFGSMinimizer;
import nuts.util.CoordinatesPacker;

public class OptimizeMCMCCriterion {

  // parallel arrays indexed by params and observation
  private int nParams;
  private int nObs;
  //   P(obs | param)
  private double likelihood(int param, int obs) { return likelihood[param][obs]; }
  //   P(param)
  private double [] prior;
  
  /**
   * One row per parameter and one column per observation; every row must share the first row's
   * length, since nObs is taken from it.
   */
  private double [][] likelihood;
  /**
   * Indexed [obs][param], the reverse of likelihood; holds prior times likelihood normalized over
   * parameters.
   */
  private double [][] post;
  
  /**
   * Maps an (obs, param) pair to a slot of the flat vector; its size is where the per-observation
   * multipliers start.
   */
  private CoordinatesPacker.MSCoordinatePacker cp = null;
  
  public OptimizeMCMCCriterion()
  {
    likelihood = new double [][]{
        {0.5,0.2,0.3},
        {0.5,0.4,0.1}
        };
    prior = new double [] {0.5, 0.5};
    
    // The prior must have exactly one entry per parameter.
    if (likelihood.length != prior.length) throw new RuntimeException();
    
    nParams = likelihood.length;
    nObs = likelihood[0].length;
    
    cp = new CoordinatesPacker.MSCoordinatePacker(new int [] {nObs, nParams});
    
    post = computePosterior();
  }
  
  public static void main(String [] args)
  {
    OptimizeMCMCCriterion omcmcc = new OptimizeMCMCCriterion();
    omcmcc.doIt();
  }

  public void doIt()
  {
    LBFGSMinimizer minimizer = new LBFGSMinimizer();
    
    DifferentiableFunction o = new Objective();
    double [] init = new double [o.dimension()];
    for (int i = 0; i < init.length; i++) init[i] = 1.0;

    // The last argument is the tolerance passed to the minimizer.
    double [] result = minimizer.minimize(o, init, 0.00001);
    System.out.println(Arrays.toString(result));
  }
  

  // lambda_j^k (param j, obs k) stored at coordinate cp.coord2int(k, j)
  // second block of params are lambda_k, one per observation
  private class Objective implements DifferentiableFunction
  {
    @Override
    public double[] derivativeAt(double[] x) 
    {
      // Each entry is a partial derivative of valueAt, negated the same way valueAt negates its
      // sum.
      double [] result = new double [dimension()];
      
      for (int obsOuter = 0; obsOuter < nObs; obsOuter++)
      {
        for (int paramOuter = 0; paramOuter < nParams; paramOuter++)
        {
          double sum = 0;
          
          // first part
          for (int n = 0; n < nParams; n++)
            for (int i = 0; i < nObs; i++)
              for (int m = 0; m < nParams; m++)
              {
                // Weight (param, obs) can be the first factor x[n][0] only when obs is 0, and the
                // second factor x[m][i] when m and i match. When it is both, the term is its
                // square, hence the factor 2. The else-if chain stops that term being counted
                // again by the one-factor branches.
                if (n == paramOuter && m == paramOuter && i == obsOuter && i == 0)
                {
                  sum += 2.0 * likelihood(n, i) * likelihood(m, 0) * get(x, n, 0); 
                }
                else if (n == paramOuter && obsOuter == 0)
                {
                  sum += likelihood(n, i) * likelihood(m, 0) * get(x, m, i); 
                }
                else if (m == paramOuter && i == obsOuter)
                {
                  sum += likelihood(n, i) * likelihood(m, 0) * get(x, n, 0); 
                }
              }

          // second part
          sum += getL(x, obsOuter);
            
          int coord = cp.coord2int(obsOuter, paramOuter);
          
          // On top of the triple sum, each weight of observation k also gets lambda_k from the
          // constraint term.
          result[coord] = -sum;
        }
      }
      
      for (int k = 0; k < nObs; k++)
      {
        double subSum = 0;
        for (int p = 0; p < nParams; p++)
          subSum += get(x, p, k);
        
        // The partial for lambda_k is the constraint residual, which is zero exactly when
        // observation k's weights sum to one.
        double current = subSum - 1.0;
        
        int coord = cp.size() + k;
        
        result[coord] = -current;
      }
      
      return result;
    }

    @Override
    public int dimension()
    {
      // Weights fill the packer's slots, followed by one multiplier per observation.
      return cp.size() + nObs;
    }

    @Override
    public double valueAt(double[] x)
    {
      double sum = 0;
      
      // first term
      for (int n = 0; n < nParams; n++)
        for (int i = 0; i < nObs; i++)
          for (int m = 0; m < nParams; m++)
            sum += likelihood(n, i) * likelihood(m, 0) * get(x, n, 0) * get(x, m, i);
      
      // second term
      for (int k = 0; k < nObs; k++)
      {
        double subSum = 0;
        for (int p = 0; p < nParams; p++)
          subSum += get(x, p, k);
        // Adds lambda_k times how far observation k's weights are from summing to one.
        sum += getL(x, k) * (subSum - 1.0);
      }
      
      // Negated, so minimizing this maximizes the sum.
      return -sum;
    }
    
  }

  public double get(double [] x, int param, int obs)
  {
    // The slot is chosen observation first, matching the packer's {nObs, nParams} shape.
    return x[cp.coord2int(obs, param)];
  }
  
  public double getL(double [] x, int obs)
  {
    // Multipliers follow all weight slots, so getL(x, 0) reads x[cp.size()].
    return x[cp.size() + obs]; 
  }
  
  private double [][] computePosterior()
  {
    double [][] result = new double [nObs][nParams];
    
    for (int ob = 0; ob < nObs; ob++)
    {
      for (int pa = 0; pa < nParams; pa++)
      {
        // Example: observation 2 gives 0.5 * 0.3 = 0.15 and 0.5 * 0.1 = 0.05 before normalizing,
        // so the first parameter is three times as likely.
        result[ob][pa] = prior[pa] * likelihood[pa][ob];
      }
      // Normalizes the row in place; the call's return value is not used.
      NumUtils.normalize(result[ob]);
    }
    
    return result;
  }
}
