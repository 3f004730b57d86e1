package fun;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import testutil.Capture;

public class Des2Test
{
  @Test public void tableHoldsTheValuesOfTheLastDie() throws Exception
  {
    String out = Capture.out(() -> Des2.main(new String[0]));
    Map<String, String[]> rows = new HashMap<>();
    for (String line : out.split("\n"))
      if (line.startsWith("|")) {
        String[] cells = line.split("\\|");
        rows.put(cells[1].trim(), cells);
      }
    // one die left: score s + v, v uniform on 1..6, then the final value of the score
    assertEquals(-21.5, Double.parseDouble(rows.get("5")[3].trim()), 1e-9);
    assertEquals(1.794863 * 3.5, Double.parseDouble(rows.get("30")[3].trim()), 1e-9);
    assertEquals(-24.0, Double.parseDouble(rows.get("6")[2].trim()), 1e-9);
  }
}
