package graphics;

import fig.basic.LogInfo;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import nuts.util.CollUtils;

import smc.SMC;

/**
 * Draws a tree of SMC particles, one row of ellipses per time step.
 */
public class Visualizer {
  	// where to store the image
	public static final String FILE_LOCATION = "data/distributed/";
	// name of image
	public static final String FILE_NAME = "smcTree";
	// extension of image to specify conversion format
	public static final String FILE_TYPE = "png";

	// dimensions of problem space
	public static final int IMAGE_WIDTH = 100;
	public static final int IMAGE_HEIGHT = 100;

	// size of white space around image
	public static final int WIDTH_MARGIN = 20;
	public static final int HEIGHT_MARGIN = 10;
  
  public static <S> void createImage(int N, int T, List<SMC.Particle<S>> rootParticles) {
    // create BufferedImage sized to the drawing area plus margins
    BufferedImage image = new BufferedImage(
        IMAGE_WIDTH + WIDTH_MARGIN, IMAGE_HEIGHT + HEIGHT_MARGIN, 
        BufferedImage.TYPE_INT_RGB);
    
    // draw on image in Graphics2D context
    Graphics2D g2 = image.createGraphics();
    
    // visit the particle tree breadth-first, one ellipse per particle
    ArrayList<SMC.Particle<S>> queue = CollUtils.list();
    double t_init = 0.0;
    for (SMC.Particle<S> root : rootParticles) { 
      queue.add(0, root);
      t_init = root.time;
    }
    
    double width = ((double) IMAGE_WIDTH) / N;
    double height = ((double) IMAGE_HEIGHT) / (T - t_init);
    double n_curr = 0.0, t_curr = 0.0;
    int n = 0, t = 0;
    while(!queue.isEmpty()) {
      SMC.Particle<S> p = queue.remove(0);

      if (p.time - t_init > t) {
        LogInfo.logs("at t=" + (t + t_init + 1) + ", # of particles=" + n);
        // add spacing
        t_curr += height * 1.05;
        t++;
        
        // start the new row at the left edge
        n_curr = 0;
        n = 0;
      }
      
      // draw current particle
      g2.draw(new Ellipse2D.Double(n_curr, t_curr, width, height));
      
      // add children to queue
      queue.addAll(p.children);

      
      // move over a width length and count the particle
      n_curr += width * 1.1;
      n++;
    }
    LogInfo.logs("at t=" + (t + t_init + 1) + ", # particles=" + n);
    g2.dispose();

    // write image to the configured location
    try {
      new File(FILE_LOCATION).mkdirs();
      ImageIO.write(image, FILE_TYPE, new File(FILE_LOCATION + FILE_NAME + "." + FILE_TYPE));
    } catch (IOException e) {
      LogInfo.logs("could not write image: " + e.getMessage());
    }
	}
}
