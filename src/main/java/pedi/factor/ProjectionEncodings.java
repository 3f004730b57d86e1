/*
 * Holds a matrix and turns one of its columns into a two-row factor: row 1 is the column itself
 * and row 0 is one minus each entry, so an entry of 0.3 gives 0.7 and 0.3.
 */
package pedi.factor;

import Jama.Matrix;

public class ProjectionEncodings {

	private final Matrix mainMatrix;
	
	public int bigNodeSize() {
		return mainMatrix.getRowDimension(); 
	}
	
	public ProjectionEncodings(double values[][]) {
		
		mainMatrix = new Matrix(values);
	}

	private double[] getColumn(int leafNodeIndex) {
		return mainMatrix.getMatrix(0,bigNodeSize()-1, leafNodeIndex, leafNodeIndex).getRowPackedCopy();
	}
	
	public double[][] getFactor(int leafNodeIndex) {
		double[] value = getColumn(leafNodeIndex);
		// Takes a second packed copy, so flipping its entries leaves value unchanged.
		double[] oneMinusValue = getColumn(leafNodeIndex);
		for(int i=0;i<oneMinusValue.length;i++)
			oneMinusValue[i] = 1 - oneMinusValue[i];
		
		double[][] result = new double[2][];
		result[0] = oneMinusValue;
		result[1] = value;
		return result;
	}

}
