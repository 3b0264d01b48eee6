package com.elnovio.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtil {

  // split a string at the separator, trimming each token and dropping empty ones
  public static String[] tokenize(String s, char separator) {
    List<String> tokens = new ArrayList<String>();
    // Quoted so characters like '.' or '|' split literally; " a, ,b " with ',' gives [a, b].
    for (String token : s.split(Pattern.quote(String.valueOf(separator)))) {
      if (!token.trim().isEmpty()) {
        tokens.add(token.trim());
      }
    }
    return tokens.toArray(new String[tokens.size()]);
  }
}
