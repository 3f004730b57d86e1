/*
 * Runs the demo main and checks its two printed lines. Before the rule, sas has weight 1.0 and sbs
 * 1.0E-4; after it, sas falls to 0.1 and sbs rises to 0.9001, that is, 0.9 moved plus the earlier
 * 1.0E-4.
 */
package pepper;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class SubstitutionRuleBankTest
{
  @Test public void ruleMovesAllButEpsilonOfTheMassToTheNewEnvironment() throws Exception
  {
    String[] lines = Capture.out(() -> SubstitutionRuleBank.main(new String[0])).trim().split("\n");
    assertEquals(2, lines.length);
    assertTrue(lines[0].contains("sas:1.0") && lines[0].contains("sbs:1.0E-4"));
    assertTrue(lines[1].contains("sas:0.1") && lines[1].contains("sbs:0.9001"));
  }
}
