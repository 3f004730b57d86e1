/*
 * Loads the pedi_hmm_Wrapper native library when the class loads and declares native methods for
 * an HMM over a pedigree. The demo main first loads a pedigree file and a recombination-rate file,
 * sets one inheritance-indicator probability pair and runs the HMM, printing the returned
 * likelihood. It then repeats loadfiles and runHMM on a simulated pair of files with verbose
 * output on.
 */
package pedi.hmm;

 public class Wrapper {
	 static {
         System.loadLibrary("pedi_hmm_Wrapper");
     }
	
	 private native double[] iterate(double values[]);
    private native void print();
    private native void loadfiles(String pedFile,String rateFile);
    private native void setVerbose(boolean verbose);
    private native double runHMM();
    private native void setInhertianceIndicator( int parent, int gParent, int parentType, int pGParent, double probM,double probP );
//                (IIII)[D
    private native double[] getInheritanceIndicator( int parent, int gParent, int parentType, int pGParent);
    public static void main(String[] args) {
        // load the pedigree and recombination rate files
        Wrapper w  = new Wrapper();
        w.loadfiles ("/ubc/cs/home/j/jdoe/projects/variational/code/javacode/legacy/src-pedi/pedi/io/ped1.ped", 
                     "/ubc/cs/home/j/jdoe/projects/variational/code/javacode/legacy/src-pedi/pedi/io/ped1.rrates");        
        w.setVerbose(false);
        w.setInhertianceIndicator( 0, 0, 1, 0, 0.750, 0.25 );
        double likelihood = w.runHMM();
        System.out.println("value: "+likelihood);
        // Reads back the indicator at the same four indices set before runHMM; each returned entry
        // is printed with its position.
        double[] values = w.getInheritanceIndicator(0, 0, 1, 0);
        for(int i=0; i<values.length; i++)
        	System.out.println("gp value "+i+": "+values[i]);
        
        // run on the simulated data
        w.loadfiles ("/ubc/cs/home/j/jdoe/projects/variational/code/javacode/legacy/src-pedi/pedi/simulator/sim.out.ped", 
        		"/ubc/cs/home/j/jdoe/projects/variational/code/javacode/legacy/src-pedi/pedi/simulator/sim.rec_rates");        
        w.setVerbose(true);
        // This second likelihood is assigned but never printed.
        likelihood = w.runHMM();
    }
}
