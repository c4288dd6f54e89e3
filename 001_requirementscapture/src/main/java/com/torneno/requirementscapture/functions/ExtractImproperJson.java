/*
 * Pulls JSON objects out of free text such as a fenced reply, repairs them, and returns them
 * joined by newlines. eval runs each pattern in PATTERNS over the trimmed input and sends every
 * captured group through fixJson. It keeps groups that then parse, and fills in "message" and
 * "updates" on objects that lack either. When nothing is kept it returns a null reference instead
 * of a value.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ExtractImproperJson extends Function {
  public static final String FN_NAME = "requirements_capture_extractImproperJson_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * The first fence pair covers a block whose body is also wrapped in single backticks, so
   * "```json\n`{...}`\n```" captures {...} without the inner backticks.
   */
  public static final String BACKTICK_PATTERN_1_START = "```json\n`";
  public static final String BACKTICK_PATTERN_1_END = "`\n```";
  public static final String BACKTICK_PATTERN_2_START = "```json\n";
  public static final String BACKTICK_PATTERN_2_END = "\n```";
  private static final Gson gson = new Gson();
  /**
   * Captures from the first '{' to the end of the content, with DOTALL letting it span lines;
   * because ^ anchors to the start of input and .* runs to the end, find() yields at most one
   * match.
   */
  public static final Pattern JSON_PATTERN = Pattern.compile("^.*?(\\{.*)", Pattern.DOTALL);
  private static final Logger LOG = Logger.getLogger(ExtractImproperJson.class.getName());
  /**
   * Results are appended in this order: blocks from backtick-wrapped fences first, then plain
   * fences, then the brace fallback.
   */
  public static final List<Pattern> PATTERNS = List.of(
      createPattern(BACKTICK_PATTERN_1_START, BACKTICK_PATTERN_1_END),
      createPattern(BACKTICK_PATTERN_2_START, BACKTICK_PATTERN_2_END),
      JSON_PATTERN
  );

  @Override
  public Value<String> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);

    String content = Type.STRING.castStorage(value[0], context).trim();
    List<String> jsonBlocks = new ArrayList<>();

    for (Pattern pattern : PATTERNS) {
      Matcher matcher = pattern.matcher(content);
      while (matcher.find()) {
        String json = matcher.group(1);
        String fixedJson = fixJson(json);
        // fixJson can return an unparseable string after logging it, and this check drops such
        // groups.
        if (isValidJson(fixedJson)) {
          JsonObject jsonObject = JsonParser.parseString(fixedJson).getAsJsonObject();
          if (containsRequiredKeys(jsonObject)) {
            jsonBlocks.add(fixedJson);
            LOG.debug("Valid JSON with required keys");
          } else {
            LOG.debug("JSON missing required keys: " + fixedJson);
            // addMissingKeys changes the parsed object in place and re-serialises it; for example
            // {"message":"hi"} becomes {"message":"hi","updates":[]}.
            String correctedJson = addMissingKeys(jsonObject);
            if (isValidJson(correctedJson)) {
              jsonBlocks.add(correctedJson);
              LOG.debug("Corrected JSON with added required keys");
            } else {
              LOG.debug("Failed to correct JSON: " + fixedJson);
            }
          }
        } else {
          LOG.debug("Invalid JSON found: " + json);
        }
      }
    }

    // Kept blocks are joined with "\n"; an empty list gives a null reference rather than an empty
    // string.
    return jsonBlocks.isEmpty() ? null : Type.STRING.valueOf(String.join("\n", jsonBlocks));
  }

  private static Pattern createPattern(String startSequence, String stopSequence) {
    // Quoting makes the backticks and newline literal, and the lazy group with DOTALL stops at the
    // nearest closing fence, so several fenced blocks in one text each match separately.
    return Pattern.compile(Pattern.quote(startSequence) + "(.*?)" + Pattern.quote(stopSequence), Pattern.DOTALL);
  }

  /**
   * Any syntax failure counts as invalid; the parsed result itself is thrown away.
   */
  private boolean isValidJson(String jsonInString) {
    try {
      gson.fromJson(jsonInString, Object.class);
      return true;
    } catch (JsonSyntaxException ex) {
      return false;
    }
  }

  /**
   * Adds a missing outer brace at either end, then returns Gson's compact re-serialisation if it
   * parses. Otherwise it strips trailing commas before } or ] and balances brace counts, then
   * tries again. For example, {"a":{"b":1} fails, has 2 opening and 1 closing brace, gains one "}"
   * and parses as {"a":{"b":1}}. If the second parse also fails, the partly repaired text is
   * returned as is.
   */
  private static String fixJson(String json) {
    json = json.trim();
    if (!json.startsWith("{")) {
      json = "{" + json;
    }
    if (!json.endsWith("}")) {
      json = json + "}";
    }

    // Attempt to parse the JSON string with Gson
    try {
      JsonElement jsonElement = JsonParser.parseString(json);
      return jsonElement.toString(); // Return the cleaned JSON if valid
    } catch (JsonSyntaxException e) {
      // If parsing fails, apply additional fixes

      // Remove trailing commas before closing braces or brackets
      json = json.replaceAll(",\\s*}", "}");
      json = json.replaceAll(",\\s*]", "]");

      // Balance braces
      int openBraces = countOccurrences(json, '{');
      int closeBraces = countOccurrences(json, '}');
      // Counting includes braces inside string values, and square brackets are not balanced here.
      if (openBraces > closeBraces) {
        json = json + "}".repeat(openBraces - closeBraces);
      } else if (closeBraces > openBraces) {
        json = "{".repeat(closeBraces - openBraces) + json;
      }

      // Try parsing the fixed JSON string
      try {
        JsonElement jsonElement = JsonParser.parseString(json);
        return jsonElement.toString(); // Return the cleaned JSON if valid
      } catch (JsonSyntaxException ex) {
        // If still invalid, log the error and return the partially fixed string
        LOG.error("Unable to fix JSON: " + json, ex);
        return json;
      }
    }
  }

  private static int countOccurrences(String str, char ch) {
    return (int) str.chars().filter(c -> c == ch).count();
  }

  private boolean containsRequiredKeys(JsonObject jsonObject) {
    return jsonObject.has("message") && jsonObject.has("updates");
  }

  private String addMissingKeys(JsonObject jsonObject) {
    if (!jsonObject.has("message")) {
      jsonObject.addProperty("message", "action completed");
    }
    if (!jsonObject.has("updates")) {
      jsonObject.add("updates", new JsonArray());
    }
    return jsonObject.toString();
  }
}
