/*
 * Files one-line records into a file per calendar day. It first empties directory p, then reads
 * input lines holding '#'. The text between the first and second '#' must start with a month
 * abbreviation followed by a day number. Each record is appended as "name died on Mon D, rest" to
 * p/M-D, where M is the 1-based month. After the input is read, every month-day name from 1-1 to
 * 12-31 that still has no file gets a fixed default sentence.
 */
package p;

import fig.basic.IOUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.CollUtils;

public class Analyze {

	public static void main(String[] args) {
		Map<String,Integer> codes = getMap();
		CollUtils.map();
		File out = new File("p");
		// Clearing old output is needed because records are appended, so a rerun would otherwise
		// duplicate lines.
		for (File f : IO.ls(out)) f.delete();
		Set<String> months = CollUtils.set();
		for (String line : IO.i(args[0])) {
			if (line.contains("#")) {
				String[] fields = line.split("[#]");
				String dateF = fields[1];
				String month = StringUtils.selectFirstRegex("[ ]*([A-Za-z]*).*", dateF);
				String day = StringUtils.selectFirstRegex("[^0-9]*([0-9]*).*", dateF);
				months.add(month);
				int monthCode = codes.get(month);
				// A date with no digits is skipped after its month has already been looked up.
				if (day.isEmpty()) {
					continue;
				}
				int dayCode = Integer.parseInt(day);
				// The file name uses the 0-based month index plus one, so "Mar" with day 15 goes
				// to p/3-15.
				PrintWriter cOut = IOUtils.openOutAppendEasy(new File(out, "" + (monthCode+1) + "-" + dayCode));
				String str = "" + fields[0] + " died on " + monthNames.get(monthCode) + " " + dayCode + ", " + fields[2] + "\n";
				// Collapses runs of spaces left by the field padding into one space.
				str = str.replaceAll("[ ]+", " ");
				cOut.append(str);
				cOut.close();
			}
		}
		// This walks 12 × 31 = 372 names, including impossible days such as 2-31, which therefore
		// always get the default text.
		for (int i = 1; i < 13; i++) {
			for (int j = 1; j <= 31; j++) {
				File f = new File(out, "" + i + "-" + j);
				if (!f.exists()) IO.writeToDisk(f, "No known pope died on this date, sorry.\n");
			}
		}
	}
	
	/**
	 * A month must appear in the input spelled exactly as here; its position is the 0-based month
	 * code.
	 */
	public static List<String> monthNames = Arrays.asList("Jan","Feb","Mar","Apr","May","June","July","Aug","Sept","Oct","Nov","Dec");
	
	public static Map<String,Integer> getMap() {
		Map<String,Integer> result = CollUtils.map();
		for (int i = 0; i < monthNames.size(); i++) {
			result.put(monthNames.get(i), i);
		}
		return result;
	}
}
