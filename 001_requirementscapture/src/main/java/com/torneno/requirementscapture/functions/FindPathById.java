/*
 * Finds the node whose id equals a given string in a parse model and returns that node's "path"
 * value. eval wraps the target in double quotes so it matches the id literal as stored.
 * findPathById then recurses: positional nodes search their child array in order, and keyworded
 * nodes check their "id" field or descend into each other field. The first match in this
 * depth-first order wins, and a null value is returned when nothing matches or there is no model.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.ParseModelUtils;

public class FindPathById extends Function {
  public static final String FN_NAME = "requirements_capture_findPathById_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String CHILDREN_KEY = "children";
  private static final String TYPE_KEY = "type";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);

    final String targetId = Type.STRING.castStorage(value[0], context);
    // For example, target act1 becomes "act1", the form held in an id node's value field.
    final String normalizedTargetId = "\"" + targetId + "\"";

    ParseModel<?> parseModel = ParseModelUtils.getParseModelFromValue(value[1]);

    if (parseModel == null) {
      return Value.getNull();
    }
    ValueFieldAddressable fieldAddressable = (ValueFieldAddressable) parseModel.toValue().getValue();
    Value path = findPathById(fieldAddressable, normalizedTargetId);

    if (path == null) {
      return Value.getNull();
    }
    return path;
  }

  private Value findPathById(ValueFieldAddressable element, String targetId) {
    // A node of any type other than positional or keyworded yields no match, so its subtree is not
    // searched.
    String type = element.getValue(TYPE_KEY).toString();

    Value foundPath = null;
    switch (type) {
      case "positional":
        ValueFieldAddressable[] positionalChildren = (ValueFieldAddressable[]) Devariant.devariant(element.getValue(CHILDREN_KEY)).getValue();
        foundPath = findPathInList(positionalChildren, targetId);
        break;
      case "keyworded":
        ImmutableDictionary keywordedFields = (ImmutableDictionary) Devariant.devariant(element.getValue(CHILDREN_KEY)).getValue();
        // The element's own path is passed down so that a matching id field returns the path of
        // the node holding it, not of the id node.
        foundPath = findPathInElement(keywordedFields, element.getValue("path"), targetId);
        break;
    }
    return foundPath;
  }

  private Value findPathInList(ValueFieldAddressable[] list, String targetId) {
    if (list == null || list.length == 0) {
      return null;
    }
    for (ValueFieldAddressable elem : list) {
      Value path = findPathById(elem, targetId);
      if (path != null) {
        return path;
      }
    }
    return null;
  }

  /**
   * Fields are visited in getKeys() order; an id field that does not match does not stop the loop,
   * which goes on to the other fields.
   */
  private Value findPathInElement(ImmutableDictionary element, Value elementPath, String targetId) {
    String[] keywords = element.getKeys();
    if (keywords == null || keywords.length == 0) {
      return null;
    }

    for (String key : keywords) {
      if ("id".equals(key)) {
        String idValue = ((FieldAddressable) element.getValue("id").getValue())
            .get("value")
            .toString();
        if (targetId.equals(idValue)) {
          return elementPath;
        }
      } else {
        Value path = findPathById(
            (ValueFieldAddressable) element.getValue(key).getValue(),
            targetId);
        if (path != null) {
          return path;
        }
      }
    }
    return null;
  }
}
