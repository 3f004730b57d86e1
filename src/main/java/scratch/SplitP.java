/*
 * Splits a message padded with zeros to 50 characters into two lists of numbers whose pairwise
 * sums modulo 65535 give back each character code, prints both, then rejoins them.
 */
package scratch;

import java.util.Random;

/**
 * Test splitting of two private key ownership (i.e., n-1).
 */
public class SplitP {
  public static void main(String[] args) {
    final String init = "test balh";
    System.out.println("Plain text:" + init);


    Random rand = new Random(23452345);
    String code1 = "";
    String code2 = "";
    for (int i=0; i < 50; ++i) {
      int cypher1 = rand.nextInt(65535);
      int curC = i < init.length() ? init.charAt(i) : 0;
      // Adding 65535 keeps the difference non-negative; code 100 with share 200 gives 65435, and
      // (200 + 65435) % 65535 = 100.
      int cypher2 = (curC+65535-cypher1) % 65535;

      code1 = code1 + "" + cypher1 + ":";
      code2 = code2 + "" + cypher2 + ":";
    }
    System.out.println("Cypher1:" + code1);
    System.out.println("Cypher2:" + code2);

    String[] c1 = code1.split("[:]");
    String[] c2 = code2.split("[:]");
    String decyph = "";
    for (int i=0; i < 50; ++i) {
      int cypher1 = Integer.parseInt(c1[i]);
      int cypher2 = Integer.parseInt(c2[i]);
      int sum = (cypher1+cypher2) % 65535;
      decyph = decyph + "" + (char)sum;
    }
    System.out.println("Decyphered:" + decyph);
  }
}
