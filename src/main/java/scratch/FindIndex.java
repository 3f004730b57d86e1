/*
 * Prints every column index at which the first CSV line of aFile equals name, so a name that
 * appears twice prints two indices.
 */
package scratch;

import fig.basic.Option;

import java.util.List;

import nuts.io.IO;

public class FindIndex implements Runnable {

	public static void main(String[] args) {
		IO.runLight(args,new FindIndex());
	}
 
	@Option public String name = "";

	@Option public String aFile = null;
	
	@Override
	public void run() {
		// only the header line is inspected
		for (List<String> line : IO.iCSV(aFile)) {
			for(int i = 0; i < line.size(); i++) {
				if (line.get(i).equals(name)) {
					System.out.println("Index:" + i);
				}
			}
			// Leaving after the first row stops the scan before any data rows.
			break;
		}
	}
}
