/*
 * Computes, in increasing order, the x-coordinates of the vertices of the lower envelope of a set
 * of lines. The public min bounds the vertices between the leftmost crossing of the steepest line
 * and the rightmost crossing of the flattest line. A divide-and-conquer step then takes the line
 * lowest at the midpoint, which lies on the envelope, and recurses on the steeper lines to its
 * left and the shallower ones to its right. Coordinates within 1e-4 count as equal. main times
 * this on growing sets of random lines.
 */
package fun;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Lower envelope for several lines.
 */
public class QuickMin {
	public static List<Double> min(List<LinearFct> lines) {
		// Works on a copy because the recursion removes lines from the list it is given.
		List<LinearFct> copy = new LinkedList<LinearFct>();
		List<Double> result = new ArrayList<Double>();
		copy.addAll(lines);
		lines = null;
		assert copy.size() > 1;
		LinearFct minSlope = extremeSlope(copy, true);
		LinearFct maxSlope = extremeSlope(copy, false);
		// Far to the left the steepest line is lowest, so its first crossing is the leftmost
		// vertex; symmetrically, the flattest line's last crossing is the rightmost.
		double min = extremeIntersect(maxSlope, copy, true);
		double max = extremeIntersect(minSlope, copy, false);
		if(close(min, max)) {
			result.add(min);
		} else {
			result.addAll(min(copy, min, max));
		}
		return result;
	}
	/**
	 * Example: for y=2x, y=0 and y=3-x on [0,3], the lowest line at 1.5 is y=0. Its crossings with
	 * the steeper y=2x at 0 and with y=3-x at 3 are kept, both sub-ranges are empty, and the
	 * result is [0, 3].
	 */
	private static List<Double> min(List<LinearFct> lines, double left, double right) {// left < right
		List<Double> result = new ArrayList<Double>();
		if(close(left, right)) return result;
		if(lines.size() < 2) return result;
		if(lines.size() == 2) {
			double vertex = lines.get(0).intersect(lines.get(1));
			if(valid(vertex, left, right)) result.add(vertex);
			return result;
		}
		// recursive case
		double splitPoint = splitPoint(left, right);
		LinearFct splitLine = lowest(lines, splitPoint);
		lines.remove(splitLine);
		// Steeper lines can only undercut the split line left of the midpoint, and shallower ones
		// only right of it.
		Pair<List<LinearFct>, List<LinearFct>> splitLines = split(lines, splitLine);
		List<LinearFct> leftLines = splitLines.getFirst();
		List<LinearFct> rightLines = splitLines.getSecond();
		// two sub-problems
		if(leftLines.size() > 0) {// delegate to the left
			// The largest crossing on the left is where the split line joins the envelope;
			// Math.max keeps a vertex lying just below left from producing an inverted range.
			double leftVertex = extremeIntersect(splitLine, leftLines, false);// intersct as close as possible
			if(valid(leftVertex, left, right)) {// left < leftVertex < right
				result.addAll(min(leftLines, left, Math.max(left,leftVertex)));
				result.add(leftVertex);
			}
		}
		if(rightLines.size() > 0) {// delegate to the right
			double rightVertex = extremeIntersect(splitLine, rightLines, true);// intersect as far as possible
			if(valid(rightVertex, left, right)) {// left < rightVertex < right
				result.add(rightVertex);
				result.addAll(min(rightLines, Math.min(right,rightVertex), right));
			}
		}
		return result;
	}
	private static boolean valid(double newPoint, double left, double right) {
		// Endpoints within the tolerance count as inside, so boundary vertices found by the
		// top-level bounds are kept.
		return (left < newPoint && newPoint < right) || close(newPoint,left) || close(newPoint, right);
	}
    /**
     * Get the smallest (if min) or largest intersection of line with one of the other lines.
     */
	private static double extremeIntersect(LinearFct line,
			List<LinearFct> others, boolean min) {
		assert others.size() > 0;
		double result = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
		for(LinearFct other : others) {
			if(other == line) continue;
			double cInter = line.intersect(other);
			if(min ? cInter < result : cInter > result) result = cInter;
		}
		return result;
	}
	private static Pair<List<LinearFct>, List<LinearFct>> split(List<LinearFct> lines, LinearFct splitLine) {
		List<LinearFct> leftLines = new LinkedList<LinearFct>();
		List<LinearFct> rightLines = new LinkedList<LinearFct>();
		for(LinearFct line : lines) {
			if(line.slope > splitLine.slope) {
				leftLines.add(line);
			} else if(line.slope < splitLine.slope) {
				rightLines.add(line);
			} else {
				// Parallel lines, including a duplicate of the split line, end the computation
				// with an exception.
				throw new RuntimeException();
			}
		}
		return new Pair<List<LinearFct>, List<LinearFct>>(leftLines, rightLines);
	}
	private static double splitPoint(double left, double right) {
		return left + (right-left)/2;
	}
	private static LinearFct extremeSlope(List<LinearFct> lines, boolean min) {
		assert lines.size() > 0;
		LinearFct result = lines.get(0);
		for(LinearFct line : lines) {
			if(min ? line.slope < result.slope : line.slope > result.slope) {
				result = line;
			}
		}
		return result;
	}
	/**
	 * Returns the line whose value at x is minimum.
	 */
	private static LinearFct lowest(List<LinearFct> lines, double x) {
		assert lines.size() > 0;
		LinearFct min = null;
		double minValue = Double.POSITIVE_INFINITY;
		for(LinearFct line : lines) {
			double cValue = line.eval(x);
			if(cValue < minValue) { minValue = cValue; min = line; }
		}
		return min;
	}
    static private double threshold = 1e-4;
	private static boolean close(double d1, double d2) {
		return Math.abs(d1-d2) < threshold;
	}
	public static class LinearFct {
		private final double slope;
		private final double intercept;
		private LinearFct(double slope, double intercept) {
			this.slope = slope; this.intercept = intercept;
		}
	    private double eval(double x) { return slope*x + intercept; }
		private double intersect( LinearFct other) {
			double a1 = this.slope, b1 = this.intercept;
			double a2 = other.slope, b2 = other.intercept;
			return (b2-b1)/(a1-a2);
		}
		private static final Double MAX_INTERCEPT_MODULE = 100D;
		private static LinearFct random(Random rand) {
			// Slope magnitude lies in roughly (0.91, 10] with a random sign; the intercept is
			// uniform in [-100, 100).
			double slope = (1/(rand.nextDouble()+0.1))*(rand.nextBoolean() ? 1d : -1d);
			double intercept = -MAX_INTERCEPT_MODULE+2*MAX_INTERCEPT_MODULE*rand.nextDouble();
			return new LinearFct(slope, intercept);
		}
		@Override public String toString() {
			return ""+slope+"x + "+intercept;
		}
	}
	public static void main(String[] args) {
		// Sizes run from 20,000 to 9,990,000, each with a fresh seed-1 generator.
		for(int i = 2; i < 1000; i++) {
			int currentSize = i*10000;
			quickMinTest(currentSize, new Random(1));
		}
	}
	private static void quickMinTest(int size, Random rand) {
		System.out.println("Size\tTime\tVertices in soln");
		List<LinearFct> fcts = new ArrayList<LinearFct>();
		for(int n = 0; n < size; n++) {
			LinearFct current = LinearFct.random(rand);			
			fcts.add(current);
		}// unsorted
		long start = System.currentTimeMillis();
		List<Double> mins = min(fcts);
		long stop = System.currentTimeMillis();
		System.out.println(""+size+"\t"+(stop-start)+"\t"+mins.size());
	}
}
