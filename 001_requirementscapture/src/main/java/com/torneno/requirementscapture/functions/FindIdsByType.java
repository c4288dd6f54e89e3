/*
 * Walks a requirements parse model and sorts the ids it finds into four lists: activities, steps,
 * actions, and activities with no steps or actions. Only the root's children are scanned for
 * activities. Each activity's stepsOrActions children are either steps, whose own actions are read
 * next, or actions, which are read directly. The result maps the four fixed keys to string lists.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.ParseModelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindIdsByType extends Function {
  public static final String FN_NAME = "findIdsByType";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1);

    final Value parseModelValue = value[0];

    // A null argument skips the walk, so the result still holds all four keys, each with an empty
    // list.
    ParseModel<?> parseModel = parseModelValue.isNull() ? null : ParseModelUtils.getParseModelFromValue(parseModelValue);

    Map<String, List<String>> allIds = new HashMap<>();

    // Seeding all four keys up front means the result always has them and the add calls below
    // always find a list.
    allIds.put("ACTIVITY_IDS", new ArrayList<>());
    allIds.put("STEP_IDS", new ArrayList<>());
    allIds.put("ACTION_IDS", new ArrayList<>());
    allIds.put("EMPTY_ACTIVITY_IDS", new ArrayList<>());

    if (parseModel != null) {
      ValueFieldAddressable rcRecord = (ValueFieldAddressable) parseModel.toValue().getValue();

      // Loop through potential activities array
      ValueFieldAddressable[] activities = (ValueFieldAddressable[]) Devariant.devariant(rcRecord.getValue("children")).getValue();

      parseActivities(activities, allIds);
    }

    Map<String, Value> allIdsValueMap = new HashMap<>();
    allIds.forEach((key, val) -> {
      Value idValues = Type.LIST_OF_STRING.valueOf(val.toArray(new String[0]));
      allIdsValueMap.put(key, idValues);
    });

    // Key order follows the HashMap, so callers should look lists up by key rather than by
    // position.
    return Type.MAP.valueOf(ImmutableDictionary.of(allIdsValueMap));
  }

  /**
   * Children whose name is not the activity parse model name are skipped. An activity id goes into
   * ACTIVITY_IDS and, when its stepsOrActions list is empty, also into EMPTY_ACTIVITY_IDS.
   */
  private void parseActivities(ValueFieldAddressable[] activities, Map<String, List<String>> allIds) {
    for (ValueFieldAddressable activity : activities) {
      if (ObjectType.ACTIVITY.getParseModelName()
          .equals(activity.getValue("name").getValue())) {
        ImmutableDictionary activityFields = (ImmutableDictionary) Devariant.devariant(activity.getValue("children")).getValue();

        // parse ID
        String activityId = parseIdField(activityFields);
        allIds.get("ACTIVITY_IDS").add(activityId);

        // parse stepsOrActions
        ValueFieldAddressable stepsOrActionsRecord = (ValueFieldAddressable) activityFields.getValue("stepsOrActions").getValue();
        ValueFieldAddressable[] stepsOrActionsArray = (ValueFieldAddressable[]) Devariant.devariant(stepsOrActionsRecord.getValue("children")).getValue();
        if (stepsOrActionsArray.length == 0) {
          allIds.get("EMPTY_ACTIVITY_IDS").add(activityId);
        } else {
          parseStepsOrActions(stepsOrActionsArray, allIds);
        }
      }
    }
  }

  /**
   * Entries that are neither a step nor an action are ignored; ids keep the order in which they
   * appear.
   */
  private void parseStepsOrActions(ValueFieldAddressable[] stepsOrActions, Map<String, List<String>> allIds) {
    for (ValueFieldAddressable stepOrAction : stepsOrActions) {
      if (ObjectType.STEP.getParseModelName().equals(stepOrAction.getValue("name").getValue())) {
        parseStep(stepOrAction, allIds);
      } else if (ObjectType.ACTION.getParseModelName().equals(stepOrAction.getValue("name").getValue())) {
        parseAction(stepOrAction, allIds);
      }
    }
  }

  /**
   * Adds the step's own id, then the ids of its actions; entries in its actions list that are not
   * actions are skipped.
   */
  private void parseStep(ValueFieldAddressable step, Map<String, List<String>> allIds) {
    ImmutableDictionary stepFields = (ImmutableDictionary) Devariant.devariant(step.getValue("children")).getValue();

    // parse ID
    allIds.get("STEP_IDS").add(parseIdField(stepFields));

    // parse actions
    ValueFieldAddressable actionsRecord = (ValueFieldAddressable) stepFields.getValue("actions").getValue();
    ValueFieldAddressable[] actions = (ValueFieldAddressable[]) Devariant.devariant(actionsRecord.getValue("children")).getValue();

    for (ValueFieldAddressable action : actions) {
      if (ObjectType.ACTION.getParseModelName().equals(action.getValue("name").getValue())) {
        parseAction(action, allIds);
      }
    }
  }

  private void parseAction(ValueFieldAddressable action, Map<String, List<String>> allIds) {
    ImmutableDictionary actionFields = (ImmutableDictionary) Devariant.devariant(action.getValue("children")).getValue();

    // parse ID
    allIds.get("ACTION_IDS").add(parseIdField(actionFields));
  }

  /**
   * The id is stored as a quoted literal, so the first and last characters are dropped: "\"act1\""
   * gives act1.
   */
  private String parseIdField(ImmutableDictionary fields) {
    ValueFieldAddressable idRecord = (ValueFieldAddressable) fields.getValue("id").getValue();
    String idLiteral = (String) idRecord.getValue("value").getValue();
    return idLiteral.substring(1, idLiteral.length() - 1);
  }
}
