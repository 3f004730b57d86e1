/*
 * Sums the wall-clock milliseconds that elapse between startTimer or resumeTimer and the next
 * stopTimer call.
 */
package smc;

import fig.basic.LogInfo;

public class Timer {
	private long lastPause;
	private int ticksElapsed = 0;
	private boolean paused = false;
		
	public void startTimer() {
		this.lastPause = System.currentTimeMillis();
	}
	
	public void stopTimer() {
		// The paused flag stops a second stopTimer from counting the same interval twice.
		if (!paused) {
			long currTime = System.currentTimeMillis();
			// Each interval is cast to int before it is added.
			this.ticksElapsed += (int) (currTime - this.lastPause);
		}
		paused = true;
	}
	
	public void resumeTimer() {
		LogInfo.logs("currTicks=" + this.ticksElapsed);
		this.lastPause = System.currentTimeMillis();
		paused = false;
	}
	
	public double totalSeconds() {
		return ((double) this.ticksElapsed)/1000.0;
	}
	
	public double totalMinutes() {
		return totalSeconds()/60.0;
	}
	
	public long getTicks() {
		return this.ticksElapsed;
	}
}
