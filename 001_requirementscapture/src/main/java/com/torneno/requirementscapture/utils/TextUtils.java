/*
 * Cleans text returned by model queries. It removes thought blocks and either the ERD/result tags
 * or the UX tags, then trims the result. It also doubles quotes in requirement text and strips
 * every character that is not an ASCII letter or digit.
 */
package com.torneno.requirementscapture.utils;

import static java.lang.String.format;
import static java.util.regex.Pattern.DOTALL;

import java.util.regex.Pattern;

public final class TextUtils {

  public static final String OPENING_ERD_TAG = "<erd>";
  public static final String CLOSING_ERD_TAG = "</erd>";
  public static final String OPENING_RESULT_TAG = "<result>";
  public static final String CLOSING_RESULT_TAG = "</result>";
  public static final String OPENING_THOUGHT_TAG = "<thought>";
  public static final String CLOSING_THOUGHT_TAG = "</thought>";
  public static final String OPENING_UX_TAG = "<ux>";
  public static final String CLOSING_UX_TAG = "</ux>";

  /**
   * Only the tags themselves are matched, so the text between an opening and a closing tag is
   * kept.
   */
  private static final Pattern ERD_AND_RESULT_TAG_PATTERN =
      Pattern.compile(format("%s|%s|%s|%s",
          OPENING_ERD_TAG,
          CLOSING_ERD_TAG,
          OPENING_RESULT_TAG,
          CLOSING_RESULT_TAG));

  // A complete thought tag.
  private static final Pattern THOUGHT_TAG_PATTERN_FULL =
      Pattern.compile(format("%s.*?%s", OPENING_THOUGHT_TAG, CLOSING_THOUGHT_TAG), DOTALL);

  // A partial thought tag will have a closing tag without an opening one, then continue with content.
  // e.g."Thought content </thought>" will match but "Thought content <thought>" will not.
  private static final Pattern THOUGHT_TAG_PATTERN_PARTIAL =
      Pattern.compile(format(".*?%s", CLOSING_THOUGHT_TAG), DOTALL);

  private static final Pattern UX_DESIGN_PATTERN =
      Pattern.compile(format("%s|%s", OPENING_UX_TAG, CLOSING_UX_TAG));

  private static final Pattern SPECIAL_CHARACTERS_PATTERN =
      Pattern.compile("[^a-zA-Z0-9]");

  private TextUtils() {
  }

  /**
   * Each double quote is doubled, e.g. say "hi" becomes say ""hi"".
   */
  public static String sanitizeRequirementsString(String content) {
    return content.replace("\"", "\"\"");
  }

  public static String sanitizeDataModelQueryOutput(String dataModelQueryOutput) {
    // The complete blocks go first so that text before a full block is kept. The partial pattern
    // then removes everything up to each remaining closing tag, e.g. "plan</thought>
    // A<erd>B</erd>" becomes "AB".
    var thoughtsRemoved = THOUGHT_TAG_PATTERN_FULL.matcher(dataModelQueryOutput)
        .replaceAll("");
    thoughtsRemoved = THOUGHT_TAG_PATTERN_PARTIAL.matcher(thoughtsRemoved).replaceAll("");
    return ERD_AND_RESULT_TAG_PATTERN.matcher(thoughtsRemoved)
        .replaceAll("").trim();
  }

  public static String sanitizeUxDesignQueryOutput(String uxDesignQueryOutput) {
    var thoughtsRemoved = THOUGHT_TAG_PATTERN_FULL.matcher(uxDesignQueryOutput)
        .replaceAll("");
    thoughtsRemoved = THOUGHT_TAG_PATTERN_PARTIAL.matcher(thoughtsRemoved).replaceAll("");
    return UX_DESIGN_PATTERN.matcher(thoughtsRemoved)
        .replaceAll("").trim();
  }

  /**
   * Everything outside a-z, A-Z and 0-9 is dropped, including spaces, underscores and accented
   * letters: "Case #1 é" gives "Case1".
   */
  public static String stripSpecialCharacters(String input) {
    return SPECIAL_CHARACTERS_PATTERN.matcher(input).replaceAll("");
  }

}
