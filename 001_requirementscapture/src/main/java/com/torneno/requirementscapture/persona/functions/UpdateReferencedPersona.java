/*
 * Renames a persona inside an expression parse model. It takes three arguments: the model as a CDT
 * value, the persona name to replace and the new name. The CDT is converted to an EagerParseModel,
 * the rename is handed to Utils, and the same model is converted back to a Value.
 */
package com.torneno.requirementscapture.persona.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.CdtToParseModelConverter;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.requirementscapture.functions.Utils;

public class UpdateReferencedPersona extends Function {

  public static final String FN_NAME = "requirements_capture_updateReferencedPersona_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value<?> eval(EvalPath path, Value[] parameters, AppianScriptContext context) {
    check(parameters, 3, 3);

    EagerParseModel parseModel = CdtToParseModelConverter.getInstance().create(parameters[0]);
    String targetPersonaName = parameters[1].toString();
    String newPersonaName = parameters[2].toString();

    // Any return value is ignored, so the rename must take effect on parseModel itself for it to
    // appear in the result.
    Utils.updateReferencedPersonasInParseModel(parseModel, targetPersonaName, newPersonaName);

    return parseModel.toValue();
  }
}
