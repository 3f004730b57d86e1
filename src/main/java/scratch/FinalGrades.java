/*
 * Computes course grades from a CSV of marks. It first copies the file with a '#' added before the
 * header, then reads that copy row by row. For each student it builds a weighted average from
 * assignments, midterm and curved final, adds a 5% quiz bonus, and applies a threshold bump and a
 * cap. It writes a detailed final-grades.csv and a to-upload.csv, and logs statistics per item and
 * overall. The output writer field is shared with curve, so run opens it before any row is
 * processed.
 */
package scratch;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.NumUtils;
import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nuts.io.IO;
import nuts.math.StatisticsMap;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

public class FinalGrades implements Runnable {

	public static void main(String[] args) {
		IO.run(args,new FinalGrades());
	}

	public class WeightedSum {
		List<Double> weights = new ArrayList<Double>();
		List<Double> values = new ArrayList<Double>();
		double _sumW = 0.0;
		public void add(double w, Double v) {
			_sumW += w;
			// missing values count towards the total weight but not towards the average
			if (v == null) {
				return;
			}
			weights.add(w);
			values.add(v);
		}
		public double maxSumW() {
			return _sumW;
		}
		/**
		 * Normalizes only the weights of the values that are present, so a missing score drops out
		 * of the average instead of counting as zero. It throws if a normalized weight or a value
		 * is negative or NaN.
		 */
		public double weigthedAverage() {
			double[] array = new double[values.size()];
			for(int i = 0; i < array.length; i++) {
				array[i] = weights.get(i);
			}
			NumUtils.normalize(array);
			double sum = 0;
			for(int i = 0; i < array.length; i++) {
				double curW = array[i];
				double v = values.get(i);
				if (!(curW >= 0) || !(v >= 0.0)) {
					throw new RuntimeException();
				}
				sum += curW * v;
			}
			return sum;
		}
		@Override
		public String toString() {
			return weights.toString()+" * "+values.toString();
		}
	}

	/**
	 * Raises a fraction to cParam, which leaves it unchanged at the default of 1.0. It writes both
	 * the raw and the curved value as two CSV cells, or two empty cells when the value is missing.
	 */
	private Double curve(Double parse) {
		if (parse == null) {
			output.print(",,");
			return null;
		}
		double newVal = Math.pow(parse,cParam);
		output.print(parse+",");
		output.print(newVal+",");
		return newVal;
	}

	public void summary(DescriptiveStatistics stats) {
		LogInfo.logs("Avg="+stats.getMean());
		LogInfo.logs("Std dev="+stats.getStandardDeviation());
		LogInfo.logs("p25="+stats.getPercentile(25));
		LogInfo.logs("med="+stats.getPercentile(50));
		LogInfo.logs("p75="+stats.getPercentile(75));
		LogInfo.logs("iqr="+(stats.getPercentile(75) - stats.getPercentile(25)));
	}

	/**
	 * Returns a fraction of total. An empty cell counts as 0.0, a cell starting with "RW" counts
	 * as missing (null), and any other non-number throws.
	 */
	public Double parse(String str, double total) {
		Double v = null;
		if (str == null || str.isEmpty()) {
			return 0.0;
		}
		try {
			v = Double.parseDouble(str);
		}
		catch(Exception e) {}
		if (v != null) {
			return v/total;
		}
		if (str.matches("RW.*")) {
			return null;
		}
		throw new RuntimeException();
	}

	@Option public File f = new File("/Users/someone/ccourse/marking/merged.csv");
	@Option public double cParam = 1.0;
	
	private PrintWriter output;
	
	@Override
	public void run() {
		File f2 = new File(Execution.getFile("merged.csv"));
		PrintWriter toUpload = IOUtils.openOutHard(new File(Execution.getFile("to-upload.csv")));
		PrintWriter w = IOUtils.openOutHard(f2);
		output = IOUtils.openOutHard(new File(Execution.getFile("final-grades.csv")));
		int lineN = 0;
		for (String line : IO.i(f)) {
			if (lineN == 0) {
				line = "#" + line;
			}
			w.println(line);
			lineN++;
		}
		// Closing here flushes the copy before it is read back by iCSVMap below.
		w.close();
		
		StatisticsMap.DescriptiveStatisticsMap<String> itemized = new StatisticsMap.DescriptiveStatisticsMap<String>();
		DescriptiveStatistics stats = new DescriptiveStatistics();
		double sw = Double.NaN;
		double nFailed = 0;
		output.print("#id,quizes,A1,A2,A3,A4,A5,mt,final-1,final-2,total,failed\n");
		for(Map<String, String> data : IO.iCSVMap(f2)) {
			toUpload.print("2011,W,STAT,302,201,");
			String id = data.get("Student Number");
			output.print(""+id+",");
			toUpload.print(""+id+",");
			WeightedSum ws = new WeightedSum();
			WeightedSum qws = new WeightedSum();
			for(int i = 1; i <= 4; i++) {
				String str = data.get("Quiz"+i);
				// Quizzes 1 and 2 are scored out of 5, quizzes 3 and 4 out of 10.
				Double parsed = parse(str,i == 1 || i == 2 ? 5 : 10);
				qws.add(.25,parsed);
			}
			output.print(qws.weigthedAverage()+",");
			double[] norms = new double[]{16,18,23,17,31};
			for(int i = 0; i <= 4; i++) {
				String str = data.get("A"+(i+1));
				Double parsed = parse(str,norms[i]);
				// Five assignments at 0.05 each, with the midterm at 0.3 and the final at 0.45,
				// add up to a total weight of 1.0.
				ws.add(.05,parsed);
				output.print(""+parsed+",");
			}
			String str = data.get("Midterm");
			Double parsed = parse(str,40.0);
			ws.add(.3,parsed);
			if (parsed != null) {
				itemized.addValue("midterm",parsed);
			}
			output.print(""+parsed+",");
			boolean DNW = false;
			boolean failed = false;
			String str1 = data.get("Final Exam");
			Double parsed1 = curve(parse(str1,90)); 
			// An empty final-exam cell parses to 0.0, so it also marks the student as DNW.
			if (parsed1 != null && parsed1 == 0) {
				DNW = true;
			}
			if (parsed1 != null && parsed1 < .5) {
				failed = true;
			}
			ws.add(.45,parsed1);
			if (parsed1 != null) {
				itemized.addValue("final",parsed1);
			}
			// Every row must declare the same total weight as the first row.
			if (Double.isNaN(sw)) {
				sw = ws.maxSumW();
			}
			else {
				if (ws.maxSumW() != sw) {
					throw new RuntimeException();
				}
			}
			// For example, an item average of 0.70 with a quiz average of 0.80 gives 0.70 + 0.04 =
			// 0.74.
			double finalGrade = ws.weigthedAverage() + .05 * qws.weigthedAverage();
			// Grades strictly between 0.48 and 0.50 are raised to a pass.
			if (finalGrade < .50 && finalGrade > .48) {
				finalGrade = .50;
			}
			if (finalGrade > 1.0) {
				finalGrade = 1.0;
			}
			if (finalGrade < .5) {
				failed = true;
			}
			stats.addValue(finalGrade);
			double roundedOn100 = Math.round(100.0*finalGrade);
			// Math.round returns a whole number, so its text ends in ".0", which is removed; 0.74
			// is printed as "74".
			toUpload.print((""+roundedOn100).replaceAll("[.]0", "")+",");
			output.print(""+finalGrade+",");
			if (DNW) {
				toUpload.print("DNW");
			}
			if (failed) {
				output.print("*");
				nFailed++;
			}
			output.println();
			toUpload.println();
		} 
		for(String key : itemized.keySet()) {
			LogInfo.track(key,true);
			summary(itemized.getDescriptiveStat(key));
			LogInfo.end_track();
		}
		LogInfo.track("Overall",true);
		summary(stats);
		LogInfo.end_track();
		LogInfo.track("Failures",true);
		LogInfo.logs("nFailed="+nFailed);
		LogInfo.end_track();
		output.close();
		toUpload.close();
	}

}
