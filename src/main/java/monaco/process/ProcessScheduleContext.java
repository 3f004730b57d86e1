/*
 * Immutable holder of the generation number handed to a process schedule.
 */
package monaco.process;

public class ProcessScheduleContext {
  private final int generation;

  public ProcessScheduleContext(int generation) {
    this.generation = generation;
  }

  public int getGeneration() {
    return generation;
  }
}
