// Stand-in for the host platform's expression function base class.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public abstract class Function implements Serializable {
  public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException;

  protected void check(Value[] args, int min, int max) {
    ParameterCountException.check(args, min, max);
  }

  /** At least {@code min} arguments. */
  protected void check(Value[] args, int min) {
    ParameterCountException.check(args, min, Integer.MAX_VALUE);
  }
}
