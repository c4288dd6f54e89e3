/*
 * Collects every "id" value found in a parse model and returns them as a list of strings. The
 * argument is first cast to the parse model type chosen through the feature toggle client.
 * Utils.findAllValues then walks it with the keys "id" and "ruleinput" and feeds each found value
 * to a consumer that appends its toString() form.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.features.FeatureToggleClient;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@SuppressFBWarnings({"EI_EXPOSE_REP2", "SE_NO_SERIALVERSIONID"})
public class FindAllIds extends Function {
  // Only consulted to pick the parse model type; transient, so it is left out of serialisation.
  private final transient FeatureToggleClient featureToggleClient;
  public static final String FN_NAME = "requirements_capture_findAllIds_internal";

  public FindAllIds (FeatureToggleClient featureToggleClient) { this.featureToggleClient = featureToggleClient; }
  public static final Id FN_ID = new Id(Domain.SYS, "requirements_capture_findAllIds_internal");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);

    // cast the parameter to the parse model type
    Type<Object> parseModelType = ParseModelUtils.getParseModelType(featureToggleClient);
    Value<?> parseModelCast = parseModelType.cast(value[0], context.getSession());

    // Set up the accumulator to populate with all found IDs
    List<String> ids = new ArrayList<>();
    // The list is filled by side effect, in the order findAllValues reports values.
    Consumer<Value> idsAccumulator = foundValue -> ids.add(foundValue.toString());

    // Call util to search record and accumulate IDs
    Utils.findAllValues((ValueFieldAddressable)parseModelCast.getValue(), "id", "ruleinput", idsAccumulator);

    return Type.LIST_OF_STRING.valueOf(ids.toArray(new String[0]));
  }
}
