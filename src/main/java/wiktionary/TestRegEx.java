/*
 * Logs whether the fixed sample string matches a pattern that needs two slashes; the matcher is
 * built once when the class loads.
 */
package wiktionary;

import fig.basic.LogInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuts.io.IO;

public class TestRegEx implements Runnable {
	static String test = "(US) IPA:/test907klhtw~!@#!$/";
	public static final Pattern ipa = Pattern.compile(".*/.*/.*");
	static Matcher m = ipa.matcher(test);
	@Override
	public void run() {
		LogInfo.logs(m.matches());
	}
	public static void main(String[] args) {
		IO.run(args, new TestRegEx());
	}
}
