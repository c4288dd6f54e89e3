/*
 * Turns a requirements parse model into a map by handing it to a
 * ParseModelToMapRequirementsProcessor built with the current eval path and context. An argument
 * that is null, or that holds a null value, is not converted; the processor receives null instead.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.requirementscapture.datamodel.ParseModelToMapRequirementsProcessor;

public class RequirementsToMapFn extends Function {
  public final static String FN_NAME = "requirements_capture_requirementsToMap_internal";
  public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public RequirementsToMapFn() {}

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    Value<?> parseModelValue = value[0];
    ParseModel<?> parseModel = null;

    // Check if the value is null or has a null value
    if (parseModelValue != null && !parseModelValue.isNull()) {
      parseModel = ParseModelUtils.getParseModelFromValue(parseModelValue);
    }

    // The processor is built per call with this call's eval path and context.
    return new ParseModelToMapRequirementsProcessor(evalPath, context).process(parseModel);
  }
}
