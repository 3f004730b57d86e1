/*
 * Computes the expected number of occupied tables when N customers are seated by a Chinese
 * restaurant process with concentration alpha, and prints it as CSV against N or against alpha.
 * PartitionPr memoizes c(n, k), the probability that n customers occupy exactly k tables, by
 * recursion on n.
 */
package scratch;

public class PhaseTransition
{

  
  public static void main(String [] args)
  {
    test2();
  }
  
  public static void test()
  {
    double alpha = 1.0;
    for (int N = 1; N < 100; N++)
    {
      System.out.println("" + N + "," + expectedK(N,alpha));
    }
  }
  
  public static void test2()
  {
    int N = 200;
    // Prints alpha from 0.1 in steps of 0.1, with N fixed at 200.
    for (double alpha = 0.1; alpha < 200; alpha+=.1)
    {
      System.out.println("" + alpha + "," + expectedK(N,alpha));
    }
  }

  public static double expectedK(int N, double alpha)
  {
    PartitionPr pp = new PartitionPr(N,alpha);
    double sum = 0.0;
    for (int k = 1; k <= N; k++)
      sum += k * pp.c(N,k);
    return sum;
  }
  
  public static class PartitionPr
  {
    private double[][] c;
    private int N;
    private double alpha;
    public PartitionPr(int N, double alpha)
    {
      this.N = N;
      this.alpha = alpha;
      this.c = new double[N+1][N+1];
      for (int i = 0; i <= N; i++)
      {
        for (int j = 0; j <= N; j++)
        {
          // -1 marks an entry not yet computed; probabilities are never negative.
          c[i][j] = -1.0;
        }
      }
    }
    public double c(int n, int k)
    {
      
      if (c[n][k] != -1)
      {
        return c[n][k];
      }
      
      double result = 0.0;
      // One customer always occupies exactly one table.
      if (n == 1)
        if (k == 1)
          result = 1;
        else
          result = 0;
      else 
        if (k < 1 || k > n)
          return 0;
       else
       {
         double den = alpha + n - 1.0;
         // The n-th customer opens a new table with probability alpha / (alpha + n - 1) and
         // otherwise joins one. Example with alpha = 1: c(2,1) = 1 * c(1,1) / 2 = 0.5.
         result = alpha * c(n-1,k-1) / den + (n-1.0) * c(n-1,k) / den;
       }
        
      c[n][k] = result;
      return result;
    }
   
    
  }
}
