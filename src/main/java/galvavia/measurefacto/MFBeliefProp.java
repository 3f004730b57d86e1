/*
 * Runs an iterative loop over several exponential-family approximations that share one parameter
 * vector. Each iterate computes every approximation's moments from its current xi (the shared
 * parameters on the first round) and turns them into zetas in place with ComputeZeta. ComputeXis
 * then turns those zetas into the next xis. Query moments come from the same lazy moment pass,
 * made once per iteration, and queryProductMoments combines them. Vectors are reused in place from
 * moment to zeta to xi, so each list is nulled once consumed.
 */
package galvavia.measurefacto;

import fig.basic.IOUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class MFBeliefProp<M> {

  private List<M> queryMoments = null;
  private List<M> xis = null;
  private List<M> zetas = null;
  private final M parameters;
  private List<M> moments = null;
  /**
   * The same object is the output of every queryProductMoments call, so each call overwrites
   * earlier returned results.
   */
  private M workingCopy = null;
  private final PointwiseOperationApplicator<M> applicator;
  private final List<ExponentialFamily<M>> approximations;
  private final int nApproximations;
  /**
   * Stays true until the first iterate has run updateZetas; while true, the shared parameters
   * stand in for xis.
   */
  private boolean initializing = true;
  /**
   * Cleared by iterate so the next query recomputes moments from the new xis.
   */
  private boolean momentsComputed = false;
  private final boolean useNorm;

  private final List<Double> alphas;
  private final double correction;
  private final boolean useSum;

  private File outputDir = null;
  public void setOutputDir(File f){
    if(!f.isDirectory()){throw new RuntimeException();}
    this.outputDir=f;
  }
  public MFBeliefProp(M parameters, M emptyVector,
      List<ExponentialFamily<M>> approximations,
      PointwiseOperationApplicator<M> applicator,
      List<Double> alphas, double correction, boolean useSum) {
    this.useSum = useSum;
    this.correction = correction;
    this.alphas = alphas;
    // Always false, so normalize is never called here.
    this.useNorm = false;
    this.approximations = approximations;
    this.nApproximations = approximations.size();
    this.parameters = parameters;
    this.applicator = applicator;
    this.workingCopy = emptyVector;

  }

  public List<M> queryMoments() {
    if (!momentsComputed) {
      updateMoments(initializing);
      momentsComputed = true;
    }
    return queryMoments;
  }

  public M queryProductMoments() {
    List<M> queryMoments = queryMoments();
    ComputeFullProduct.computeFullProduct(applicator, queryMoments, workingCopy, alphas,
        correction, useSum);
    M result = workingCopy;
    queryMoments = null;
    log("mu", result);
    return result;
  }

  private List<M> computeIndividualFactorMoments() {
    if (!momentsComputed) {
      updateMoments(initializing);
      momentsComputed = true;
    }
    return moments;
  }
  private int iter=0;
  /**
   * Order matters: moments must exist before updateZetas consumes them, and initializing is
   * cleared only after updateZetas has used the parameters as xi.
   */
  public void iterate() {
    computeIndividualFactorMoments();
    momentsComputed = false;
    updateZetas(initializing);
    initializing = false;
    updateXis();
    iter++;
  }

  private void updateMoments(boolean isInit) {

    queryMoments = new ArrayList<M>(nApproximations);
    List<M> newMoments = new ArrayList<M>(nApproximations);
    for (int i = 0; i < nApproximations; i++) {
      ExponentialFamily<M> currentApprox = approximations.get(i);
      M currentParam = isInit ? parameters : xis.get(i);
      if (useNorm) {
        applicator.normalize(currentParam);
      }
      log("xi", i, currentParam);
      M currentMoment = currentApprox.moments(currentParam);
      // Only extended approximations add an entry, so queryMoments holds one entry per extended
      // approximation.
      if (currentApprox instanceof ExtendedExponentialFamily) {
        queryMoments
            .add((M) ((ExtendedExponentialFamily) currentApprox).getExtendedStatistics());
      }
      log("nabla", i, currentMoment);
      newMoments.add(currentMoment);
    }

    moments = newMoments;
  }
  
  private void log(String msg,Object contents){
    log(msg, null, contents);
  }
  
  private void log(String msg,Integer i,Object contents){
    if(outputDir==null){return;}
    // The file name holds the iteration, message and factor, so a repeat within one iteration
    // overwrites the file.
    File current=new File(outputDir,"iter="+iter+",msg="+msg+(i==null?"":",fac="+i));
    PrintWriter out; 
    out=IOUtils.openOutEasy(current);
    out.append(contents.toString());
    out.close();
  }

  private void updateZetas(boolean isInit) {
    List<M> newZetas = new ArrayList<M>(nApproximations);
    for (int i = 0; i < nApproximations; i++) {
      M currentXi = isInit ? parameters : xis.get(i);
      M currentMoment = moments.get(i);
      // The zeta is written into currentMoment in place, so the moment object becomes the zeta.
      ComputeZeta.computeZeta(applicator, currentMoment, currentXi);
      log("zeta", i, currentMoment);
      newZetas.add(currentMoment);
    }
    moments = null;
    zetas = newZetas;
  }

  private void updateXis() {
    ComputeXis.computeXis(applicator, zetas, parameters, alphas);
    // ComputeXis overwrote the zetas in place, so this list now holds the xis.
    xis = zetas;
    zetas = null;
  }

}
