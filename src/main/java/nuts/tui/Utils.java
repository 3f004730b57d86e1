package nuts.tui;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOError;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Utils {
	/** Prints msg and returns the next line of standard input; at the end of input, throws an IOError. */
	public static String prompt(String msg) throws IOException {
		System.out.print(msg);
		System.out.flush();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = System.in.read()) != '\n') {
			if (c == -1) {
				if (line.size() == 0)
					throw new IOError(new EOFException("End of input"));
				break;
			}
			if (c != '\r')
				line.write(c);
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	/** prompt(msg), with read errors unchecked. */
	public static String hardPrompt(String msg) {
		try {
			return prompt(msg);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
