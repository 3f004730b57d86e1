package conifer.apps;

import conifer.exp.Experiment;
import conifer.exp.TreeReconstructionExperiment;
import conifer.particle.PhyloParticle;

import ev.ex.GetPhylogeneticKernel;

import fig.basic.Option;

import java.util.ArrayList;
import java.util.List;

import monaco.process.ProcessSchedule;
import monaco.process.ProcessScheduleContext;

import pty.smc.ParticleKernel;

/**
 * The base of the phylogenetic programs: a coalescent SMC kernel over DNA data (simulated, or the
 * first taxa of a FASTA file), and a schedule that hands the particles to the processor after the
 * burn-in and tells monitor of every generation.
 */
public abstract class AbstractPhyloApp {
  public final AllOptions allOptions = new AllOptions();

  public static class AllOptions {
    public final DataOptions dataOptions = new DataOptions();
    public final ProcessOptions processOptions = new ProcessOptions();
  }

  public static class DataOptions {
    @Option public int nTax = 5;
    @Option public int nSites = 50;
    @Option(gloss = "aligned FASTA file; simulated data when unset") public String datafile;
  }

  public static class ProcessOptions {
    @Option(gloss = "generations up to this one are not processed") public int burnIn = 0;

    public ProcessSchedule getSchedule(final AbstractPhyloApp app) {
      return new ProcessSchedule() {
        public void monitor(ProcessScheduleContext context) {
          app.monitor(context);
        }

        public boolean shouldProcess(ProcessScheduleContext context) {
          return context.getGeneration() > burnIn;
        }
      };
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public ParticleKernel<PhyloParticle> getKernel() {
    DataOptions options = allOptions.dataOptions;
    return (ParticleKernel) (options.datafile == null ? GetPhylogeneticKernel.getPhyloKernel(options.nTax, options.nSites)
        : GetPhylogeneticKernel.getPhyloKernel(options.nTax, options.datafile));
  }

  public List<Experiment> getExperiments() {
    List<Experiment> result = new ArrayList<Experiment>();
    result.add(new TreeReconstructionExperiment());
    return result;
  }

  public void monitor(ProcessScheduleContext context) {
  }
}
