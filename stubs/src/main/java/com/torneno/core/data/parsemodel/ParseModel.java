// Stand-in for the host platform's parse model: one node of a parsed expression.
package com.torneno.core.data.parsemodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.KeyNotFoundException;

import java.util.List;

public interface ParseModel<T> {
  ParseModelNodeType getType();

  /** The called function or rule without its domain (expd_x for rule!expd_x); empty for lists and literals. */
  String getName();

  /** The keyword this node is given under in its parent; empty when it is not a keyword argument. */
  String getElementName();

  /** A literal's source text (text keeps its quotes; empty for null); the expression text of any other node. */
  String getValue();

  boolean isNullVal();

  boolean hasChildren();

  /** The arguments or list items, in order. */
  <C extends ParseModel> List<C> getChildren();

  /** The child given under this keyword. */
  ParseModel<?> getChild(String key) throws KeyNotFoundException;

  ParseModel<?> getChildByKey(String key) throws KeyNotFoundException;

  /** The node as a value: a map with type, name, domain, elementName, elementType, value, path and children. */
  Value<T> toValue();
}
