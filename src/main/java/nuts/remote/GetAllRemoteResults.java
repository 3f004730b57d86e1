/*
 * Selects the non-blank lines of LaunchLargeExperiment.LAUNCH_EXECS that contain any filter
 * substring, and runs GetRemoteResults for each one in its own JVM, logging the output. Killing
 * requires typing y first.
 */
package nuts.remote;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.StrUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nuts.io.IO;
import nuts.tui.Utils;
import nuts.util.CollUtils;

/**
 * Calls GetRemoteResults on every launched exec matching one of the filters
 * 
 * -killAfterDownload
 * 
 *
 */
public class GetAllRemoteResults implements Runnable {
	@Option
	public boolean killAfterDownload = false;

	/**
	 * Substring filters; the default empty string matches every exec.
	 */
	@Option
	public ArrayList<String> filters = new ArrayList<String>(Arrays.asList(""));

	public static void main(String[] args) {
		IO.run(args, new GetAllRemoteResults());
	}

	public void run () {
		List<String> selectedExecs = CollUtils.<String>list();
		for(String exec : IO.f2l(LaunchLargeExperiment.LAUNCH_EXECS)) {
			if (exec.matches("^\\s*$")) continue;

			boolean match = false;
			for(String filter : filters) {
				if(exec.contains(filter)) match = true;
			}
			if (match) selectedExecs.add(exec);
		}
		LogInfo.logs("Selected execs: " + StrUtils.join(selectedExecs,", "));
		if (killAfterDownload) {
			// Any answer other than exactly y stops before any exec is processed.
			if (!"y".equals(Utils.hardPrompt("Confirm kill remote? [y/n] "))) return;
		}
		for(String exec : selectedExecs) {
			LogInfo.track("Processing: " + exec);
			String result = ExecuteLaunchPad.launch("nuts.remote.GetRemoteResults -killAfterDownload "+ killAfterDownload + " -launchExec " + exec);
			LogInfo.logs(result);
			LogInfo.end_track();
		}
		
	}
}
