// Stand-in for the host platform's expression in its display and stored forms. The plans' expressions
// read the same in both forms, so it keeps the text; text that does not parse is refused.
package com.torneno.core.expr;

import com.torneno.exprdesigner.ParseModelUtils;

public final class Expression {
  private final String text;

  private Expression(String text) {
    ParseModelUtils.getParseModelFromExpression(text);
    this.text = text;
  }

  public static Expression fromDisplayForm(String displayForm) {
    return new Expression(displayForm);
  }

  public static Expression fromStoredForm(String storedForm) {
    return new Expression(storedForm);
  }

  public String getEvaluableExpression() {
    return text;
  }

  public String getDisplayExpression() {
    return text;
  }
}
