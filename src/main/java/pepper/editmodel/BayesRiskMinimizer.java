/*
 * Picks, from a set of candidate strings, the one whose summed edit distance to every candidate
 * (itself included) is smallest. The collection overload scores each candidate with computeDist
 * against the whole collection. That method in turn adds up the pairwise dynamic-programming
 * distance for each pair.
 */
package pepper.editmodel;

import java.util.Arrays;
import java.util.Collection;

public class BayesRiskMinimizer {

	public String findBestWord(String[] words) {
		return findBestWord(Arrays.asList(words));
	}
	public String findBestWord(Collection<String> words) {
		String bestWord = null;
		int bestDist = Integer.MAX_VALUE;
		for (String word : words) {
			int dist = computeDist(word, words);
			// The strict comparison keeps the first candidate on ties, and an empty collection
			// returns null.
			if (dist < bestDist) {
				bestDist = dist;
				bestWord = word;
			}
		}
		return bestWord;
	}
	public int computeDist(String w1, Collection<String> words) {
		int sum=0;
		for (String w2:words) {
			// The pairwise distance comes back as a double holding a whole count, and the compound
			// assignment narrows it back to int.
			sum+=computeDist(w1, w2);
		}
		return sum;
	}


    public static double computeDist(String w1, String w2) {
        if (w1==null || w2==null ) throw new RuntimeException("Null args: computeDist("+w1+","+w2+")");
        int n1=w1.length(), n2=w2.length();
        int[][] minDist=new int[n1+1][n2+1];
        for (int i=0; i<=n1; i++) 
        	for (int j=0; j<=n2; j++){
                // Row and column zero hold distances to an empty prefix, that is i deletions or j
                // insertions; for example, kitten to sitting ends at 3.
                if (i==0 || j==0) minDist[i][j]=i+j;
                else if (w1.charAt(i-1)==w2.charAt(j-1))
                    minDist[i][j]=minDist[i-1][j-1];
                else
                    minDist[i][j]= 1+Math.min(minDist[i-1][j],Math.min(minDist[i-1][j-1],minDist[i][j-1]));
            }
        return minDist[n1][n2];
    }

    public static void main(String[] args) {
		System.out.println("Dist:"+computeDist("kitten","sitting"));
	}
}
