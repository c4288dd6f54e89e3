/*
 * Walks a parse model tree and rebuilds it as nested map and list values. Keyworded nodes become
 * maps tagged with a requirementType entry plus one entry per child. Positional nodes become lists
 * of whatever their children produce. Literals become strings, and string literals are first
 * evaluated with the evalPath and context given to the constructor. A null model or a childless
 * node gives an empty map, and the processor keeps no per-call state.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.requirementscapture.functions.ObjectType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Performs processing to convert a ParseModel input (received from the expression compiler) into its corresponding requirements map. This requirements map will be used to store requirements-related
 * metadata that can be passed directly to Requirements Capture.
 */
@SuppressFBWarnings({"SF_SWITCH_NO_DEFAULT", "EI_EXPOSE_REP2"})
public class ParseModelToMapRequirementsProcessor {

  private static final String OUTPUT_KEY_REQUIREMENT_TYPE = "requirementType";

  public static final String LITERAL_VALUE_EVAL_ERROR_MESSAGE = "Error evaluating parse model literal value";

  private static final Logger LOG = Logger.getLogger(ParseModelToMapRequirementsProcessor.class);

  private final EvalPath evalPath;

  private final AppianScriptContext context;

  // A single eval function instance is reused for every string literal this processor evaluates.
  private final EvalWithContextAppianInternal evalFn = new EvalWithContextAppianInternal();

  public ParseModelToMapRequirementsProcessor(EvalPath evalPath, AppianScriptContext context) {
    this.evalPath = evalPath;
    this.context = context;
  }

  /**
   * Builds a requirements Map from the received parse model input and returns it as a Value of type Map.
   * 
   * @param parseModel Parse model
   * @return Value of Type Map containing generated requirements metadata that will be used downstream
   */
  public Value<?> process(ParseModel<?> parseModel) {
    if (parseModel == null) {
      return Type.MAP.valueOf(ImmutableDictionary.empty());
    } else {
      return buildMapFromParseModel(parseModel);
    }
  }

  private Value<?> buildMapFromParseModel(final ParseModel<?> parseModel) {
    ParseModelNodeType type = parseModel.getType();
    List<ParseModel> children = parseModel.getChildren();
    Value<?> resultMap = Type.MAP.valueOf(ImmutableDictionary.empty());
    // A childless node, or any node type other than POSITIONAL or KEYWORDED, keeps the empty map
    // set above.
    if (!children.isEmpty()) {
      switch (type) {
        case POSITIONAL:
          // List items pass back through this method, so a literal directly inside a top-level
          // positional node becomes an empty map. Under a keyword, a literal is handled by
          // extractValueFromParseModel instead.
          resultMap = buildListOfMapsFromPositionalParseModel(parseModel);
          break;
        case KEYWORDED:
          resultMap = buildMapFromKeywordedParseModel(parseModel, children);
          break;
      }
    }
    return resultMap;
  }

  private Value<?> buildListOfMapsFromPositionalParseModel(final ParseModel<?> parseModel) {
    Value<?>[] values = parseModel.getChildren()
        .stream()
        .map(this::buildMapFromParseModel)
        .toArray(Value<?>[]::new);
    return Type.LIST.valueOf(values);
  }

  private Value<ImmutableDictionary> buildMapFromKeywordedParseModel(final ParseModel<?> parseModel, final List<ParseModel> children) {
    Map<String, Value> baseMap = new HashMap<>();
    // The type tag goes in first, so a child whose element name is requirementType would replace
    // it. For example, children name and steps give {requirementType, name, steps}.
    baseMap.put(OUTPUT_KEY_REQUIREMENT_TYPE, Type.STRING.valueOf(ObjectType.fromParseModel(parseModel).toString()));
    children.stream()
        .map(ParseModel::getElementName)
        .forEach(key -> updateMapForParseModelKey(parseModel, key, baseMap));
    return Type.MAP.valueOf(ImmutableDictionary.of(baseMap));
  }

  private void updateMapForParseModelKey(ParseModel<?> baseParseModel, String key, Map<String, Value> baseMap) {
    try {
      // The child is looked up again by its own element name, and its value comes from
      // extractValueFromParseModel.
      baseMap.put(key, extractValueFromParseModel(baseParseModel.getChildByKey(key)));
    } catch (KeyNotFoundException e) {
      // An unknown key is only logged, so the map is still built, just without that entry.
      LOG.warn(String.format("Invalid key in parse model: %s", key));
    }
  }

  private Value<?> extractValueFromParseModel(final ParseModel<?> parseModel) {
    switch (parseModel.getType()) {
      case POSITIONAL:
        // A positional node without children falls through to an empty map, not an empty list.
        if (parseModel.hasChildren()) {
          return buildListOfMapsFromPositionalParseModel(parseModel);
        }
        break;
      case LITERAL:
        return extractValueFromLiteralParseModel(parseModel);
    }
    // any other node type, or a positional node without children, yields an empty map
    return Type.MAP.valueOf(ImmutableDictionary.empty());
  }

  private Value<?> extractValueFromLiteralParseModel(final ParseModel<?> parseModel) {
    Type<?> childLiteralType = ParseModelUtils.getLiteralParseModelSubtype(parseModel);
    if (childLiteralType.isType(Type.STRING)) {
      // string literals are evaluated to resolve their value
      Value<?> childLiteralValue = Type.STRING.valueOf(parseModel.getValue());
      try {
        // An evaluation failure is logged and rethrown unchecked, which aborts the whole process
        // call.
        return evalFn.eval(evalPath, new Value[] { childLiteralValue }, context);
      } catch (ScriptException e) {
        LOG.error(LITERAL_VALUE_EVAL_ERROR_MESSAGE, e);
        throw new IllegalStateException(LITERAL_VALUE_EVAL_ERROR_MESSAGE, e);
      }
    }
    // Non-string literals are not evaluated; their raw value is wrapped as a string value.
    return Type.STRING.valueOf(parseModel.getValue());
  }
}
