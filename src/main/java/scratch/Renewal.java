package scratch;

import java.util.Random;

/** Simulates a +/-1 random walk and periodically prints its range
 *  (max - min) divided by the number of steps taken. */
public class Renewal
{
  public static void main(String [] args)
  {
    double [] prs = new double [] {0.5, 0.5};
    
    int max = 0;
    int min = 0;
    int cur = 0;
    for (int i = 0; i < 10000000; i++)
    {
      cur += sample(prs)*2 - 1;
      if (cur > max) max = cur;
      if (cur < min) min = cur;
      if (i % 1000000 == 0)
      {
        System.out.println( (double) (max-min) / (double) (i+1));
      }
    }
    
  }
 
  public static Random random = new Random();
  public static int sample(double [] probs)
  {
    double v = random.nextDouble();
    double sum = 0;
    
    for(int i = 0; i < probs.length; i++) {
      // sum the probabilities as we go
      sum += probs[i];
      // if the sum is larger than our random number return the current index
      if(v < sum)
        return i;
    }
    throw new RuntimeException(sum + " < " + v);
  }
}
