/*
 * Mixed-radix encoding of integer tuples: CoordinatesPacker fills dim equal radices L and
 * delegates to MSCoordinatePacker, whose coord2int and int2coord undo each other for coordinates
 * inside their radices.
 */
package nuts.util;

import java.util.Arrays;

/** Packs tuples of dim coordinates, each in [0, L), into one int (first coordinate most significant). */
public class CoordinatesPacker {
	public final int L;
	private final MSCoordinatePacker packer;

	public CoordinatesPacker(int L) {
		this(L, 2);
	}

	public CoordinatesPacker(int L, int dim) {
		this.L = L;
		int[] radices = new int[dim];
		Arrays.fill(radices, L);
		this.packer = new MSCoordinatePacker(radices);
	}

	public int coord2int(int... coord) {
		return packer.coord2int(coord);
	}

	public int[] int2coord(int code) {
		return packer.int2coord(code);
	}

	public int size() {
		return packer.size();
	}

	/** Same packing with one radix per coordinate. */
	public static class MSCoordinatePacker {
		private final int[] radices;

		public MSCoordinatePacker(int[] radices) {
			this.radices = radices.clone();
		}

		public int coord2int(int... coord) {
			int result = 0;
			for (int i = 0; i < radices.length; i++)
				result = result * radices[i] + coord[i];
			return result;
		}

		public int[] int2coord(int code) {
			int[] result = new int[radices.length];
			for (int i = radices.length - 1; i >= 0; i--) {
				// Peels the least significant digit first: 5 gives 5 % 3 = 2, then 1 % 3 = 1, so
				// (1, 2).
				result[i] = code % radices[i];
				code /= radices[i];
			}
			return result;
		}

		public int size() {
			int result = 1;
			for (int r : radices)
				result *= r;
			return result;
		}
	}
}
