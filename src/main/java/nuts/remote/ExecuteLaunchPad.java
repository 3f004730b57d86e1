/*
 * Works through state/launchPad one command at a time. Each pass copies the file to
 * state/.launchPad1 and launches the first line that starts with ">" in a new JVM on the current
 * classpath. That line is then prefixed with the resulting execution name. The copy replaces
 * launchPad, the previous file is kept as state/.launchPad, and passes repeat until no ">" line
 * remains.
 */
package nuts.remote;

import fig.basic.IOUtils;
import fig.basic.LogInfo;

import java.io.File;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import nuts.io.IO;
import nuts.lang.StringUtils;

/**
 * "Launch Pad" is state/launchPad, which contains entries of the form
 * >className -options (without the java command, which is added).
 * Each such entry is launched in turn, and its leading ">" is replaced by
 * the name of the resulting execution directory followed by ":".
 */
public class ExecuteLaunchPad implements Runnable {
	public static void main(String args[]) {
		IO.run(args,new ExecuteLaunchPad());
	}
	
	/**
	 * Captures the command after the leading ">" and any spaces around it.
	 */
	public static final Pattern launchPattern = Pattern.compile("^\\s*[>]\\s*(.*)$");
	public static final Pattern execLine = Pattern.compile("^\\s*Execution directory[:]\\s*(.*)$");
	
	public void run() {
		while(executeCmd());
	}
	
	// returns false when no command is left to launch, true otherwise
	private boolean executeCmd() {
		boolean found = false;
	
		File newLaunchPadFileBackup = new File("state", ".launchPad1");
		PrintWriter out = IOUtils.openOutHard(newLaunchPadFileBackup);
		File launchPadFile = new File("state", "launchPad");

		for (String currentLine: IO.i(launchPadFile)) {
			if (!found && launchPattern.matcher(currentLine).matches()) {
				found = true;
				currentLine =  StringUtils.selectFirstRegex(launchPattern, currentLine);
				
				if (currentLine.matches("^\\s*java(\\s.*)?$")) {
					throw new RuntimeException("Do not write the java cmd in the launch pad, it's added for you");
				}
				
				// If launching throws, the line gets an "UNK:" prefix instead of an execution name.
				String exec = "UNK:";
				try {
					exec = launchGetExec(currentLine) + ":";
				} catch (Exception e) {
					e.printStackTrace();
				}
				currentLine = exec + currentLine;
			}
			out.println(currentLine);
		}
		out.close();
		// With no pending line, both launch pad files are left in place and the loop in run stops.
		if (!found) return false;
		launchPadFile.renameTo(new File("state", ".launchPad"));
		newLaunchPadFileBackup.renameTo(new File("state", "launchPad"));
		return true;
	}

	/**
	 * 
	 * @return the output of the launched command
	 */
	public static String launch(String cmd) {
		LogInfo.track("Launching:" + cmd);
		String cp = System.getProperties().getProperty("java.class.path", null);
		// Adds the java command with this JVM's class path, so launch pad entries hold only the
		// class name and its options.
		String str = IO.call("java -cp "+cp+" " +cmd);
		LogInfo.logs(str);
		LogInfo.end_track();
		return str;
	}
	
	/**
	 * Takes the first output line "Execution directory: ..." and strips everything up to and
	 * including "execs/", so ".../state/execs/12.exec" yields "12.exec". Returns UNK if no such
	 * line appears.
	 */
	public static String launchGetExec(String currentLine) {
		String out = launch(currentLine);
		String result = "UNK";
		for(String line : out.split("\n")) {
			if (execLine.matcher(line).matches()) {
				result = StringUtils.selectFirstRegex(execLine, line).replaceFirst(".*execs[/]", "");
				break;
			}
		}
		return result;
	}
}
