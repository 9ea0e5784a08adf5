package com.gallerex.android.utils;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

  /**
   * howMany must be at least 1; with 0 the delete indexes are negative and it throws. The delete
   * removes only the last comma: 3 gives "?, ?, ? " with a trailing space.
   */
  public static String makeQueryPlaceHolders(int howMany) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < howMany; i++) {
      sb.append("?, ");
    }
    sb.delete(sb.length() - 2, sb.length() - 1);
    return sb.toString();
  }

  /**
   * Returns "" for null or empty. ["a", "b"] gives "a", "b" with each element in double quotes and
   * a trailing space, since only the final comma is deleted.
   */
  public static String toDBString(List<String> list) {
    String toReturn = "";
    if (list == null || list.size() == 0) {
      return toReturn;
    }
    StringBuilder sb = new StringBuilder();
    for (String el : list) {
      sb.append('"');
      sb.append(el);
      sb.append("\", ");
    }
    sb.delete(sb.length() - 2, sb.length() - 1);
    toReturn = sb.toString();
    return toReturn;
  }

  /**
   * Returns "" for null or empty. [a, b] with ',' gives "a,b"; the trailing delimiter is removed.
   */
  public static String toString(List<String> list, char delimiter) {
    String toReturn = "";
    if (list == null || list.size() == 0) {
      return toReturn;
    }
    StringBuilder sb = new StringBuilder();
    for (String el : list) {
      sb.append(el);
      sb.append(delimiter);
    }
    sb.deleteCharAt(sb.length() - 1);
    toReturn = sb.toString();
    return toReturn;
  }

  /**
   * <p>
   * Converts a String to lower case and then capitalizes the first letter of each whitespace separated word.
   * </p>
   * 
   * <p>
   * Whitespace is defined by {@link Character#isWhitespace(char)}. A <code>null</code> or empty input String is
   * returned unchanged. Capitalization uses the Unicode title case, normally equivalent to upper case.
   * </p>
   * 
   * @param str the String to capitalize, may be null
   * @return capitalized String, <code>null</code> if null String input
   */
  public static String capitalize(final String str) {
    if ((str == null) || (str.length() == 0)) {
      return str;
    }
    // Lower-casing uses the default locale.
    final String afterLowerCase = str.toLowerCase();
    final int strLen = afterLowerCase.length();
    final StringBuffer buffer = new StringBuffer(strLen);
    boolean capitalizeNext = true;
    for (int i = 0; i < strLen; i++) {
      final char ch = afterLowerCase.charAt(i);

      if (Character.isWhitespace(ch)) {
        buffer.append(ch);
        capitalizeNext = true;
      } else if (capitalizeNext) {
        buffer.append(Character.toTitleCase(ch));
        capitalizeNext = false;
      } else {
        buffer.append(ch);
      }

    }
    return buffer.toString();
  }

  /**
   * Calculates the number of digits in a string
   * 
   * @param str string to examine
   * @return count of digits
   */
  public static int countDigits(String str) {
    // str must not be null. Character.isDigit counts every Unicode digit, not only 0 to 9.
    int count = 0;
    int len = str.length();
    for (int i = 0; i < len; i++) {
      if (Character.isDigit(str.charAt(i))) {
        count++;
      }
    }

    return count;
  }

  /**
   * Returns digits in a string
   * 
   * @param str
   *          string with digits
   * @return string of digits, empty if there are none
   */
  public static String getDigitsOnly(CharSequence str) {
    StringBuilder buffer = new StringBuilder();
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (Character.isDigit(c)) {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  /**
   * Returns only alphabet symbols in a string
   * 
   * @param str
   *          string with alphabet symbols
   * @return string of Latin letters, empty if there are none
   */
  public static String getAlphabetOnly(CharSequence str) {
    StringBuilder buffer = new StringBuilder();
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      // Only ASCII letters pass; accented and non-Latin letters are dropped.
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  /**
   * Returns dialable string from given data.
   * 
   * @param str
   *          string to filter
   * @return string of digits and '+', '*', '#' symbols, empty if there are none
   */
  public static String getDialableString(CharSequence str) {
    StringBuilder buffer = new StringBuilder();
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (Character.isDigit(c) || c == '+' || c == '*' || c == '#') {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  /**
   * Extracts hostname or IP address from a URL.
   */
  public static String extractHostFromUrl(String url) {
    String retVal;
    int pos = url.indexOf("://");
    // Requires pos > 0, so a string starting with "://" is not stripped, and the ':' cut below
    // then leaves "".
    if (pos > 0) {
      retVal = url.substring(pos + 3);
    } else {
      retVal = url;
    }
    pos = retVal.indexOf(':');
    if (pos >= 0) {
      retVal = retVal.substring(0, pos);
    }
    pos = retVal.indexOf('/');
    if (pos >= 0) {
      retVal = retVal.substring(0, pos);
    }
    pos = retVal.indexOf('?');
    if (pos >= 0) {
      retVal = retVal.substring(0, pos);
    }
    return retVal;
  }

  public static boolean isValidUrl(String url) {
    Pattern p = Patterns.WEB_URL;
    Matcher m = p.matcher(url);
    // The whole string must match, not just a substring.
    return m.matches();
  }

  /**
   * Adds an underline-free URLSpan with the same URL over each link's range. The Spannable is
   * changed in place and the same object is returned.
   */
  public static Spannable removeUnderlines(Spannable p_Text) {
    URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

    for (URLSpan span : spans) {
      int start = p_Text.getSpanStart(span);
      int end = p_Text.getSpanEnd(span);
      URLSpan _span = new URLSpan(span.getURL()) {

        @Override
        public void updateDrawState(TextPaint tp) {
          super.updateDrawState(tp);
          tp.setUnderlineText(false);
        }
      };
      p_Text.setSpan(_span, start, end, 0);
    }

    return p_Text;
  }

}
