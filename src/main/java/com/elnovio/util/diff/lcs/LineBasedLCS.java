package com.elnovio.util.diff.lcs;

import java.io.PrintStream;

/**
 * A longest common subsequence of two texts' lines, used to show how they differ.
 */
public class LineBasedLCS {

  private final String[] _expected;
  private final String[] _actual;
  // _lengths[i][j] is the length of the LCS of _expected[i..] and _actual[j..]
  private final int[][] _lengths;

  public LineBasedLCS(String[] expected, String[] actual) {
    _expected = expected;
    _actual = actual;
    // The extra row and column of zeros stand for empty suffixes, so i + 1 and j + 1 stay in
    // range.
    _lengths = new int[expected.length + 1][actual.length + 1];
    for (int i = expected.length - 1; i >= 0; i--) {
      for (int j = actual.length - 1; j >= 0; j--) {
        // With expected [a, b] and actual [b], _lengths[1][0] is 1, and so is _lengths[0][0].
        _lengths[i][j] = expected[i].equals(actual[j])
                ? _lengths[i + 1][j + 1] + 1
                : Math.max(_lengths[i + 1][j], _lengths[i][j + 1]);
      }
    }
  }

  /**
   * Prints each line found only in the expected text with "+ ", and each line found only in the actual text
   * with "- ", in file order.
   */
  public void showDiff(PrintStream out) {
    int i = 0;
    int j = 0;
    while (i < _expected.length || j < _actual.length) {
      if (i < _expected.length && j < _actual.length && _expected[i].equals(_actual[j])) {
        i++;
        j++;
      } else if (j == _actual.length || (i < _expected.length && _lengths[i + 1][j] >= _lengths[i][j + 1])) {
        out.println("+ " + _expected[i++]);
      } else {
        out.println("- " + _actual[j++]);
      }
    }
  }
}
