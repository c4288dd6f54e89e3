// Stand-in for the host platform's reaction function that also needs the evaluation context.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;

public interface ContextDependentReactionFunction {
  String getKey();

  Value activate(Value[] args, AppianScriptContext context);
}
