// Stand-in for the host platform's reaction function: an action run by key with its arguments.
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

public interface ReactionFunction {
  String getKey();

  Value activate(Value[] args);
}
