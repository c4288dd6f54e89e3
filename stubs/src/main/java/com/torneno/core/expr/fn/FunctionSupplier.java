// Stand-in for the host platform's registry entry: the functions a module offers, by Id.
package com.torneno.core.expr.fn;

import com.google.common.collect.ImmutableMap;
import com.torneno.core.expr.Id;

public class FunctionSupplier {
  private final ImmutableMap<Id, Function> functions;

  public FunctionSupplier(ImmutableMap<Id, Function> functions) {
    this.functions = functions;
  }

  public ImmutableMap<Id, Function> getFunctions() {
    return functions;
  }
}
