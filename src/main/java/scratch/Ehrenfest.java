/*
 * Runs the Ehrenfest chain with N = 100 for one million steps and estimates the mean time between
 * visits to state N/2 = 50. Visits are counted only after the 100000 burn-in steps. Each step
 * moves up with probability 1 - n/N and down with probability n/N.
 */
package scratch;

import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.util.Random;

public class Ehrenfest {
  private int N=100,n=0;
  private Random rand = new Random();

  private int burnIn=100000;

  private int t=0;

  public static void main(String[] args) {
    Ehrenfest mc = new Ehrenfest();
    mc.sample(1000000);
    System.out.println(mc.meanRec());
  }

  public void  sample(int iters) {
    t = 0;
    while (t < iters){
      n = trans();
      if (t > burnIn){
        if (n == N/2.)
          recordRec();
      }
      t++;
    }
  }

  double totalRec=0;
  double numRec=0;
  double lastRec=-1;

  /**
   * The first visit only sets the reference time; each later visit adds the gap since the previous
   * visit.
   */
  private void recordRec() {
    if (lastRec == -1){
      lastRec = t;
      return;
    }
    totalRec += t-lastRec;
    numRec++;
    lastRec = t;
  }

  /**
   * With fewer than two recorded visits, this divides 0 by 0 and returns NaN.
   */
  public double meanRec(){
    return totalRec/numRec;
  }

  public int trans() {
    double[] prs = new double[2];
    // For example, with n = 30, the chance of moving up is 0.7 and the chance of moving down is
    // 0.3.
    prs[0] = 1-((double)n/(double)N);
    prs[1] = 1-prs[0];
    NumUtils.assertNormalized(prs);
    int decision = SampleUtils.sampleMultinomial(rand,prs);
    if (decision == 0) return n+1;
    else return n-1;
  }
}
