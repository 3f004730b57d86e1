/*
 * Counts the {{IPA|...}} template lines in a wiki dump for each listed language. Language names
 * come from the file in args[0]; while scanning args[1], a page title resets the current language
 * and headings set or clear it, then the totals are printed.
 */
package wikt;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.util.Counter;

public class Scrape {
	public static final Pattern flexLang = Pattern.compile("^.*==(.*)==.*");
	public static final Pattern page = Pattern.compile(".*[<]title[>]([^<]*)[<][/]title[>].*");
	public static final Pattern ipa = Pattern.compile(".*[{][{]IPA[|]([^}]+)[}][}].*");
	public static void main(String[] args) {
		Set<String> langs = new HashSet<>();
		for (String line : IO.i(args[0])) {
			// skip blank and comment lines; the language name follows the last tab
			if (!line.isEmpty() && line.charAt(0)!='#') 
				langs.add(StringUtils.selectFirstRegex("^.*\\t(.*)$", line));
		}
		
		Counter<String> langUsed = new Counter<>();
		String currentTitle=null;
		String currentLanguage=null;
		for (String line : IO.i(args[1])) {
			if (page.matcher(line).matches()) {
				currentTitle=StringUtils.selectFirstRegex(page, line);
				currentLanguage=null;
			}
			else if (flexLang.matcher(line).matches()) {
				// Stray '=' signs left by deeper headings are stripped before the name is looked
				// up.
				String candidate = StringUtils.selectFirstRegex(flexLang, line).replaceAll("[=]", "");;
				if (langs.contains(candidate)) {
					currentLanguage=candidate;
				} else if (!line.trim().startsWith("===")) {
					currentLanguage=null;
				}
			}
			else if (ipa.matcher(line).matches()) {
				if (currentLanguage != null) {
					langUsed.incrementCount(currentLanguage, 1.0);
				}
			}
		}
		System.out.println("---");
		for (String key : langUsed) {
			IO.so(key+"\t"+langUsed.getCount(key));
		}
	}

}
