/*
 * Fetches the results of a launched execution: copies <remoteStateDir>/execs/<launchExec> into
 * state/remote/<launchExec>, where AnalyzeCSVs finds it. The machine that ran the job is reached
 * through a directory of this machine; stopping the remote job is a plain stand-in that only logs.
 */
package nuts.remote;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import nuts.io.IO;

public class GetRemoteResults implements Runnable {
	@Option(required=true)
	public String launchExec;
	@Option
	public boolean killAfterDownload = false;
	/**
	 * The state directory of the machine that ran the job.
	 */
	@Option
	public String remoteStateDir = "remote/state";

	public static void main(String[] args) {
		IO.run(args, new GetRemoteResults());
	}

	public void run() {
		Path source = new File(new File(remoteStateDir, "execs"), launchExec).toPath();
		Path destination = new File(new File("state", "remote"), launchExec).toPath();
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = destination.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) Files.createDirectories(target);
				else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		LogInfo.logs("Fetched the results of " + launchExec + " from " + source + " into " + destination);
		if (killAfterDownload)
			LogInfo.logsForce("Stand-in, no remote job stopped: would kill the remote jobs of " + launchExec);
	}
}
