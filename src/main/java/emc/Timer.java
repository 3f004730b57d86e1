/*
 * Wraps System.nanoTime as a stopwatch: begin marks a start, and pause adds the time since that
 * start to a running total. Static helpers convert nanoseconds to milliseconds, seconds and
 * minutes. In cumulative mode elapsedTimeInMillis reports the summed spans rather than the time
 * since the last begin.
 */
package emc;

public class Timer {

  private long start, now, cumulative;
  private boolean isCumulativeTimer = false;
  
  public Timer() {
    this.isCumulativeTimer = false;
  }
  
  /**
   * 
   * Allows us to track the cumulative time of multiple sequential runs
   */
  public Timer(boolean isCumulativeTimer) {
    this.isCumulativeTimer = isCumulativeTimer;
    cumulative = 0;
  }

  public static double milliToMinutes(long milliseconds) {
    double seconds = milliToSeconds(milliseconds);
    double minutes = seconds / 60;
    return minutes;
  }
  
  public static double milliToMinutes(double milliseconds) {
    double seconds = milliToSeconds(milliseconds);
    double minutes = seconds / 60;
    return minutes;
  }  
  
  public static double milliToSeconds(long milliseconds) {
    double seconds = milliseconds / 1000.0;
    return seconds;
  }  

  public static double milliToSeconds(double milliseconds) {
    double seconds = milliseconds / 1000;
    return seconds;
  }  
  
  public void begin() {
    start = System.nanoTime();
  }

  public void pause() {
    // Each pause must follow its own begin; two pauses after one begin count that span twice.
    cumulative = cumulative + (System.nanoTime() - start);
  }
  
  public static double nanoToMillis(long nanoseconds) {
    // Example: 2,500,000 ns becomes 2.5 ms.
    double ret = nanoseconds / Math.pow(10.0, 6.0);
    return ret;
  }

  public double elapsedTimeInMillis() {
    if(isCumulativeTimer) return nanoToMillis(cumulative);
    now = System.nanoTime();
    return nanoToMillis(now - start);
  }

  /**
   * Always measures from the last begin, even in cumulative mode.
   */
  public double elapsedTimeInMinutes() {
    now = System.nanoTime();
    return milliToMinutes(nanoToMillis(now - start));
  }
  
  public double cumulativeTimeInMinutes() {
    return milliToMinutes(nanoToMillis(cumulative));
  }
}
