/*
 * Reads series from a flat text file whose kept lines alternate between a line of times and a line
 * of observation labels, and each pair of lines forms one Measurements. next loads the whole file
 * on its first call, mapping labels through the supplied indexer. It then returns series in file
 * order and null once they run out. possibleObservations rereads the file in a peek mode that only
 * collects label strings.
 */
package gep.data;

import fig.basic.Option;

import gep.timeseries.Measurements;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import nuts.io.IO;
import nuts.util.CollUtils;
import nuts.util.Indexer;

public class LoadFlatDataFormat implements DataSource {
  @Option public String flatDataFile = "";
  private List<Measurements> _data = null;
  private int pointer = 0;
  
  private void ensureLoaded(Indexer<String> indexer) {
    if (_data != null)
      return;
    _data = CollUtils.list();
    _read(false, indexer);
  }

  /**
   * Matches blank or whitespace-only lines and lines whose first character is #. Such lines are
   * skipped and do not count toward the times/values alternation.
   */
  public static final Pattern IGNORE_LINE_MATCH = Pattern.compile("^([#].*)?\\s*$");

  /**
   * When justPeakingValue is false, _data must already be non-null; when it is true, _possibleObs
   * must already be non-null.
   */
  private void _read(boolean justPeakingValue, Indexer<String> indexer) {
    int index = 0;
    List<Double> times = CollUtils.list();
    List<Integer> values = CollUtils.list();
    for (String line: IO.i(flatDataFile)) {
      if (IGNORE_LINE_MATCH.matcher(line).matches())
        continue;
      String[] fields = line.split("\\s+");
      // index counts only kept lines: even ones hold times and odd ones hold values.
      if (index++ % 2 == 0) {
        if (justPeakingValue)
          continue;
        for (String field: fields) {
          times.add(Double.parseDouble(field));
        }
      } else {
        for (String field: fields) {
          if (justPeakingValue) {
            _possibleObs.add(field);
            continue;
          }
          values.add(indexer.o2i(field));
        }
        if (justPeakingValue)
          continue;
        // A times/values pair is complete, so it is stored and fresh lists are started, which
        // keeps the stored series from being extended by later lines.
        Measurements currentM = new Measurements(times, values);
        _data.add(currentM);
        times = CollUtils.list();
        values = CollUtils.list();
      }
    }
    // A trailing times line with no values line after it aborts loading. In peek mode times is
    // never filled, so this check cannot fire there.
    if (times.size() != 0)
      throw new RuntimeException();
  }

  @Override
  public Measurements next(Indexer<String> indexer) {
    ensureLoaded(indexer);
    // pointer keeps advancing past the end, so every call after the last series returns null.
    if (pointer++ < _data.size())
      return _data.get(pointer-1);
    else
      return null;
  }
  
  private Set<String> _possibleObs;
  
  @Override
  public Set<String> possibleObservations() {
    if (_possibleObs == null) {
      _possibleObs = CollUtils.set();
      _read(true, null);
    }
    return _possibleObs;
  }
}
