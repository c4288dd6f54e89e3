/*
 * Builds a map of new, active UX plan components, one for each requested key, from a component
 * registry passed in as a map. eval walks the key list, reads each key's definition from the
 * registry, and calls initComponentValues to turn the definition's configuration into a values map
 * whose entries start empty. Nested fields get an empty order list and an empty values map, and
 * every other field gets null. The result is keyed by the requested component keys, in request
 * order.
 */
package com.torneno.requirementscapture.uxdesign.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.UXPlanFieldDefinitionType;
import com.torneno.type.cdt.value.UXPlanComponent;
import com.torneno.type.cdt.value.UXPlanComponentDefinition;
import com.torneno.type.cdt.value.UXPlanFieldDefinition;
import com.torneno.type.cdt.value.UXPlanNestedFields;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

@SuppressFBWarnings("EI_EXPOSE_REP")
public class InitEmptyComponentsFn extends Function {
  public static final String FN_NAME = "requirements_capture_initEmptyComponents_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final int MIN_PARAMS = 2;
  public static final int MAX_PARAMS = 2;

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
    check(params, MIN_PARAMS, MAX_PARAMS);

    // The first argument is the list of component keys to create; the second is the registry map
    // from each key to its component definition.
    String[] componentKeys = Type.LIST_OF_STRING.castStorage(params[0], context);
    ImmutableDictionary componentRegistry = Type.MAP.castStorage(params[1], context);

    List<String> keys = new ArrayList<>();
    List<Value> values = new ArrayList<>();
    for (String componentKey : componentKeys) {
      // Any Throwable raised while building a key's component is rethrown as
      // IllegalArgumentException naming only that key, so one bad key fails the whole call.
      try {
        UXPlanComponentDefinition definition = new UXPlanComponentDefinition(componentRegistry.get(componentKey));
        UXPlanComponent component = new UXPlanComponent();
        component.setId(definition.getId());
        component.setActive(true);
        component.setValues(initComponentValues(Type.MAP.castStorage(definition.getConfiguration(), context)));
        values.add(component.toValue());
        // The key is added only after its component value, which keeps keys and values aligned by
        // index.
        keys.add(componentKey);
      } catch (Throwable e) {
        throw new IllegalArgumentException("Component with id [%s] is not defined as a valid UX Plan component in the registry.".formatted(componentKey));
      }
    }

    return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
  }

  /**
   * Maps each configuration entry to its field definition and uses the definition's own key, not
   * the configuration key, as the output key. Example: a NESTED field "address" and a plain field
   * "name" give a nested value with an empty order and empty values for address, and null for
   * name.
   */
  private Value initComponentValues(ImmutableDictionary configuration) {
    List<String> keys = new ArrayList<>();
    List<Value> values = new ArrayList<>();

    for (String configKey : configuration.keys()) {
      UXPlanFieldDefinition fieldDef = new UXPlanFieldDefinition(configuration.get(configKey));
      keys.add(fieldDef.getKey());

      if (fieldDef.getType() == UXPlanFieldDefinitionType.NESTED) {
        UXPlanNestedFields nested = new UXPlanNestedFields();
        nested.setOrder(new ArrayList<>());
        nested.setValues(Type.MAP.valueOf(ImmutableDictionary.empty()));
        values.add(nested.toValue());
      } else {
        values.add(Value.getNull());
      }
    }

    return Type.MAP.valueOf(new ImmutableDictionary(keys, values));
  }
}
