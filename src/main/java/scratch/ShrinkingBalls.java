/*
 * Estimates the mean log distance from the origin of points uniform on the unit quarter disk, from
 * 10000 rejection samples.
 */
package scratch;

import fig.basic.Pair;

import java.util.Random;

public class ShrinkingBalls {
  public static void main(String[] args) {
    double sum=0;
    double n = 0;
    for (n=0; n < 10000; ++n) {
      sum += Math.log(norm(sampleBall(1.)));
    }
    System.out.println("Exp = "+sum/n);
  }

  private static Random rand = new Random();
  
  public static Pair<Double,Double> sampleBall(double radius) {
    Pair<Double,Double> result = new Pair<Double,Double>(rand.nextDouble(),rand.nextDouble());
    // Rejected points retry by recursion; about π/4 of draws are accepted.
    if (norm(result) > radius) return sampleBall(radius);
    return result;
  }

  public static Double norm(Pair<Double,Double> point) {
    double result = point.getFirst() * point.getFirst() + point.getSecond() * point.getSecond();
    return Math.sqrt(result);
  }
}
