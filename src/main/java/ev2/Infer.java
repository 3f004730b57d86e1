/*
 * Runnable whose run method and static main entry point both do nothing.
 */
package ev2;

public class Infer implements Runnable {

	public void run() { }

	public static void main(String[] args) {
	}
}
