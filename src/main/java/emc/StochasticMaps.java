package emc;

import fig.basic.LogInfo;

import java.util.List;
import java.util.Random;

import nuts.util.CollUtils;

/**
 * 
 * Deterministically derives the sampling seed of a particle from its ID.
 * 
 * Each bit of the binary representation of the ID selects one of two seed
 * lists (s for a 0 bit, t for a 1 bit), and the selected seeds are XORed
 * into the ancestral seed s0. This trades computation time for a small
 * memory overhead, since no seed has to be stored per particle.
 */
public class StochasticMaps {
  
  private Random rand1; private Random rand2;
  private Integer s0;
  private List<Integer> s = CollUtils.list();
  private List<Integer> t = CollUtils.list();
  
  /**
   * 
   * @param R the number of iterations
   * @param K the number of particles
   * @param seed1 seed for the ancestral seed and the seeds used for 0 bits
   * @param seed2 seed for the seeds used for 1 bits
   */
  public StochasticMaps(int R, int K, int seed1, int seed2) {
    rand1 = new Random(seed1);
    rand2 = new Random(seed2);
    int numSeedsNeeded = (int) Math.ceil( (Math.log10((R*K)+1)/Math.log10(2)) ) +1;
    s0 = new Integer(rand1.nextInt());
    for(int i=0; i<numSeedsNeeded; i++) {
      s.add(rand1.nextInt());
      t.add(rand2.nextInt());
    }
  }

  /** Calculate the seed to apply at the given id.
   * 
   * @param id
   * @return seed
   */
  public int getSamplingSeed(long id) {
    if(id==1) return s0;
    int currSeed = s0;
    
    /**
     * To calculate number of bits needed to represent the id
     */
    long x = id;
    int length = 0;
    while(x > 0) {
      x = x >> 1;
      length++;
    }
    
    /**
     * Go through the bit of id
     */
    long temp = 0;
    for(int n = 0; n < length; n++){
      temp = id&(1<<n);
      temp = temp>>n;
      /** bit: 0 --> s **/
      if(temp == 0) {
        currSeed = currSeed^s.get(n);
      }
      /** bit: 1 --> t **/
      else if (temp == 1) {
        currSeed = currSeed^t.get(n);
      }
      else{
        LogInfo.logs("Unrecoverable error: bug in the bit operation part");
        System.exit(-1);
      }
    }
    
    return currSeed;
  }
  
}
