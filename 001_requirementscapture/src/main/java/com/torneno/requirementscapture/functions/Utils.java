package com.torneno.requirementscapture.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.requirementscapture.functions.ObjectType;

import java.util.function.Consumer;

import org.apache.log4j.Logger;

/**
 * Static helpers that walk the parse models of requirements expressions.
 */
public final class Utils {
  private static final Logger LOG = Logger.getLogger(Utils.class.getName());
  private static final String CHILDREN_KEY = "children";
  private static final String TYPE_KEY = "type";
  private static final String TYPE_VALUE_LITERAL = "literal";
  private static final String TYPE_VALUE_POSITIONAL = "positional";
  private static final String TYPE_VALUE_KEYWORDED = "keyworded";
  private static final String PARSE_MODEL_PERSONA_IDENTIFIER = "persona";

  private Utils() {

  }

  /**
   * Given an expression, parses it to find all literal values that are assigned to an element name and type pair
   *
   * @param topElement Top Level expression
   * @param targetElementName Name to match by
   * @param targetElementType Element type to match by
   * @param accumulator a accumulator "bag" that will be populated with all literal expressions found
   */
  public static void findAllValues(ValueFieldAddressable topElement,
                                   String targetElementName,
                                   String targetElementType,
                                   Consumer<Value> accumulator) {
    if (topElement == null) {
      return;
    }

    // A node whose type is not literal, positional or keyworded adds nothing, and its children are
    // not visited.
    String type = topElement.getValue(TYPE_KEY).toString();
    switch (type) {
      case TYPE_VALUE_LITERAL:
        Value value = parseLiteral(topElement, targetElementName, targetElementType);
        if (value != null) {
          accumulator.accept(value);
        }
        break;
      case TYPE_VALUE_POSITIONAL:
        ValueFieldAddressable[] positionalChildren = (ValueFieldAddressable[]) Devariant
            .devariant(topElement.getValue(CHILDREN_KEY))
            .getValue();
        // The walk is depth-first. Positional children are visited in array order and keyworded
        // ones in the dictionary's key order, so values reach the accumulator in that order.
        for (ValueFieldAddressable positional : positionalChildren) {
          findAllValues(positional, targetElementName, targetElementType, accumulator);
        }
        break;
      case TYPE_VALUE_KEYWORDED:
        ImmutableDictionary keywordedChildren = (ImmutableDictionary) Devariant
            .devariant(topElement.getValue(CHILDREN_KEY)).getValue();
        String[] keywords = keywordedChildren.getKeys();
        for (String keyword : keywords) {
          ValueFieldAddressable keyworded = (ValueFieldAddressable) keywordedChildren.getValue(keyword).getValue();
          findAllValues(keyworded, targetElementName, targetElementType, accumulator);
        }
        break;
    }
  }

  /**
   * Given a literal, returns its value if it has the source name and type.
   *
   * @param literal Literal
   * @param targetElementName Name to match by
   * @param targetElementType Element Type to match by
   * @return Value if it matches, or null
   */
  public static Value parseLiteral(ValueFieldAddressable literal,
                                   String targetElementName,
                                   String targetElementType) {
    String elementType = literal.getValue("elementType").toString();
    String elementName = literal.getValue("elementName").toString();
    // Both name and type must match exactly. The targets must be non-null because equals is called
    // on them.
    if (targetElementType.equals(elementType) && targetElementName.equals(elementName)) {
      return literal.getValue("value");
    }

    return null;
  }

  /**
   * Replace all persona usages of PersonaNameRef in an EagerParseModel with ReplacementPersonaNameRef.
   *
   * @param parseModel  The EagerParseModel with `actions` containing `action` that will get updated.
   * @param targetPersonaName  The TargetPersonaName to look for in Action rules.
   * @param newPersonaName  The NewPersonaName to replace all PersonaNameRef with within the Action rules of this EagerParseModel.
   */
  public static void updateReferencedPersonasInParseModel(EagerParseModel parseModel, String targetPersonaName, String newPersonaName) {
    // Persona values are matched and written in quoted literal form, so a target of Manager is
    // compared as "Manager", quotes included.
    updateReferencedPersonaRecursive(parseModel, String.format("\"%s\"",targetPersonaName), String.format("\"%s\"",newPersonaName));
  }

  private static void updateReferencedPersonaRecursive(EagerParseModel parseModel, String targetPersonaName, String newPersonaName) {
    if (parseModel == null) return;

    ParseModelNodeType parseModelNodeType = parseModel.getType();
    // Lists are searched in full. Among keyworded rules, only actions are edited and only steps
    // and activities are descended into, so personas under any other rule stay unchanged.
    if (parseModelNodeType == ParseModelNodeType.POSITIONAL) {
      parseModel.getChildren().forEach(c -> updateReferencedPersonaRecursive(c, targetPersonaName, newPersonaName));
    } else if (parseModelNodeType == ParseModelNodeType.KEYWORDED) {
      try {
        ObjectType objectType = ObjectType.fromParseModel(parseModel);
        if (objectType == ObjectType.ACTION) {
          updatePersonaIfNeeded(parseModel, targetPersonaName, newPersonaName);
        } else if (objectType == ObjectType.STEP || objectType == ObjectType.ACTIVITY) {
          parseModel.getChildren().forEach(c -> updateReferencedPersonaRecursive(c, targetPersonaName, newPersonaName));
        }
      } catch (IllegalArgumentException exception) {
        // An unrecognised rule is logged and its subtree skipped, while its siblings are still
        // processed.
        LOG.warn(exception);
      }
    }
  }

  private static void updatePersonaIfNeeded(EagerParseModel action, String targetPersonaName, String newPersonaName) {
    // Only direct children named persona are checked. Every one that matches exactly, including
    // case, is replaced.
    for (EagerParseModel actionElement : action.getChildren()) {
      if (actionElement.getElementName().equals(PARSE_MODEL_PERSONA_IDENTIFIER)) {
        String currentPersonaName = actionElement.getValue();
        if (targetPersonaName.equals(currentPersonaName)) {
          actionElement.setValue(newPersonaName);
        }
      }
    }
  }
}
