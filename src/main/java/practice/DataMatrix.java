/*
 * Records one chosen index for each position, held in an Index entry created on first use.
 * toString lists the set positions as (position:index) and marks positions that were never set
 * with a dash.
 */
package practice;

import java.io.Serializable;

public class DataMatrix implements Serializable {
  private static final long serialVersionUID = 1L;
  
  public Index[] dataMatrix;
  public int b;
  
  public DataMatrix(int p, int b) {
    this.dataMatrix = new Index[p];
    this.b = b;
  }

  public class Index implements Serializable {
    int bpos;
    
    public Index() {
      bpos = -1;
    }
    
    public void set(int bpos) {
      this.bpos = bpos;
    }
    
  }
  
  public void setObs(int ppos, int bpos) {
    if (dataMatrix[ppos] == null) {
      dataMatrix[ppos] = new Index();
    }
    dataMatrix[ppos].set(bpos);
  }
  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    for (int ppos = 0; ppos < dataMatrix.length; ppos++) {
      try {
        if (dataMatrix[ppos].bpos > -1) {
          sb.append("("+ppos+":"+ dataMatrix[ppos].bpos+")");
        }
      } catch (Exception ex) {
        sb.append("-");
      }
    }
    return sb.toString();
  }
    
}
