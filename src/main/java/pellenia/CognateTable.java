/*
 * Represents one cluster of leaf nodes sharing a gloss. It keeps one tree factor per sequence
 * position, and the sum of their log partition functions is the cluster's log-likelihood. The
 * first customer's leaf likelihoods are written into fresh factors. seat builds a copy, writes the
 * new customer's leaf likelihoods into the copied factors and re-runs sum-product at every
 * position.
 */
package pellenia;

import java.util.List;

import nuts.math.TabularGMFct;
import nuts.math.TreeSumProd;
import nuts.util.CollUtils;

public class CognateTable {

  private String gloss;
  private List<CognateTreeNode> customers = CollUtils.list();
  private List<TabularGMFct<CognateTreeNode>> fcts;

  private double logLik;

  public CognateTable(CognateTreeNode customer, String gloss, CognateTree tree) {
    logLik = 0;
    this.gloss = gloss;
    customers.add(customer);
    
    fcts = CollUtils.list();
    getFctHelper(customer, tree);
  }

  private void getFctHelper(CognateTreeNode customer, CognateTree tree) {

    String sequence = customer.getData(gloss);
    // One factor per character of the first customer's sequence; seat looks factors up by the new
    // customer's positions, so a seated sequence cannot be longer than this one.
    for (int i = 0; i < sequence.length(); i++) {
      TabularGMFct<CognateTreeNode> fct = tree.getDefaultGMFct();
      double[] lik = customer.getLikelihood(gloss, i);
      for (int s = 0; s < lik.length; s++) {
        fct.set(customer, s, lik[s]);
      }
      TreeSumProd<CognateTreeNode> tsp = new TreeSumProd<CognateTreeNode>(fct);
      logLik += tsp.logZ();
      fcts.add(fct);
    }  
  }

  public CognateTable(CognateTable oldTable) {
    logLik = 0;
   
    for (CognateTreeNode customer : oldTable.customers) {
      customers.add(customer);
    }
    
    gloss = oldTable.gloss;
    fcts = CollUtils.list();
    for (TabularGMFct<CognateTreeNode> fct : oldTable.fcts) {
      fcts.add(new TabularGMFct<CognateTreeNode>(fct));
    }
    // A copy starts at zero log-likelihood, which getLogLik rejects, so seat must refill it.
    logLik = 0;
  }
  
  public CognateTable seat(CognateTreeNode customer) {
    CognateTable newTable = new CognateTable(this);
    newTable.customers.add(customer);
    String seq = customer.getData(gloss);
    for (int i = 0; i < seq.length(); i++) {
      TabularGMFct<CognateTreeNode> fct = newTable.fcts.get(i);
      double[] lik = customer.getLikelihood(newTable.gloss, i);
      for (int s = 0; s < lik.length; s++) {
        fct.set(customer, s, lik[s]);
      }
      TreeSumProd<CognateTreeNode> tsp = new TreeSumProd<CognateTreeNode>(fct);
      newTable.logLik += tsp.logZ();
    }
    return newTable;
  }
  
  public double getLogLik() {
    // Zero marks a value not yet computed, so a table whose log-likelihood is exactly 0 also
    // throws.
    if (logLik == 0) throw new RuntimeException();
    return logLik;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[" + customers.size() + ", " + gloss + ", " + logLik + ", ( ");
    for (CognateTreeNode node : customers) {
      sb.append(node.getTaxon() + " ");
    }
    sb.append(")]");
    return sb.toString();
  }
}
