/*
 * Draws random integers from 1 to 100 together with their prime factors. It walks down from 100,
 * keeps the primes it passes, then rejection-samples the product. main tallies ten million draws
 * and prints the counts.
 */
package scratch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.util.Counter;

public class RandomFactorizedInteger
{

  private int n = 100;
  private Random rand = new Random(1);
  /**
   * Field initializers run in textual order, so n is already 100 here; moving this line above n
   * would sieve with n = 0.
   */
  private Set<Integer> primes = primes(n);
  
  private boolean isPrime(int i) { return primes.contains(i); }
  
  private int next(int current)
  {
    // Uniform over 1 to current inclusive, so the walk may repeat a value, and a repeated prime is
    // multiplied in twice.
    return rand.nextInt(current) + 1;
  }
  
  public int randomProduct()
  {
    int current = n;
    int prod = 1;
    // Example: the walk 100, 37, 12, 5, 1 multiplies 37 and 5, giving 185.
    while (current > 1)
    {
      
      current = next(current);
      if (isPrime(current))
        prod *= current;
    }
    return prod;
  }
  
  public int next()
  {
    int result;
    do {
      result = randomProduct();
    } while (isBad(result));
    return result;
  }
  
  private boolean isBad(int r)
  {
    if (r > n) return true;
    // Products over n, like that 185, are always rejected; others are kept with probability r / n,
    // so 50 survives half the time.
    return rand.nextDouble() >= ((double)r)/ n;
  }
  
  public static Set<Integer> primes(int n)
  {
    List<Integer> sieve = new ArrayList<Integer>();
    // Index equals value, so entries can be crossed out by setting them to null.
    for (int i = 0; i < n; i++) sieve.add(i);
    
    HashSet<Integer> result = new HashSet<Integer>();
    for (int i = 2; i < n; i++)
    {
      if (sieve.get(i) != null)
      {
        result.add(sieve.get(i));
        // Crosses out every multiple of the prime below n, leaving only primes from 2 to n - 1
        // unmarked.
        for (int f = 2;f * sieve.get(i) < n; f++)
          sieve.set(f * sieve.get(i), null);
      }
    }
    return result;
  }
  
  public static void main(String [] args)
  {
    Counter<Integer> counter = new Counter<Integer>();
    RandomFactorizedInteger rfi = new RandomFactorizedInteger();
    for (int i = 0; i < 10000000; i++)
    {
      counter.incrementCount(rfi.next(),1.0);
    }
    System.out.println(counter);
  }
}
