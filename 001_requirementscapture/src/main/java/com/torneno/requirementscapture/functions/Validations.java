/*
 * Checks that a requirements parse model has the nesting expected for requirements capture. The
 * top level must be a list whose first entry is an activity rule, and an activity holds steps or
 * actions under stepsOrActions. A step holds only actions under actions, and every activity, step
 * and action visited needs an id. Each check returns an error code with a message, or null when
 * valid, and every caller returns the first non-null result at once, so only the first problem is
 * reported. Rules are told apart by the name of their parse model node, compared with the three
 * data-model rule names.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.exceptions.KeyNotFoundException;

import java.util.Iterator;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.util.StringUtils;

public final class Validations {
  private static final String DATA_MODEL_ACTIVITY_NAME = "expd_discopod_requirements_datamodel_activity";
  private static final String DATA_MODEL_STEP_NAME = "expd_discopod_requirements_datamodel_step";
  private static final String DATA_MODEL_ACTION_NAME = "expd_discopod_requirements_datamodel_action";

  /**
   * The constant names double as the error type text that ValidateParseModel puts in its exception
   * message, so renaming one changes that message.
   */
  public enum ErrorCode {
    STRUCTURE_INVALID_TOP_LEVEL_RULE,
    STRUCTURE_IS_NOT_LIST,
    STRUCTURE_INVALID_ACTIVITY_MISSING_ID,
    STRUCTURE_INVALID_ACTIVITY_INSIDE_ACTIVITY,
    STRUCTURE_INVALID_ACTIVITY_CHILD,
    STRUCTURE_INVALID_ACTIVITY_MISSING_PARAMETERS,
    STRUCTURE_INVALID_STEP_MISSING_ID,
    STRUCTURE_INVALID_STEP_INSIDE_STEP,
    STRUCTURE_INVALID_ACTIVITY_INSIDE_STEP,
    STRUCTURE_INVALID_STEP_CHILD,
    STRUCTURE_INVALID_STEP_MISSING_PARAMETERS,
    STRUCTURE_INVALID_ACTION_MISSING_ID,
    STRUCTURE_INVALID_ACTION_MISSING_PARAMETERS,
  }

  private Validations() {

  }

  /**
   * An empty top-level list is valid. Any non-positional node, such as a single keyworded rule,
   * fails with STRUCTURE_IS_NOT_LIST.
   */
  public static ImmutablePair<ErrorCode, String> validateReqCaptureModel(ParseModel<?> parseModel) {
    if (parseModel.getType() == ParseModelNodeType.POSITIONAL) {
      if (!parseModel.hasChildren()) {
        return null;
      }

      // only the first rule at the top level is checked
      Iterator<?> iterator = parseModel.getChildren().iterator();
      if (iterator.hasNext()) {
        ParseModel<?> firstRule = (ParseModel<?>) iterator.next();
        // Constant-first equals keeps a null rule name on the error path, where it shows as "null"
        // in the message.
        if (DATA_MODEL_ACTIVITY_NAME.equals(firstRule.getName())) {
          return validateActivity(firstRule);
        } else {
          return ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_TOP_LEVEL_RULE, 
              "Invalid rule at top level of requirements: " + firstRule.getName());
        }
      }
    }
    
    return ImmutablePair.of(ErrorCode.STRUCTURE_IS_NOT_LIST, 
        "Requirements must be a list at the top level; instead found " + parseModel.getType());
  }

  private static ImmutablePair<ErrorCode, String> validateActivity(ParseModel<?> activity) {
    if (activity == null || activity.isNullVal()) {
      return ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_ACTIVITY_MISSING_PARAMETERS, "Activity is null");
    }
    // Unlike steps and actions, an activity with no parameters is reported before its id is read.
    if (!activity.hasChildren()) {
      return ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_ACTIVITY_MISSING_PARAMETERS, "Activity has no parameters");
    }
    ImmutablePair<ErrorCode, String> error = validateRequiredProperty(activity, "id",
        "Activity", ErrorCode.STRUCTURE_INVALID_ACTIVITY_MISSING_ID);
    if (error != null) {
      return error;
    }
    ParseModel<?> stepsOrActions;
    try {
      stepsOrActions = activity.getChild("stepsOrActions");
      if (stepsOrActions.getType() == ParseModelNodeType.LITERAL) {
        //no validation needed if stepsOrActions wasn't set
        return null;
      } else if (stepsOrActions.hasChildren()) {
          // Children are checked in order and the loop stops at the first failing one. For
          // example, [step with id "s1", action with no id] passes the step and returns
          // STRUCTURE_INVALID_ACTION_MISSING_ID with "Action has no \"id\" property". A
          // non-literal stepsOrActions with no children passes.
          for (ParseModel<?> stepOrAction : stepsOrActions.getChildren()) {
            String elementName = stepOrAction.getName();
            ImmutablePair<ErrorCode, String> result = null;
            if (DATA_MODEL_STEP_NAME.equals(elementName)) {
              result = validateStep(stepOrAction);
            } else if (DATA_MODEL_ACTION_NAME.equals(elementName)) {
              result = validateAction(stepOrAction);
            } else if (DATA_MODEL_ACTIVITY_NAME.equals(elementName)) {
              result = ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_ACTIVITY_INSIDE_ACTIVITY, 
                  "Activity is nested inside activity");
            } else {
              result = ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_ACTIVITY_CHILD, 
                  "Unexpected child under activity: " + elementName);
            }

            if (result != null) {
              return result;
            }
          }
      }
    } catch (KeyNotFoundException e) {
      //no validation needed if stepsOrActions wasn't set
      return null;
    }
    return null;
  }

  private static ImmutablePair<ErrorCode, String> validateStep(ParseModel<?> step) {
    if (step == null || step.isNullVal()) {
      return ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_STEP_MISSING_PARAMETERS, "Step is null");
    }
    ImmutablePair<ErrorCode, String> error = validateRequiredProperty(step, "id",
        "Step", ErrorCode.STRUCTURE_INVALID_STEP_MISSING_ID);
    if (error != null) {
      return error;
    }
    ParseModel<?> actions = null;
    try {
      actions = step.getChild("actions");
      if (actions.getType() == ParseModelNodeType.LITERAL) {
        //no validation needed if actions wasn't set
        return null;
      } else if (actions.hasChildren()) {
          // Same order and early return as the activity loop, but only actions are allowed here. A
          // nested step or activity gets its own code instead of the generic
          // STRUCTURE_INVALID_STEP_CHILD.
          for (ParseModel<?> action : actions.getChildren()) {
            String elementName = action.getName();
            ImmutablePair<ErrorCode, String> result = null;
            if (DATA_MODEL_ACTION_NAME.equals(elementName)) {
              result = validateAction(action);
            } else if (DATA_MODEL_STEP_NAME.equals(elementName)) {
              result = ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_STEP_INSIDE_STEP, 
                  "Step is nested inside step");
            } else if (DATA_MODEL_ACTIVITY_NAME.equals(elementName)) {
              result = ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_ACTIVITY_INSIDE_STEP, 
                  "Activity is nested inside step");
            } else {
              result = ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_STEP_CHILD, 
                  "Unexpected child under step: " + elementName);
            }

            if (result != null) {
              return result;
            }
          }
      }
    } catch (KeyNotFoundException e) {
      //no validation needed if actions wasn't set
      return null;
    }
    return null;
  }

  /**
   * Actions are leaves: only a non-empty id is required, and their other parameters are not
   * inspected.
   */
  private static ImmutablePair<ErrorCode, String> validateAction(ParseModel<?> action) {
    if (action == null || action.isNullVal()) {
      return ImmutablePair.of(ErrorCode.STRUCTURE_INVALID_ACTION_MISSING_PARAMETERS, "Action is null");
    }
    ImmutablePair<ErrorCode, String> error = validateRequiredProperty(action, "id",
        "Action", ErrorCode.STRUCTURE_INVALID_ACTION_MISSING_ID);
    if (error != null) {
      return error;
    }
    return null;
  }

  /**
   * Reports two cases differently. A missing key gives "<name> has no \"<property>\" property",
   * while a present key whose value is null or empty per StringUtils.hasLength gives "<name> has
   * no \"<property>\"". For example, a Step with id "" gives (STRUCTURE_INVALID_STEP_MISSING_ID,
   * "Step has no \"id\"").
   */
  private static ImmutablePair<ErrorCode, String> validateRequiredProperty(ParseModel<?> model, String property, String elementName,
                                                             ErrorCode errorCode) {
    String value = null;
    try {
      value = model.getChild(property).getValue();
      if (!StringUtils.hasLength(value)) {
        return ImmutablePair.of(errorCode, String.format("%s has no \"%s\"", elementName, property));
      }
    } catch (KeyNotFoundException e) {
      return ImmutablePair.of(errorCode, String.format("%s has no \"%s\" property", elementName, property));
    }
    return null;
  }
}
