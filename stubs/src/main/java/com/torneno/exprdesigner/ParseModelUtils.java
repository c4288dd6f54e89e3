// Stand-in for the host platform's parse model helpers, with a small parser for the expressions the plans use:
// calls with keyword or positional arguments (rule!x(id: "a1"), f(1, 2)), lists {...}, names (ri!x),
// and text ("a ""quoted"" word"), number, true/false and null literals.
package com.torneno.exprdesigner;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ParseModelUtils {
  private ParseModelUtils() {
  }

  /** The type a parse model value is held as: a map (see ParseModel.toValue). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Type<Object> getParseModelType(FeatureToggleClient featureToggleClient) {
    return (Type) Type.MAP;
  }

  /** The parse model of a parse model map, or of an expression given as text; null for a null value. */
  public static ParseModel<?> getParseModelFromValue(Value value) {
    Value v = Devariant.devariant(value);
    if (v == null || v.isNull()) {
      return null;
    }
    if (v.getValue() instanceof String text) {
      return getParseModelFromExpression(text);
    }
    if (v.getValue() instanceof Dictionary node) {
      return fromDictionary(node, "");
    }
    throw new IllegalArgumentException("Not a parse model: a value of type " + v.getType());
  }

  /** Parses the expression; a blank one is a null literal. Fails with IllegalArgumentException on text it cannot parse. */
  public static EagerParseModel getParseModelFromExpression(String expression) {
    return new Parser(expression).parseAll();
  }

  /** Text, Integer, Decimal or Boolean by the literal's source text; Variant for null. */
  public static Type<?> getLiteralParseModelSubtype(ParseModel<?> parseModel) {
    String text = parseModel.getValue();
    if (parseModel.getType() != ParseModelNodeType.LITERAL || text.isEmpty()) {
      return Type.VARIANT;
    }
    if (text.startsWith("\"")) {
      return Type.STRING;
    }
    if (text.equals("true") || text.equals("false")) {
      return Type.BOOLEAN;
    }
    return text.contains(".") ? Type.DECIMAL : Type.INTEGER;
  }

  /** Builds a node from its map form (as ParseModel.toValue writes it); a keyworded child missing its elementName takes its key. */
  static EagerParseModel fromDictionary(Dictionary node, String key) {
    ParseModelNodeType type = null;
    String typeText = text(node, "type");
    for (ParseModelNodeType t : ParseModelNodeType.values()) {
      if (t.toString().equalsIgnoreCase(typeText)) {
        type = t;
      }
    }
    if (type == null) {
      throw new IllegalArgumentException("Not a parse model node type: '" + typeText + "'");
    }
    List<EagerParseModel> children = new ArrayList<>();
    Value childrenValue = Devariant.devariant(node.get("children"));
    Object stored = childrenValue == null ? null : childrenValue.getValue();
    if (stored instanceof Dictionary byKeyword) {
      for (Map.Entry<String, Value> entry : byKeyword.entrySet()) {
        children.add(fromDictionary(dictionary(entry.getValue()), entry.getKey()));
      }
    } else if (stored != null && stored.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(stored); i++) {
        children.add(fromDictionary(dictionary(Value.valueOf(Array.get(stored, i))), ""));
      }
    }
    String elementName = text(node, "elementName");
    Value path = node.get("path");
    return new EagerParseModel(type, text(node, "name"), text(node, "domain"), elementName.isEmpty() ? key : elementName,
        text(node, "elementType"), text(node, "value"), path == null ? Value.valueOf(List.of()) : path, children);
  }

  private static Dictionary dictionary(Value value) {
    Value v = Devariant.devariant(value);
    if (v == null || !(v.getValue() instanceof Dictionary d)) {
      throw new IllegalArgumentException("Not a parse model node: " + v);
    }
    return d;
  }

  private static String text(Dictionary node, String key) {
    Value v = node.get(key);
    return v == null || v.isNull() ? "" : v.toString();
  }

  /** A recursive-descent parser that builds the nodes with their element names, element types and paths. */
  private static final class Parser {
    private final String text;
    private int pos;

    Parser(String text) {
      if (text == null) {
        throw new IllegalArgumentException("No expression to parse");
      }
      this.text = text;
    }

    EagerParseModel parseAll() {
      skipSpace();
      if (pos == text.length()) {
        return literal("", "", "", List.of());
      }
      EagerParseModel root = parse("", "", List.of());
      skipSpace();
      if (pos < text.length()) {
        throw error("unexpected '" + text.charAt(pos) + "'");
      }
      return root;
    }

    private EagerParseModel parse(String elementName, String elementType, List<Object> path) {
      skipSpace();
      if (pos >= text.length()) {
        throw error("the expression ends too early");
      }
      char c = text.charAt(pos);
      if (c == '"') {
        return literal(readString(), elementName, elementType, path);
      }
      if (c == '-' || Character.isDigit(c)) {
        return literal(readNumber(), elementName, elementType, path);
      }
      if (c == '{') {
        pos++;
        List<EagerParseModel> items = new ArrayList<>();
        if (!skipTo('}')) {
          do {
            items.add(parse("", "listitem", append(path, items.size() + 1)));
          } while (skipTo(','));
          expect('}');
        }
        return new EagerParseModel(ParseModelNodeType.POSITIONAL, "", "", elementName, elementType, "",
            Value.valueOf(path), items);
      }
      if (Character.isLetter(c) || c == '_') {
        String word = readWord();
        String domain = "";
        String name = word;
        if (pos < text.length() && text.charAt(pos) == '!') {
          pos++;
          domain = word;
          name = readWord();
        }
        if (skipTo('(')) {
          return call(domain, name, elementName, elementType, path);
        }
        if (domain.isEmpty() && (name.equals("true") || name.equals("false"))) {
          return literal(name, elementName, elementType, path);
        }
        if (domain.isEmpty() && name.equals("null")) {
          return literal("", elementName, elementType, path);
        }
        return new EagerParseModel(ParseModelNodeType.ID, name, domain, elementName, elementType,
            domain.isEmpty() ? name : domain + "!" + name, Value.valueOf(path), List.of());
      }
      throw error("unexpected '" + c + "'");
    }

    /** The arguments after the opening parenthesis: all keyword arguments, or all positional ones. */
    private EagerParseModel call(String domain, String name, String elementName, String elementType, List<Object> path) {
      List<EagerParseModel> args = new ArrayList<>();
      boolean keyworded = false;
      if (!skipTo(')')) {
        do {
          String keyword = readKeyword();
          if (!args.isEmpty() && keyworded != (keyword != null)) {
            throw error("keyword and positional arguments are mixed in " + name);
          }
          keyworded = keyword != null;
          if (keyworded) {
            for (EagerParseModel arg : args) {
              if (arg.getElementName().equals(keyword)) {
                throw error("the keyword " + keyword + " is given twice in " + name);
              }
            }
            args.add(parse(keyword, domain.equals("rule") ? "ruleinput" : "keyword", append(path, keyword)));
          } else {
            args.add(parse("", "argument", append(path, args.size() + 1)));
          }
        } while (skipTo(','));
        expect(')');
      }
      return new EagerParseModel(keyworded ? ParseModelNodeType.KEYWORDED : ParseModelNodeType.POSITIONAL, name, domain,
          elementName, elementType, "", Value.valueOf(path), args);
    }

    private EagerParseModel literal(String source, String elementName, String elementType, List<Object> path) {
      return new EagerParseModel(ParseModelNodeType.LITERAL, "", "", elementName, elementType, source,
          Value.valueOf(path), List.of());
    }

    /** "name:" ahead gives the name and moves past the colon; otherwise null, and the position stays. */
    private String readKeyword() {
      skipSpace();
      int start = pos;
      if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
        String word = readWord();
        if (skipTo(':')) {
          return word;
        }
      }
      pos = start;
      return null;
    }

    private String readWord() {
      int start = pos;
      while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
          || text.charAt(pos) == '.')) {
        pos++;
      }
      if (start == pos) {
        throw error("a name is expected");
      }
      return text.substring(start, pos);
    }

    /** A text literal's source, quotes included; a quote inside is written twice. */
    private String readString() {
      int start = pos++;
      while (true) {
        if (pos >= text.length()) {
          throw error("a text is not closed");
        }
        if (text.charAt(pos++) == '"') {
          if (pos < text.length() && text.charAt(pos) == '"') {
            pos++;
          } else {
            return text.substring(start, pos);
          }
        }
      }
    }

    private String readNumber() {
      int start = pos;
      if (text.charAt(pos) == '-') {
        pos++;
      }
      int digits = pos;
      while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
        pos++;
      }
      if (pos < text.length() && text.charAt(pos) == '.') {
        pos++;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
          pos++;
        }
      }
      if (pos == digits || text.charAt(pos - 1) == '.') {
        throw error("a number is expected");
      }
      return text.substring(start, pos);
    }

    /** Skips space and comments; when the next character is c, moves past it and answers true. */
    private boolean skipTo(char c) {
      skipSpace();
      if (pos < text.length() && text.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!skipTo(c)) {
        throw error("'" + c + "' is expected");
      }
    }

    private void skipSpace() {
      while (pos < text.length()) {
        if (Character.isWhitespace(text.charAt(pos))) {
          pos++;
        } else if (text.startsWith("/*", pos)) {
          int end = text.indexOf("*/", pos + 2);
          if (end < 0) {
            throw error("a comment is not closed");
          }
          pos = end + 2;
        } else {
          return;
        }
      }
    }

    private static List<Object> append(List<Object> path, Object step) {
      List<Object> longer = new ArrayList<>(path);
      longer.add(step);
      return longer;
    }

    private IllegalArgumentException error(String problem) {
      return new IllegalArgumentException("Cannot parse the expression at position " + (pos + 1) + ": " + problem);
    }
  }
}
