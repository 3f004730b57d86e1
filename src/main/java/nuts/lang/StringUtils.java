package nuts.lang;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Regular expression look-ups; patterns are searched for anywhere in the string. */
public class StringUtils {
	/** Group 1 of the first match, or null if there is none. */
	public static String selectFirstRegex(Pattern p, String s) {
		Matcher m = p.matcher(s);
		return m.find() ? m.group(1) : null;
	}

	public static String selectFirstRegex(String regex, String s) {
		return selectFirstRegex(Pattern.compile(regex), s);
	}

	/** Group 1 of every match. */
	public static List<String> selectRegex(Pattern p, String s) {
		List<String> result = new ArrayList<String>();
		Matcher m = p.matcher(s);
		while (m.find())
			result.add(m.group(1));
		return result;
	}

	public static List<String> selectRegex(String regex, String s) {
		return selectRegex(Pattern.compile(regex), s);
	}

	/** Groups 1, 2, ... of the first match (null for a group that did not take part), or null if there is no match. */
	public static List<String> multiSelectFirstRegex(Pattern p, String s) {
		Matcher m = p.matcher(s);
		if (!m.find())
			return null;
		List<String> result = new ArrayList<String>();
		for (int g = 1; g <= m.groupCount(); g++)
			result.add(m.group(g));
		return result;
	}
}
