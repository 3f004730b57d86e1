package monaco.process;

/**
 * Tells a sampler at which generations its particles are handed to the processor, and is told of
 * every generation.
 */
public interface ProcessSchedule {
  public void monitor(ProcessScheduleContext context);

  public boolean shouldProcess(ProcessScheduleContext context);
}
