// Stand-in for the host platform's in-memory parse model: a node of a parsed expression with all its children.
package com.torneno.exprdesigner;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.KeyNotFoundException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EagerParseModel implements ParseModel<ImmutableDictionary> {
  private final ParseModelNodeType type;
  private final String name;
  private final String domain;
  private final String elementName;
  private final String elementType;
  private String value;
  private final Value<?> path;
  private final List<EagerParseModel> children;

  EagerParseModel(ParseModelNodeType type, String name, String domain, String elementName, String elementType,
      String value, Value<?> path, List<EagerParseModel> children) {
    this.type = type;
    this.name = name;
    this.domain = domain;
    this.elementName = elementName;
    this.elementType = elementType;
    this.value = value;
    this.path = path;
    this.children = children;
  }

  @Override
  public ParseModelNodeType getType() {
    return type;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getElementName() {
    return elementName;
  }

  @Override
  public String getValue() {
    return type == ParseModelNodeType.LITERAL || type == ParseModelNodeType.ID ? value : toSource();
  }

  /** Replaces a literal's source text, e.g. "\"Manager\"" for the text Manager. */
  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public boolean isNullVal() {
    return type == ParseModelNodeType.LITERAL && value.isEmpty();
  }

  @Override
  public boolean hasChildren() {
    return !children.isEmpty();
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<EagerParseModel> getChildren() {
    return children;
  }

  @Override
  public EagerParseModel getChild(String key) throws KeyNotFoundException {
    return getChildByKey(key);
  }

  @Override
  public EagerParseModel getChildByKey(String key) throws KeyNotFoundException {
    for (EagerParseModel child : children) {
      if (child.elementName.equals(key)) {
        return child;
      }
    }
    throw new KeyNotFoundException(key);
  }

  @Override
  public Value<ImmutableDictionary> toValue() {
    Map<String, Value> fields = new LinkedHashMap<>();
    fields.put("type", Type.STRING.valueOf(type.toString()));
    fields.put("name", Type.STRING.valueOf(name));
    fields.put("domain", Type.STRING.valueOf(domain));
    fields.put("elementName", Type.STRING.valueOf(elementName));
    fields.put("elementType", Type.STRING.valueOf(elementType));
    fields.put("value", Type.STRING.valueOf(getValue()));
    fields.put("path", path);
    if (type == ParseModelNodeType.KEYWORDED) {
      Map<String, Value> byKeyword = new LinkedHashMap<>();
      children.forEach(child -> byKeyword.put(child.elementName, child.toValue()));
      fields.put("children", Type.MAP.valueOf(ImmutableDictionary.of(byKeyword)));
    } else {
      fields.put("children", Type.LIST_OF_MAP.valueOf(
          children.stream().map(child -> child.toValue().getValue()).toArray(ImmutableDictionary[]::new)));
    }
    return Type.MAP.valueOf(ImmutableDictionary.of(fields));
  }

  /** The expression text of this node, written from its current children. */
  private String toSource() {
    String called = domain.isEmpty() ? name : domain + "!" + name;
    switch (type) {
      case LITERAL:
        return value.isEmpty() ? "null" : value;
      case ID:
        return value.isEmpty() ? called : value;
      case KEYWORDED:
        return called + children.stream().map(c -> c.elementName + ": " + c.toSource())
            .collect(Collectors.joining(", ", "(", ")"));
      default:
        String items = children.stream().map(EagerParseModel::toSource).collect(Collectors.joining(", "));
        return name.isEmpty() ? "{" + items + "}" : called + "(" + items + ")";
    }
  }
}
