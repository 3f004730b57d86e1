package pedi.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class RecombFileReader {

	// read and process the file
	public static void read(String file) {
		ArrayList<Double> ratesList = new ArrayList<Double>(100);
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = "";
			//once br buffer is completely empty, that means there are no more lines
			StringTokenizer st = null;
			int lineNumber = 0;
			int tokenNumber = 0;
			while((line = br.readLine()) != null) { // reading a line in.
				lineNumber++; tokenNumber = 0;
				//increment line number every time we find a new line in the data
				st = new StringTokenizer(line);
				while(st.hasMoreTokens()) { // each line holds a single rate.
					tokenNumber++;
					//increment token number for EVERY TOKEN
					if(tokenNumber > 1) {
						System.out.println("Input at line number " + lineNumber + " has more than one token");
						System.exit(-344);
					}
					String t = st.nextToken();
					Double number = null;
					try {
						number = new Double(t);
					} catch(NumberFormatException e) {
						System.out.println("Input at line number " + lineNumber + " is not a double: " + e);
						System.exit(-345);
					}
					ratesList.add(number);
				}
				
			}
			
		} catch (Exception e) { 
			System.out.println("Exception while reading file: " + e); 
		}
	}
		
	public static void main(String[] args) {
		read("/ubc/cs/home/j/jdoe/workspace/Pedigrees/src-pedi/pedi/io/ped1.rrates");
	}

}
