package nuts.io;

public class Extensions {
	/** The part of a file name that tells which iteration wrote it. */
	public static String extension2String(int iteration) {
		return "-" + iteration;
	}
}
