/*
 * Validates one parse model argument for requirements capture. A null or null-valued argument
 * returns TRUE at once. Otherwise the value is converted to a ParseModel and checked by
 * Validations.validateReqCaptureModel, and a non-null error pair becomes the thrown message. A
 * valid model also returns TRUE, so callers see either TRUE or an exception.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.ParseModelUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * A function for validating that a parse model has the structure expected for requirements capture.
 * Throws an issued exception describing the first structural error found.
 */
public class ValidateParseModel extends Function {

  public static final String FN_NAME = "requirements_capture_validateParseModel_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);

    Value<?> parseModelValue = value[0];
    if (parseModelValue == null || parseModelValue.isNull()) {
      // nulls don't need to be validated
      return Value.TRUE;
    }

    ParseModel<?> parseModel = ParseModelUtils.getParseModelFromValue(parseModelValue);
    ImmutablePair<Validations.ErrorCode, String> error = Validations.validateReqCaptureModel(parseModel);
    if (error != null) {
      throw new IssuedException(formatErrorMessage(error.getLeft().toString(), error.getRight()));
    }

    return Value.TRUE;
  }

  private static String formatErrorMessage(String errorType, String errorText) {
    // Joins the error type and text with the function name between fixed delimiters. For example,
    // STRUCTURE_IS_NOT_LIST with "Requirements must be a list..." gives
    // "$$$STRUCTURE_IS_NOT_LIST|||Requirements must be a
    // list...|||requirements_capture_validateParseModel_internal|||$$$".
    return "$$$" + errorType + "|||" + errorText + "|||" + ValidateParseModel.FN_NAME + "|||$$$";
  }
}
