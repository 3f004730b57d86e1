/*
 * Loads a native library, calls print, then passes a five-element array to iterate and prints each
 * input beside its result; the loop expects at least five results.
 */
package pedi.io;

public class Test {
	 static {
	        System.loadLibrary("pedi_io_Test");
	    }
	
		 private native double[] iterate(double values[]);
	    private native void print();

	    public static void main(String[] args) {
	        System.out.println("Hello, World!");
	        new Test().print();
	        double[] test = {1,2, 3, 4, 5};
	        double[] result = new Test().iterate(test);
	        for(int i = 0; i < 5; i++) {
	            System.out.println(test[i] + ":" + result[i] + " ");
	        }
	    }
}
