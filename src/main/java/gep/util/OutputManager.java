package gep.util;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.exec.Execution;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuts.io.CSV;

/**
 * Writes rows of (key, value, key, value, ...) to one CSV file per table, <table>.csv in the
 * execution directory; the keys of a table's first row make its header. Each row is flushed at
 * once.
 */
public class OutputManager {
  private final Map<String, PrintWriter> files = new HashMap<String, PrintWriter>();

  public void write(String table, Object... keyValuePairs) {
    List<Object> keys = new ArrayList<Object>(), values = new ArrayList<Object>();
    for (int i = 0; i < keyValuePairs.length; i += 2) {
      keys.add(keyValuePairs[i]);
      values.add(keyValuePairs[i + 1]);
    }
    PrintWriter out = files.get(table);
    if (out == null) {
      out = IOUtils.openOutHard(Execution.getFile(table + ".csv"));
      files.put(table, out);
      out.println(CSV.header(keys));
    }
    out.println(CSV.body(values));
    out.flush();
  }

  /** Writes the row and logs it. */
  public void printWrite(String table, Object... keyValuePairs) {
    write(table, keyValuePairs);
    StringBuilder line = new StringBuilder(table + ":");
    for (int i = 0; i < keyValuePairs.length; i += 2)
      line.append(" " + keyValuePairs[i] + "=" + keyValuePairs[i + 1]);
    LogInfo.logs(line);
  }

  public void close() {
    for (PrintWriter out : files.values())
      out.close();
    files.clear();
  }
}
