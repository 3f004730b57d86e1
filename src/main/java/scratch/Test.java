/*
 * Scratch checks in one runnable: nested option classes, overloads on two interfaces, Poisson
 * sampling, a rate-matrix exponential, printed series, date parsing and list removal; run only
 * logs a greeting.
 */
package scratch;

import JSci.maths.statistics.PoissonDistribution;

import com.google.common.collect.Lists;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.OptionSet;
import fig.prob.SampleUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import nuts.lang.StringUtils;
import nuts.math.RateMtxUtils;
import nuts.tui.Table;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class Test implements Runnable {

  public static class Base {
    @Option public int baseOpt=0;
  }

  /**
   * Inherits baseOpt and nests option groups two levels deep under the names miss and evenmore.
   */
  public static class Child extends Base {
    @Option public int childOpt = 0;
    @OptionSet(name="miss") public MoreOpt moreOpt = new MoreOpt();
  }
  public static class MoreOpt {
    @Option public String str = "";
    @OptionSet(name = "evenmore") public MoreOpt2 evenMore = new MoreOpt2();
  }
  public static class MoreOpt2 {
    @Option public String str = "";  
  }
  
  public static class Cla implements Int1,Int2 {}

  public interface Int1 {}
  public interface Int2 {}

  /**
   * A call with a Cla argument would not compile, since both overloads apply and neither is more
   * specific.
   */
  public static void process (Int1 int1) {};
  public static void process (Int2 int2) {};

  public static class DummyMain implements Runnable {
    @Option public Random rand = new Random(1);
    public void run() {
      final double mean = 3;
      // This local generator shadows the option field, so the samples depend only on this fixed
      // seed.
      Random rand = new Random(666999);
      PoissonDistribution poisson = new PoissonDistribution(mean);
      SummaryStatistics stat = new SummaryStatistics();
      // Draws sixteen Poisson(3) values labeled 1881 to 1896, then prints their mean.
      for (int i=1881; i < 1897; ++i) {
        double sample = SampleUtils.samplePoisson(rand,mean);
        System.out.println(i + "\t" + sample);
        stat.addValue(sample);
      }
      System.out.println("Mean\t" + stat.getMean());
    }
  }

  /**
   * Expected number of distinct items after m weighted draws with replacement, since item w
   * appears with probability 1 - (1 - w/norm)^m; weights 1 and 1 with m = 2 give 2 - 0.5 = 1.5.
   */
  public static double psi(List<Double> ws, double m){
    double norm = 0;
    for (double w : ws) {
      norm += w;
    }
    double sum = 0;
    for (double w : ws) {
      sum += Math.pow(1.-(w/norm), m);
    }
    return ws.size() - sum;
  }

  public static void main(String[] args) throws Exception {
    double[][] M = new double[2][2];
    M[0][1]=M[1][0] = .5; M[0][0] = M[1][1] = -.1;
    // Prints the matrix that marginalTransitionMtx returns for rate matrix M over time 1.
    double[][] expm = RateMtxUtils.marginalTransitionMtx(M, 1.0);
    System.out.println(Table.toString(expm));

    {
      double m = 10;
      for (int n=1; n < 10000; ++n) {
        double ratio = (double) (n - 1.0) / (double) n;
        System.out.println(m * (Math.pow(ratio, m) - Math.pow(ratio, 2 * m)));
      }
      System.out.println("-----");
    }

    {
      for (int n = 1; n < 100; ++n) {
        double ratio = (n - 1.0) / n;
        System.out.println(n * Math.pow(ratio, n) * (1.0 - Math.pow(ratio, n)));
      }
    }

    System.out.println("-----");

    {
      Random rand = new Random(1);
      final double m = 10;
      List<Double> ws = Lists.newArrayList();
      ws.add(Math.pow(rand.nextGaussian(), 2));
      double last = psi(ws, m);
      for (int i = 0; i < 100; ++i) {
        ws.add(Math.pow(rand.nextGaussian(), 2));
        double current = psi(ws, m);
        // Prints psi and its change as each new squared standard normal weight is added.
        System.out.println("" + current + "\t" + (current - last));
        last = current;
      }
    }
    
    // Test date
    {
      DateFormat df = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.US);
      Date result = df.parse("Thu Jun 18 20:56:02 EDT 2009");
      System.out.println(result);
    }

    // Test List<String> remove all sing
    {
      List<String> test = new ArrayList<String>();
      test.add("a");
      // Removing an absent element leaves the list unchanged, so this prints [a].
      test.removeAll(Collections.singleton("b"));
      System.out.println(test);
    }

    {
      System.out.println(StringUtils.selectFirstRegex("([^(]*)","asfssdf kjhkj"));
    }
  }

  public void run() {
    LogInfo.logsForce("Hello world!");
  }

}
