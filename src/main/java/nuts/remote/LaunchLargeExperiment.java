package nuts.remote;

import java.io.File;

public class LaunchLargeExperiment {
	/**
	 * Lists the launched executions, one exec name per line.
	 */
	public static final File LAUNCH_EXECS = new File("state", "launchExecs");
}
