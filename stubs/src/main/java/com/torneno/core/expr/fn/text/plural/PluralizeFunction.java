// Stand-in for the host platform's pluralize(): the English plural of the last word of a text.
package com.torneno.core.expr.fn.text.plural;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PluralizeFunction extends Function {
  private static final Map<String, String> IRREGULAR = Map.ofEntries(
      Map.entry("person", "people"), Map.entry("man", "men"), Map.entry("woman", "women"),
      Map.entry("child", "children"), Map.entry("foot", "feet"), Map.entry("tooth", "teeth"),
      Map.entry("mouse", "mice"), Map.entry("goose", "geese"), Map.entry("knife", "knives"),
      Map.entry("wife", "wives"), Map.entry("life", "lives"), Map.entry("leaf", "leaves"),
      Map.entry("half", "halves"), Map.entry("shelf", "shelves"), Map.entry("analysis", "analyses"),
      Map.entry("criterion", "criteria"));
  private static final Set<String> UNCHANGED = Set.of("sheep", "fish", "deer", "series", "species", "equipment", "information", "data");

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    check(args, 1, 1);
    String text = Type.STRING.castStorage(args[0], context);
    int start = text.lastIndexOf(' ') + 1;
    return Type.STRING.valueOf(text.substring(0, start) + pluralize(text.substring(start)));
  }

  private static String pluralize(String word) {
    String lower = word.toLowerCase(Locale.ROOT);
    if (word.isEmpty() || UNCHANGED.contains(lower)) {
      return word;
    }
    boolean upper = word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT));
    String plural;
    if (IRREGULAR.containsKey(lower)) {
      String irregular = IRREGULAR.get(lower);
      plural = Character.isUpperCase(word.charAt(0)) ? Character.toUpperCase(irregular.charAt(0)) + irregular.substring(1) : irregular;
    } else if (lower.matches(".*[^aeiou]y")) {
      plural = word.substring(0, word.length() - 1) + "ies";
    } else if (lower.matches(".*(s|x|z|ch|sh)")) {
      plural = word + "es";
    } else {
      plural = word + "s";
    }
    return upper ? plural.toUpperCase(Locale.ROOT) : plural;
  }
}
