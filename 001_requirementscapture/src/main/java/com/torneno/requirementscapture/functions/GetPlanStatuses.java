/*
 * Returns a map from each RequirementsCapture.Status constant name to that constant's toString()
 * form, so expressions can look statuses up by name. Arguments are neither read nor checked.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.HashMap;
import java.util.Map;

public class GetPlanStatuses extends Function {
  public static final String FN_NAME = "getPlanStatuses";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    Map<String, Value> statusMap = new HashMap<>();
    for (RequirementsCapture.Status status : RequirementsCapture.Status.values()) {
      // Keys use name() and values use toString(); the two agree unless the enum overrides
      // toString().
      statusMap.put(status.name(), Type.STRING.valueOf(status.toString()));
    }
    return Type.MAP.valueOf(ImmutableDictionary.of(statusMap));
  }
}
