// Stand-in for the host platform's evaluation of expression text: it evaluates literals
// (text, numbers, true/false, null) and lists of them, and fails on anything else.
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.exprdesigner.ParseModelUtils;

import java.util.ArrayList;
import java.util.List;

public class EvalWithContextAppianInternal {
  /** Evaluates the expression text given as the only argument. */
  public Value<?> eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    if (args == null || args.length != 1) {
      throw new ScriptException("Expected 1 parameter, but found " + (args == null ? 0 : args.length));
    }
    EagerParseModel parseModel;
    try {
      parseModel = ParseModelUtils.getParseModelFromExpression(Type.STRING.castStorage(args[0], context));
    } catch (IllegalArgumentException e) {
      throw new ScriptException(e);
    }
    return evaluate(parseModel);
  }

  private static Value<?> evaluate(EagerParseModel parseModel) throws ScriptException {
    String text = parseModel.getValue();
    if (parseModel.getType() == ParseModelNodeType.POSITIONAL && parseModel.getName().isEmpty()) {
      List<Value<?>> items = new ArrayList<>();
      for (EagerParseModel item : parseModel.getChildren()) {
        items.add(evaluate(item));
      }
      return Value.valueOf(items);
    }
    if (parseModel.getType() != ParseModelNodeType.LITERAL) {
      throw new ScriptException("Only literal values can be evaluated here: " + text);
    }
    if (text.isEmpty()) {
      return Value.getNull();
    }
    if (text.startsWith("\"")) {
      return Type.STRING.valueOf(text.substring(1, text.length() - 1).replace("\"\"", "\""));
    }
    if (text.equals("true") || text.equals("false")) {
      return Type.getBooleanValue(text.equals("true"));
    }
    return text.contains(".") ? Type.DECIMAL.valueOf(Double.parseDouble(text)) : Value.valueOf(Long.parseLong(text));
  }
}
