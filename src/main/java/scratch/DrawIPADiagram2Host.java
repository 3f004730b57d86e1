/*
 * Stand-in for an applet viewer: puts DrawIPADiagram2 in a frame and calls init() and start(), as
 * a browser would. The frame then calls paint().
 */
package scratch;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DrawIPADiagram2Host {

	public static void main(String[] s) {
		Frame f = new Frame("IPA diagram");
		f.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		DrawIPADiagram2 applet = new DrawIPADiagram2();
		f.add("Center", applet);
		applet.init();
		applet.start();
		f.setSize(new Dimension(600, 600));
		f.setVisible(true);
	}
}
