/*
 * Simulates 1000 random walks on the 3D integer grid, each of at most ten million unit steps from
 * the origin, and prints the fraction of walks that never returned to the origin.
 */
package scratch;

import java.util.Random;

public class DrunkBird {
  public static void main(String[] args) {
    int max=10000000;
    Random rand = new Random(1);
    double N=1000,nSuccess=0;
    for (int n=0; n<N; n++) if (!birdGetsLost(max,rand)) nSuccess++;
    System.out.println(""+nSuccess/N);
  }

  /**
   * Returns true as soon as the walk revisits the origin, and false if it has not done so after
   * max steps.
   */
  public static boolean birdGetsLost(int max, Random rand) {
    int curX=0,curY=0,curZ=0;
    for (int i=0; i<max; i++){
      int choice = rand.nextInt(6);
      if (choice == 0) curX++;
      if (choice == 1) curX--;
      if (choice == 2) curY++;
      if (choice == 3) curY--;
      if (choice == 4) curZ++;
      if (choice == 5) curZ--;
      if  (curX == 0 && curY == 0 && curZ == 0) return true;
    }
    return false;
  }
}
