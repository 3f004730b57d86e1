/*
 * Draws from TP.sample with alpha rising by one and beta equal to the running total, printing
 * (beta/(beta+1))^alpha every 1000 steps.
 */
package scratch;

import gep.util.TP;

import java.util.Random;

public class TPTest {
  public static void main(String[] args) {
    double curT = 1;
    double alpha0 = 10.0;
    Random rand = new Random(32);
    for (double n = 0; n < 1000000; ++n) {
      final double beta = curT;
      final double alpha = alpha0+n;
      if (n % 1000 == 0) System.out.println("" + Math.pow(beta/(beta+1),alpha));
      double t = TP.sample(rand, alpha, beta);
      curT += t;
    }
  }
}
