/*
 * Runs the grepfile and verifysingleapp tasks and checks their output and error messages. grep
 * runs grepfile over fruit.txt and keeps only log lines that are exactly one of the three fruit
 * words, so other build output drops out; failure runs the tasks and returns the BuildException
 * message.
 */
package com.elnovio.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.junit.jupiter.api.Test;

class SimpleTasksTest extends AntTreeSupport {

  @Test
  void grepFilePrintsTheMatchingLines() throws IOException {
    write("fruit.txt", "apple\nbanana\napricot\n");
    // "ap.*" must match the whole line, so banana is left out; the order follows the file.
    assertEquals(List.of("apple", "apricot"), grep("regex='ap.*'"));
  }

  @Test
  void grepFileInvertsAndIgnoresCase() throws IOException {
    write("fruit.txt", "apple\nbanana\napricot\n");
    assertEquals(List.of("banana"), grep("regex='ap.*' invertmatch='true'"));
    assertEquals(List.of("apple"), grep("regex='APPLE' ignorecase='true'"));
    // Without ignorecase, "APPLE" matches no line.
    assertEquals(List.of(), grep("regex='APPLE'"));
  }

  @Test
  void grepFileRefusesAMissingFileAndAnEmptyOrBadRegex() throws IOException {
    write("fruit.txt", "apple\n");
    // The message holds the file's full path, hence a pattern match rather than an exact compare.
    assertTrue(failure("<grepfile file='none.txt' regex='a'/>").matches("File \".*none.txt\" does not exist!"));
    assertEquals("'regex' attribute cannot be empty!", failure("<grepfile file='fruit.txt' regex=''/>"));
    // "(a" has an unclosed group, so the pattern does not compile.
    assertTrue(failure("<grepfile file='fruit.txt' regex='(a'/>").startsWith("Invalid regex pattern, '(a"));
  }

  private List<String> grep(String attributes) throws IOException {
    runTarget("<grepfile file='fruit.txt' " + attributes + "/>");
    List<String> printed = new ArrayList<>();
    for (String line : _out.split("\n")) {
      // matches needs the whole line to be a fruit word, so a matched line printed with any prefix
      // would not be counted.
      if (line.matches("apple|banana|apricot")) {
        printed.add(line);
      }
    }
    return printed;
  }

  @Test
  void verifySingleAppPassesForOneAppOnly() throws IOException {
    runTarget("<property name='gw.app' value='ab'/><verifysingleapp/>");
    // With no gw.app property, the task fails; with two comma-separated apps it fails too.
    assertEquals("the gw.app property is undefined", failure("<verifysingleapp/>"));
    assertTrue(failure("<property name='gw.app' value='ab,cc'/><verifysingleapp/>")
            .startsWith("only one app can be specified by the gw.app property"));
  }

  private String failure(String tasks) {
    return assertThrows(BuildException.class, () -> runTarget(tasks)).getMessage();
  }
}
