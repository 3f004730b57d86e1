/*
 * Stand-in for nuts.remote.GetRemoteResults, an outside program that fetches the results of a launched
 * execution from the remote machines it ran on. No remote machine is reached: it reports what it would
 * fetch and whether it would then kill the remote jobs.
 */
package nuts.remote;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.io.File;

import nuts.io.IO;

public class GetRemoteResults implements Runnable {
	@Option(required=true)
	public String launchExec;
	@Option
	public boolean killAfterDownload = false;

	public static void main(String[] args) {
		IO.run(args, new GetRemoteResults());
	}

	public void run() {
		LogInfo.logsForce("Stand-in, no remote machine reached: would fetch the results of " + launchExec
				+ " into " + new File("state/remote", launchExec).getPath()
				+ (killAfterDownload ? ", then kill its remote jobs" : ""));
	}
}
