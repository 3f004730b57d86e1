/*
 * Loads series from a file whose lines alternate between times and single-character states,
 * starting with a times line. Entries equal to NA are dropped from either kind of line. Times are
 * divided by timeScale, and each state character is mapped through the hidden indexer passed to
 * the first next call. next then hands out series in file order and returns null when none remain.
 * possibleObservations reports the fixed labels 1, 2 and 3.
 */
package gep.data;

import fig.basic.Option;

import gep.timeseries.Measurements;

import java.util.List;
import java.util.Set;

import nuts.io.IO;
import nuts.util.CollUtils;
import nuts.util.Indexer;

public class MSData implements DataSource {
  @Option public String dataFile = "";
  @Option public double timeScale = 1.0;
  
  private List<Measurements> _data = null;

  private int pointer = 0;
  
  private void ensureLoaded(Indexer<String> hiddenIndexer) {
    if (_data != null)
      return;
    
    _data = CollUtils.list();
    int index = 0;
    List<Double> times = CollUtils.list();
    List<Integer> values = CollUtils.list();
    for (String line: IO.i(dataFile)) {
      // Every line counts toward the alternation, because no line is skipped before index is
      // tested.
      if (index % 2 == 0) {
        for (String item: line.split("\\s+")) {
          if (item.equals("NA"))
            continue;
          double cur = Double.parseDouble(item);
          // For example, a time of 10 with timeScale 2.0 is stored as 5.0.
          times.add(cur / timeScale);
        }
      } else {
        for (String item: line.split("\\s+")) {
          if (item.equals("NA"))
            continue;
          // Each state entry that is kept must be exactly one character; a longer token aborts
          // loading.
          if (item.length() != 1)
            throw new RuntimeException();
          int currentIdx = hiddenIndexer.o2i(""+item.charAt(0));
          values.add(currentIdx);
        }
        Measurements currentM = new Measurements(times, values);
        _data.add(currentM);
        times = CollUtils.list();
        values = CollUtils.list();
      }
      index++;
    }
  }

  @Override
  public Measurements next(Indexer<String> hiddenIndexer) {
    ensureLoaded(hiddenIndexer);
    // Once the loaded series are used up, this and every later call return null.
    if (pointer++ < _data.size())
      return _data.get(pointer-1);
    else
      return null;
  }

  private Set<String> _possibleObs;
  
  @Override
  public Set<String> possibleObservations() {
    if (_possibleObs == null)
      createSet();
    return _possibleObs;
  }
  
  private void createSet(){
    _possibleObs = CollUtils.set();
    _possibleObs.add("1");
    _possibleObs.add("2");
    _possibleObs.add("3");
  }
}
