// Stand-in for the host platform's converter from a parse model value to an in-memory parse model.
package com.torneno.exprdesigner;

import com.torneno.core.expr.portable.Value;

public final class CdtToParseModelConverter {
  private static final CdtToParseModelConverter INSTANCE = new CdtToParseModelConverter();

  private CdtToParseModelConverter() {
  }

  public static CdtToParseModelConverter getInstance() {
    return INSTANCE;
  }

  /** The parse model of a parse model map (or of an expression given as text); a null value gives a null literal. */
  public EagerParseModel create(Value value) {
    EagerParseModel parseModel = (EagerParseModel) ParseModelUtils.getParseModelFromValue(value);
    return parseModel != null ? parseModel : ParseModelUtils.getParseModelFromExpression("null");
  }
}
