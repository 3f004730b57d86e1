package conifer.apps;

import nuts.io.IO;

public class PhyloAppUtils {
  /** Sets the options of app and of its allOptions from args, then runs app. */
  public static void run(String[] args, AbstractPhyloApp app) {
    IO.run(args, (Runnable) app, "data", app.allOptions.dataOptions, "process", app.allOptions.processOptions);
  }
}
