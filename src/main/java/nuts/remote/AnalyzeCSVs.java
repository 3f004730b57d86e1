/*
 * Scans the exec directories under state/remote and state/execs whose names match execFilter, and
 * reads each one's options.map and CSV rows. Each row's dependent value is grouped by the tuple of
 * independent variables, which are looked up in the row and then in the options. Rows and options
 * first pass the selectFields/selectRegex filter and are then rewritten by the filteredFields
 * substitution rules. The groups feed a sorted summary.csv with mean, sd, median, quartiles and
 * count, plus optional plots and histograms. Fields that vary but are not chosen variables are
 * logged as collapsed, and files that fail to read are logged to parse-errors without stopping the
 * run.
 */
package nuts.remote;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.StrUtils;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import nuts.io.IO;
import nuts.math.Plot2D;
import nuts.math.PlotHistogram;
import nuts.math.StatisticsMap;
import nuts.tui.Table;
import nuts.util.CollUtils;
import nuts.util.Counter;
import nuts.util.LexicographicComparator;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Reads all collected data (CSV) in execs or remote (selected with execFilter)
 * and tries to compile them into a summary
 * 
 *
 */
public class AnalyzeCSVs implements Runnable {
	/**
	 * Regexes matched against the whole directory name; a directory is used if any one of them
	 * matches.
	 */
	@Option
	public ArrayList<String> execFilter = new ArrayList<String>(Arrays.asList("gp474.*"));

	/**
	 * Independent/dependent variables
	 */
	@Option
	public ArrayList<String> indepVariables = new ArrayList<String>(Arrays.asList("gen.nTaxa","Metric","Method","IterScale"));
	/**
	 * Parsed as a double in every CSV row. A row that lacks this column or holds non-numeric text
	 * throws, which drops the rest of that file.
	 */
	@Option
	public String depVariable = "Value";


	/**
	 * When true, the second-to-last independent variable names the curve inside a plot instead of
	 * splitting plots. This needs at least two independent variables.
	 */
	@Option
	public boolean useLegend = true;

	@Option
	public boolean createPlot = true;
	@Option
	public boolean createHist = false;
	


	@Option
	public boolean correctItersHack = false;

	/**
	 * File names relative to each exec directory. When empty, every file IO.locate finds for "csv"
	 * is read.
	 */
	@Option
	public ArrayList<String> csvsToUse = new ArrayList<String>();

	/**
	 * Parallel to filteredRegex and filteredReplace: rule i rewrites field filteredFields[i] when
	 * its whole value matches filteredRegex[i].
	 */
	@Option
	public ArrayList<String> filteredFields = new ArrayList<String>();
	@Option
	public ArrayList<String> filteredRegex = new ArrayList<String>();
	@Option
	public ArrayList<String> filteredReplace = new ArrayList<String>();

	@Option(gloss="An intersection of fields to select (empty selects everything)")
	public ArrayList<String> selectFields = new ArrayList<String>();
	/**
	 * Paired by index with selectFields.
	 */
	@Option
	public ArrayList<String> selectRegex = new ArrayList<String>();


	/**
	 * Keys are rule indices into filteredFields.
	 */
	private Counter<Integer> matches = new Counter<Integer>(); // Keeps tracks of the number of modifications the regular expressions execute
	/**
	 * Every field outside this set is tracked in collapsedValues.
	 */
	private Set<String> allNonCollapsedVariables = CollUtils.set();
	private Set<String> filteredFieldsSet = CollUtils.set();
	
	public static void main(String args[]) {
		IO.run(args,new AnalyzeCSVs(), "plot",Plot2D.defaultPlot2DOptions,"r",Plot2D.class);
	}

	private Plot2D.Plot2DFactories plotFactories = null;

	public void run() {
		// The three substitution lists are read through one shared index, so lists of unequal
		// length are rejected before anything is read.
		if(!(filteredFields.size() == filteredRegex.size() && filteredFields.size() == filteredReplace.size())) {
			throw new RuntimeException();
		}

		// Must come before any selected() call, because selected() reads selectCompiledRegex.
		prepareRegex();
		
		filteredFieldsSet.addAll(filteredFields);
		
		allNonCollapsedVariables.addAll(indepVariables);
		allNonCollapsedVariables.add(depVariable);
		
		StatisticsMap.DescriptiveStatisticsMap<List<String>> stats = new StatisticsMap.DescriptiveStatisticsMap<List<String>>();

		plotFactories = new Plot2D.Plot2DFactories();

		Map<String,Set<String>> collapsedValues = CollUtils.map();

		List<File> directories = CollUtils.list(); 
		List<File> filteredDirectories = CollUtils.list();
		directories.addAll(IO.ls(new File("state","remote")));
		directories.addAll(IO.ls(new File("state","execs")));
		// Only subdirectories are kept. The break stops a directory that matches several filters
		// from being added twice.
		for(File f : directories) {
			if (!f.isDirectory()) continue;
			for(String filter: execFilter) {
				if (f.getName().matches(filter)) {
					filteredDirectories.add(f);
					LogInfo.logs("Using: " + f.getAbsolutePath());
					break;
				}
			} 
		}


		File errorFile = new File(Execution.getFile("parse-errors"));
		PrintWriter excOut = IOUtils.openOutHard(errorFile);
		int nErrors = 0;

		LogInfo.track("Reading data");
		for(File serverDir: filteredDirectories) {
			LogInfo.logs("Reading "+serverDir);

			File execDir = serverDir;

			File optionsFile = new File(execDir, "options.map");
			if(!optionsFile.exists())
				continue;
			Map<String,String> options = parseOptions(optionsFile);

			// Options are checked before any row, so a rejected option value skips the whole
			// directory.
			if (!selected(options)) continue;

			// Options are rewritten once per directory, before rows read them through get().
			applyRegex(options);

			Collection<File> toProcess = CollUtils.list();

			if(csvsToUse.size() == 0) {
				toProcess=IO.locate(execDir, "csv");
			} else {
				for(String f: csvsToUse) {
					toProcess.add(new File(serverDir,f));
				}
			}

			for(File subFile : toProcess) {
				try {
					for(Map<String,String> datum : IO.iCSVMap(subFile)) {
						// Runs before selection, so selectRegex sees the rescaled IterScale.
						// Options hold only the dependent and independent variables, so gen.nTaxa
						// and usePriorPost are found here only if they are listed in
						// indepVariables.
						if (correctItersHack) {
							IO.warnOnce("Using correct iters hack");
							double cIterScale = Double.parseDouble(datum.get("IterScale"));
							double nTaxa = Double.parseDouble(options.get("gen.nTaxa"));
							if (options.containsKey("InferenceExperiments.usePriorPost") && !options.get("InferenceExperiments.usePriorPost").equals("false") && !options.get("InferenceExperiments.usePriorPost").equals("PriorPrior")) {
								// Sums t(t-1)/2 for t = 1..nTaxa. With nTaxa 4 that is 0+1+3+6 =
								// 10, so an IterScale of 2 becomes 20, while the else branch would
								// give 8.
								double sum = 0;
								for(int t = 1; t <= nTaxa; t++) {
									sum += t*(t-1)/2.0;
								}
								datum.put("IterScale", "" + (cIterScale * sum));
							} else {
								datum.put("IterScale", "" + (cIterScale * nTaxa));
							}
						}

						// Rows are selected on their raw values and only then rewritten.
						if (!selected(datum)) continue;

						applyRegex(datum);

						// Collapsed values are recorded after rewriting, so rules that merge
						// values also shrink what is reported as collapsed.
						addToCollapsedValues(collapsedValues, datum);

						addToCollapsedValues(collapsedValues, options);

						addToStats(stats, datum, options, plotFactories);
						addToHistStats(datum, options);

					}
				} catch (Exception e) {
					// A failure abandons only the rest of this file. Rows already added stay in
					// stats.
					nErrors++;
					excOut.println("Error in file:"+subFile.getAbsolutePath());
					excOut.println("Exception: " + e);
					excOut.println("");
					e.printStackTrace(excOut);
				}
			}
		}
		LogInfo.end_track();
		excOut.close();
		LogInfo.logsForce("Number of errors: " + nErrors +"\nSee "+errorFile.getAbsolutePath());
		// Write the summary table as CSV
		List<List<String>> keys = CollUtils.list(stats.keySet());
		// Rows are ordered by comparing key tuples element by element, in the configured order of
		// the independent variables.
		Collections.sort(keys,new LexicographicComparator());
		Table t = new Table();
		for (int c = 0; c<indepVariables.size(); c++) {
			t.set(0, c,indepVariables.get(c));
		}
		// Row 0 is the header: one column per independent variable, then the six statistic columns
		// filled below.
		t.set(0,indepVariables.size(),depVariable+" (mean)");
		t.set(0,indepVariables.size()+1,depVariable+" (sd)");
		t.set(0,indepVariables.size()+2,depVariable+" (med)");
		t.set(0,indepVariables.size()+3,depVariable+" (q1)");
		t.set(0,indepVariables.size()+4,depVariable+" (q3)");
		t.set(0,indepVariables.size()+5,depVariable+" (n)");

		int row = 1;
		for(List<String> key : keys) {
			for (int c = 0; c<indepVariables.size(); c++) {
				t.set(row, c, key.get(c));
			}

			SummaryStatistics current = stats.getSummaryStat(key);
			t.set(row, indepVariables.size(), current.getMean());
			t.set(row, indepVariables.size()+1, current.getStandardDeviation());
			t.set(row, indepVariables.size()+2, stats.median(key));
			// q1 and q3 come from percentile with the arguments 0.25 and 0.75.
			t.set(row, indepVariables.size()+3, stats.percentile(key, 0.25d));
			t.set(row, indepVariables.size()+4, stats.percentile(key, 0.75d));
			t.set(row, indepVariables.size()+5, current.getN());
			row++;
		}
		IO.writeToDisk(Execution.getFile("summary.csv"),t.toCSV(true));

		// Reports the fields that took more than one value, since rows differing only in these
		// fields were pooled under the same key.
		for(String key : collapsedValues.keySet()) {
			if (collapsedValues.get(key).size()>1) {
				List<String> toPrint = CollUtils.list(collapsedValues.get(key));
				// Long lists show the first nine values plus the total count.
				if (toPrint.size() > 10) {
					int size = toPrint.size();
					toPrint = toPrint.subList(0, 9);
					toPrint.add("... (" + size + "items total)");
				}
				LogInfo.logsForce("Collapsed: " + key +" " + toPrint);
			}
		}

		LogInfo.logsForce("Filters:"+printRegexes());
		
		File plotDir = new File(Execution.getFile("plots"));
		LogInfo.logsForce("Saving plots in " + plotDir.getAbsolutePath());

		plotFactories.saveAllPlots(plotDir);

		// Slashes in a key become underscores, so each key maps to one file in plotDir.
		for(String key : histograms.keySet()) {
			histograms.get(key).savePlot(new File(plotDir,key.replaceAll("[/]","_")+".pdf"));
		}
	}

	/**
	 * Compiles selectRegex into a list aligned by index with selectFields.
	 */
	private void prepareRegex() {
		if (selectFields.size() != selectRegex.size()) throw new RuntimeException();
		selectCompiledRegex = CollUtils.list();
		for(String regex : selectRegex) {
			selectCompiledRegex.add(Pattern.compile(regex));
		}
	}

	private List<Pattern> selectCompiledRegex = null;
	/**
	 * Returns false only when a selected field is present and its value does not match the whole
	 * regex. Missing fields pass, so a field that exists only in options is judged there and
	 * ignored for rows.
	 */
	private boolean selected(Map<String, String> datum) {
		for (int i = 0; i < selectFields.size(); i++) {
			String field = selectFields.get(i);
			Pattern regex = selectCompiledRegex.get(i);
			String value = datum.get(field);
			if (value == null) continue;
			boolean match = regex.matcher(value).matches();
			if (!match) return false;
		}
		return true;
	}

	/**
	 * One line per rule, in the form field:s/regex/replace, with how often it fired.
	 */
	private String printRegexes() {
		String result = "";
		for(int i = 0; i<filteredFields.size(); i++) {
			result += filteredFields.get(i)+":s/"+filteredRegex.get(i)+"/"+filteredReplace.get(i)+
					"\t(applied " + matches.getCount(i) + " time(s))\n";
		}
		return result;
	}

	/**
	 * Rules for the same field run in list order, and each sees the previous rule's result. A rule
	 * fires only when its regex matches the whole value, but replaceFirst rewrites just the first
	 * match.
	 */
	private void applyRegex(Map<String,String> keyValues) {
		for(String key : keyValues.keySet()) {
			if(filteredFieldsSet.contains(key)) {
				for(int index = 0; index<filteredFields.size(); index++) {
					if(filteredFields.get(index).equals(key)) {
						if(keyValues.get(key).matches(filteredRegex.get(index))) {
							matches.incrementCount(index,1.0);
							keyValues.put(key, keyValues.get(key).replaceFirst(filteredRegex.get(index), filteredReplace.get(index)).intern());
						}
					}
				}
			}
		}
	}

	/**
	 * Creates a field's value set on first use.
	 */
	private void addToCollapsedValues(Map<String, Set<String>> collapsedValues,
			Map<String, String> datum) {
		for(String key : datum.keySet()) {
			if (!allNonCollapsedVariables.contains(key)) {
				CollUtils.getNoNullSet(collapsedValues, key).add(datum.get(key));
			}
		}
	}

	/**
	 * Adds the dependent value to stats, keyed by the values of the independent
	 * variables, and to the matching plot
	 */
	private void addToStats(StatisticsMap<List<String>> stats,
			Map<String, String> datum,Map<String,String> options,Plot2D.Plot2DFactories plotFactories) {
		// The key holds each independent variable's value as text. A variable found in neither the
		// row nor the options becomes NotFound.
		List<String> key = CollUtils.list();
		for(String indepVar : indepVariables) {
			key.add(get(indepVar, datum, options).toString());
		}

		double value = Double.parseDouble(datum.get(depVariable));
		stats.addValue(key,value);

		if(!createPlot)  
			return;

		// With indepVariables [a, b, c, x], values [10, m1, k1, 5] and useLegend on, the curve is
		// k1, the plot is plot10_m1 and the point is (5, value). With useLegend off, the plot is
		// plot10_m1_k1 with an unnamed curve.
		String legendValue = useLegend ? key.get(indepVariables.size()-2) : "";

		List<String> fileKey = CollUtils.list();
		for(int i = 0; i < indepVariables.size()-(useLegend ? 2 : 1); i++) {
			fileKey.add(get(indepVariables.get(i), datum, options).toString());
		}

		String xStr = key.get(indepVariables.size()-1);

		double x;
		// The last independent variable is the x coordinate, so its value must parse as a number.
		x = Double.parseDouble(xStr);	
		plotFactories.getFactory("plot"+StrUtils.join(fileKey,"_")).add(legendValue,x,value);
	}

	private Map<String,PlotHistogram> histograms = new HashMap<String,PlotHistogram>();
	
	private void addToHistStats(

			Map<String, String> datum,
			Map<String,String> options) {
		if(!createHist)  
			return;
		

		List<String> key = CollUtils.list();
		for(String indepVar : indepVariables) {
			key.add(get(indepVar, datum, options).toString());
		}

		double value = Double.parseDouble(datum.get(depVariable));
		

		List<String> fileKey = CollUtils.list();
		for(int i = 0; i < indepVariables.size(); i++) {
			fileKey.add(get(indepVariables.get(i), datum, options).toString());
		}

		// Each distinct full tuple of independent values gets its own histogram, created the first
		// time it is seen.
		CollUtils.getNoNull(histograms, "hist"+StrUtils.join(fileKey,"_"), new PlotHistogram()).points.add(value);	
	}
	
	public static class NotFound {
		@Override
		public String toString() {
			return "NotFound";
		}
	}

	public static final NotFound notFound = new NotFound();

	/**
	 * Throws if both maps hold the key with different values; otherwise the secondary map's value
	 * wins. An absent or null result becomes notFound, which prints as NotFound.
	 */
	public static <K,V> Object get(V key, Map<K,V> primary, Map<K,V> secondary) {
		if(primary.containsKey(key) && secondary.containsKey(key)) {
			if (!primary.get(key).equals(secondary.get(key))) throw new RuntimeException();
		}
		Object result = null;
		if(primary.containsKey(key)) {
			result = primary.get(key); 
		}
		if(secondary.containsKey(key)) {
			result = secondary.get(key);
		}
		if (result == null) result = notFound; 
		return result;
	}


	Set<String> indepVarSet = null;

	/**
	 * Splits each line on whitespace and keeps only lines whose first token is the dependent
	 * variable or an independent variable. The value is the second token, or null if there is
	 * none, so "gen.nTaxa 10" gives gen.nTaxa mapped to 10. indepVarSet is built on the first call
	 * and then reused.
	 */
	public Map<String,String> parseOptions(File optionsFile) {
		if (indepVarSet == null) {
			indepVarSet = new HashSet<String>(indepVariables);
		}

		Map<String,String> result = CollUtils.map();
		for(String line : IO.i(optionsFile)) {
			String[] fields = line.split("\\s+");
			String key = fields[0].intern();

			if(!(depVariable.equals(key) || indepVarSet.contains(key))) {
				continue;
			}

			result.put(key,fields.length > 1 ? fields[1] : null);
		}
		return result;
	}

}
