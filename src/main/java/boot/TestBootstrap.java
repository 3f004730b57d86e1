/*
 * Command-line experiment that fills a covariate list and an error list with Gaussian draws. run
 * builds the BootstrapRandom first, then calls generateSamples and generateErrors. Both generators
 * read from that object, so this order is required. Each generator returns its list after adding n
 * entries. Covariates are standard normal and errors have mean 0 and standard deviation
 * errorSigma, all taken from one stream seeded by rand1.
 */
package boot;

import fig.basic.Option;

import java.util.ArrayList;
import java.util.Random;

import nuts.io.IO;
import nuts.util.CollUtils;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.regression.GLSMultipleLinearRegression;

public class TestBootstrap implements Runnable {

  @Option(required = true)
  public int machineId;
  
  @Option(required = true)
  public int numMachines;
  
  @Option(required = true)
  public int n;
  
  @Option(required = true)
  public int d;
  
  @Option(required = true)
  public Random rand1 = new Random(1);
  
  @Option
  public double errorSigma = 10;
  
  public Random rand2 = new Random(51790537);
  
  public ArrayList<RealVector> X = CollUtils.list();
  public boolean sampleGenerated = false;
  
  public ArrayList<Double> errors = CollUtils.list();
  public boolean errorGenerated = false;
  
  public BootstrapRandom bRandom;
  
  @Override
  public void run() {

    bRandom = new BootstrapRandom(machineId, n, rand1, rand2);
    
    generateSamples();
    generateErrors();
    
    GLSMultipleLinearRegression regressor = new GLSMultipleLinearRegression();
    
  }

  /**
   * Generate underlying covariates X with shape (n, d)
   */
  private ArrayList<RealVector> generateSamples() {
  
    // The flag stops X from being refilled once any vector was added, so a second call returns the
    // same n vectors of length d.
    if (!sampleGenerated) {
      for (int i = 0; i < n; i++) {
        ArrayRealVector vect = new ArrayRealVector(d);
        for (int j = 0; j < d; j++) {
          vect.setEntry(j, bRandom.nextGaussian());
        }
        X.add(vect);
        sampleGenerated = true;
      }
    }
    
    return X;
  }
  
  private ArrayList<Double> generateErrors() {
    if (!errorGenerated) {
      for (int i = 0; i < n; i++) {
        // Errors come from the same stream as X, so their values depend on the n*d covariate draws
        // taken before them.
        errors.add(bRandom.nextGaussian(0, errorSigma));
      }
    }
    
    return errors;
  }
  
  public static void main(String[] args) {
    IO.run(args, new TestBootstrap());
  }

}
