/*
 * Complex arithmetic on immutable values: each operation is a static method that returns a new
 * instance, and the private constructor leaves zero, plusOne and those methods as the only
 * sources.
 */
package poly;

/** Immutable complex number with static arithmetic. */
public class Complex {
	public final double re, im;

	private Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public static Complex zero() {
		return new Complex(0, 0);
	}

	public static Complex plusOne() {
		return new Complex(1, 0);
	}

	public static Complex plus(Complex a, Complex b) {
		return new Complex(a.re + b.re, a.im + b.im);
	}

	public static Complex minus(Complex a, Complex b) {
		return new Complex(a.re - b.re, a.im - b.im);
	}

	public static Complex times(Complex a, Complex b) {
		return new Complex(a.re * b.re - a.im * b.im, a.re * b.im + a.im * b.re);
	}

	public static Complex times(double a, Complex b) {
		return new Complex(a * b.re, a * b.im);
	}

	public static Complex over(Complex a, Complex b) {
		// Multiplies by b's conjugate and divides by its squared modulus, so (1+2i)/(1+i) has norm
		// 2 and gives 1.5+0.5i; a zero b yields infinite or NaN parts.
		double norm = b.re * b.re + b.im * b.im;
		return new Complex((a.re * b.re + a.im * b.im) / norm, (a.im * b.re - a.re * b.im) / norm);
	}
}
