/*
 * Holds the current forest for the tree-building kernel: a list of Language trees plus the running
 * branch total. Each merge replaces two trees with their new parent, so n leaves need n-1 merges
 * before one tree remains, and toString prints that tree. RateMatrix supplies the per-branch
 * transition matrix that Language.coalesce uses.
 */
package practice;

import goblin.Taxon;

import java.util.List;

import nuts.util.CollUtils;

import org.jblas.DoubleMatrix;
import org.jblas.Singular;

public class ForestState {
  /**
   * Continuation probability for the kernel's branch-length draw; the kernel reads this field
   * directly.
   */
  public double param;
  private List<Language> genus;
  /**
   * Sum of every branch drawn so far; each merged node stores the value after its own branch is
   * added, so later merges carry larger totals.
   */
  public int totalBranch = 0;
  
  private RateMatrix Q;
  
  public ForestState(double param, RateMatrix Q, List<Language> trees) {
    this.param = param;
    this.Q = Q;
    genus = CollUtils.list();
    for (Language language : trees) {
      this.genus.add(language);
    }
  }
  
  /**
   * Builds a fresh list holding the same Language objects, so a merge in the copy replaces entries
   * only in the copy's list.
   */
  public ForestState(ForestState current) {
    this(current.param, current.Q, current.genus);
    this.totalBranch = current.totalBranch;
  }
  
  public int nIterationLeft() {
    return genus.size() - 1;
  }
  
  public int numTrees() {
    return genus.size();
  }
  
  /**
   * i0 and i1 must differ. The parent is written into slot i0 before i1 is removed, so it stays in
   * the list whatever their order: [A,B,C] with merge(0,2,·) becomes [AC,B], and with merge(2,0,·)
   * becomes [B,AC].
   */
  public double merge(int i0, int i1, int branch) {
    totalBranch += branch;
    Language l0 = genus.get(i0);
    Language l1 = genus.get(i1);
    
    double lik0 = l0.likelihood();
    double lik1 = l1.likelihood();
    
    //perform pruning!
    Language lm = new Language(l0, l1, branch, totalBranch);
    lm.coalesce(Q);
    
    double likm = lm.likelihood();
    
    genus.set(i0, lm);
    // Weight is the parent's likelihood divided by the product of the two children's likelihoods.
    double w = Math.exp(likm - lik0 - lik1);
      
    //remove i1!
    genus.remove(i1);
    
    return w;
  }

  public String toString() {
    return genus.get(0).toString();
  }
  
  
  public static class Tree {
    Taxon taxon;
    int[] obs;
    double[][] L;
    int numSounds;
    double likelihood = 0.0;
    Tree tl;
    Tree tr;
    int branch;
    public static double pi;

    public Tree() {
      
    }
    
    public Tree(Taxon taxon, int[] obs, int numSounds) {
      this.taxon = taxon;
      this.obs = obs;
      this.numSounds = numSounds;
      // pi is static, so every Tree shares the value set by the most recently built one.
      pi = 1.0 / numSounds;
      
      L = new double[obs.length][numSounds];
      for (int p = 0; p < obs.length; p++) {
        // A site with value -1 gets equal mass on every state; an observed site puts pi on the
        // observed state and leaves the rest at 0, e.g. numSounds 4 and value 2 give [0,0,0.25,0].
        if (obs[p] == -1) {
          for (int b = 0; b < numSounds; b++) {
            L[p][b] = 1.0 / numSounds;
          }
        } else {
          L[p][obs[p]] = pi;
        }
      }
      
      this.likelihood = pi;
    }
    
    public String toString(int id) {
      StringBuilder sb = new StringBuilder();
      sb.append("("+id+")");
      for (int i = 0; i < branch; i++) {
        sb.append("-");
      }
      if (tl != null) sb.append(tl.toString(id + 1));
      if (tr != null) sb.append(tr.toString(id + 2));
      return sb.toString();
    }
    
    public double likelihood() {
      return likelihood;
    }
    public void coalesce(Tree t0, Tree t1, RateMatrix Q, int branch) {
      this.L = new double[obs.length][numSounds];
      this.tl = t0;
      this.tr = t1;
      this.branch = branch;
      
      double condProb = 0.0, l0 = 0.0, l1 = 0.0;
      DoubleMatrix P = Q.computeCondProb(branch);
      for (int p = 0; p < obs.length; p++) {
        double lhood = 0.0;
        for (int z = 0; z < numSounds; z++) {
          l0 = 0.0;
          l1 = 0.0;
          for (int x = 0; x < numSounds; x++) {
            condProb = P.get(z, x);
            if (t0.L == null) {
              if (t0.obs[p] == -1) {
                l0 += condProb * pi;
              } else {
                if (x == t0.obs[p]) {
                  l0 += condProb * pi;
                }
              }
              
              if (t1.obs[p] == -1) {
                l1 += condProb * pi;
              } else {
                if (x == t1.obs[p]) {
                  l1 += condProb * pi;
                }
              }
            } else {
              l0 += condProb * t0.L[p][x];
              l1 += condProb * t1.L[p][x];
            }
          }
          
          L[p][z] = l0 * l1;  
          lhood += L[p][z] * pi;
        }
        
        if (lhood == 0.0) throw new RuntimeException("likelihood is 0");
        this.likelihood *= lhood;
      }
    }
    
  }
  
  public static class RateMatrix {
    DoubleMatrix Q, U, D, V;
    
    public RateMatrix(int b) {
      double[][] tempQ = new double[b][b];
      for (int i = 0; i < b; i++) {
        for (int j = 0; j < b; j++) {
          if (i == j) {
            tempQ[i][j] = (double) -1/b;
          } else {
            tempQ[i][j] = (double) 1/b;
          }
        }
      }
      Q = new DoubleMatrix(tempQ);
  
      // jblas fullSVD returns U, the singular values as a vector, and V; the loop below replaces
      // each singular value with its exponential.
      DoubleMatrix[] svd = Singular.fullSVD(Q);
      U = svd[0];
      D = svd[1];
      V = svd[2];
      
      //Compute exp(D)
      for (int i = 0; i < D.rows; i++) {
        D.put(i, Math.exp(D.get(i)));
      }
      
    }
    
    /**
     * Rate that scales the branch length in computeCondProb's exponent.
     */
    public double mu = 1.0;
    public DoubleMatrix computeCondProb(int branch) {
      DoubleMatrix P = DoubleMatrix.zeros(D.rows, D.rows);
      
      // Each row puts stay on the diagonal and sub everywhere else. With branch 1 and mu 1, stay ≈
      // 0.3744 and sub ≈ 0.0066, and stay + 95·sub = 1, so rows sum to one only when D.rows is 96.
      double stay = (1.0/96)+(95.0/96)*Math.exp(-1.0*branch*mu);
      double sub = (1.0/96)*(1-Math.exp(-1.0*branch*mu));
      
      for (int i = 0; i < D.rows; i++) {
        for (int j = 0; j < D.rows; j++) {
          if (i==j) {
            P.put(i, j, stay);
          } else {
            P.put(i, j, sub);
          }
        }
      }
      return P;
    }
  }

}
