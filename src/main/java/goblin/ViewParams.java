/*
 * Command-line tool started through Execution. It restores a params tracker from path, takes the
 * edit parameter for the language langString, and prints each edit with its count, tab separated.
 * When filterSelf is set it skips self-substitutions, and it always skips counts below threshold.
 */
package goblin;

import fig.basic.Option;
import fig.exec.Execution;

import nuts.io.IO;
import nuts.util.Counter;

import pepper.Edit;
import pepper.editmodel.EditParam;

public class ViewParams implements Runnable {

  @Option(required = true) public String path;
  @Option(required = true) public String langString;
  
  @Option public boolean filterSelf = true;
  @Option public double threshold = 0.1;
  
	public static void main(String[] args) {
    Execution.run(args, new ViewParams());
	}

  @Override
  public void run() {
    try {
      ParamsTracker params = ParamsTrackers.restoreParamsTracker(path);
      Taxon lang = new Taxon(langString);
      EditParam param = params.getEditParam(lang);
      Counter<Edit> counter = param.toCounter();
      for (Edit edit : counter) {
        if (filterSelf && edit.isSelfSubstitution())
          continue;
        // The negated comparison also skips NaN counts.
        if (!(counter.getCount(edit) >= threshold))
          continue;
        IO.so(edit.toString() + "\t" + counter.getCount(edit));
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, including a failed restore, is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
