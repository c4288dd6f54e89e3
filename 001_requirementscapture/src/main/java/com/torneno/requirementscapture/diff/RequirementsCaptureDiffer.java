/*
 * Turns two requirements captures of the same application into a RequirementsCaptureDiff. Each
 * capture's stored expression string is turned into a parse model and walked from the top:
 * activities, then their steps or actions, then the actions under steps, then each action's design
 * objects. Every node goes into one map keyed by its id, and parents hold only ordered lists of
 * child ids. A change inside a child therefore shows on the child's own node, while an added,
 * removed or reordered child shows on its parent. Any parse failure is logged at debug level and
 * that element is skipped rather than aborting the diff.
 */
package com.torneno.requirementscapture.diff;

import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.Expression;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.functions.ObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RequirementsCaptureDiffer {
  private static final Logger LOG =
      Logger.getLogger(RequirementsCaptureDiffer.class.getName());

  /**
   * The constructor is protected but always throws, so neither direct creation nor subclass
   * construction succeeds.
   */
  protected RequirementsCaptureDiffer() {
    throw new UnsupportedOperationException("I am a utility class");
  }

  public static RequirementsCaptureDiff getDiff(
      RequirementsCapture left, RequirementsCapture right) {
    // Both captures must be non-null here. Two null application uuids count as equal under
    // StringUtils.equals.
    if (!StringUtils.equals(left.getApplicationUuid(), right.getApplicationUuid())) {
      throw new RuntimeException("Not comparable");
    }

    Map<String, RequirementsCaptureNode> leftRcNodes = new HashMap<>();
    List<String> leftRcActivityIds = new ArrayList<>();
    parseRequirementsCaptureString(left, leftRcNodes, leftRcActivityIds);

    Map<String, RequirementsCaptureNode> rightRcNodes = new HashMap<>();
    List<String> rightRcActivityIds = new ArrayList<>();
    parseRequirementsCaptureString(right, rightRcNodes, rightRcActivityIds);
    return new RequirementsCaptureDiff(
        left.getPersonas(),
        leftRcNodes,
        leftRcActivityIds,
        left.getStatus(),
        right.getPersonas(),
        rightRcNodes,
        rightRcActivityIds,
        right.getStatus());
  }

  private static void parseRequirementsCaptureString(
      RequirementsCapture requirementsCapture,
      Map<String, RequirementsCaptureNode> rcNodes,
      List<String> rcActivityIds) {
    // A null capture or null string leaves the map and list empty, so every node on the other side
    // then shows up as added or removed.
    if (requirementsCapture == null || requirementsCapture.getRequirementsCaptureString() == null) {
      return;
    }

    // The stored form is converted to its display expression before being parsed into an eager
    // parse model.
    com.torneno.exprdesigner.EagerParseModel rcParseModel =
        ParseModelUtils.getParseModelFromExpression(
            com.torneno.core.expr.Expression.fromStoredForm(
                    requirementsCapture.getRequirementsCaptureString())
                .getDisplayExpression());

    rcParseModel
        .getChildren()
        .forEach(
            activity -> {
              // Only top-level children named as activities are used; all other children are
              // ignored.
              if (ObjectType.ACTIVITY.getParseModelName().equals(activity.getName())) {
                try {
                  // The id is read first, so an activity without an id is skipped entirely. An
                  // activity whose later fields fail to parse still keeps its id in this list but
                  // gets no node.
                  rcActivityIds.add(
                      activity.getChildByKey(ParseModelNodeType.ID.toString()).getValue());
                  parseActivity(activity, rcNodes);
                } catch (Exception e) {
                  LOG.debug("Exception parsing top level of requirements capture", e);
                }
              }
            });
  }

  private static void parseActivity(
      EagerParseModel activity, Map<String, RequirementsCaptureNode> rcNodes) {
    try {
      String activityId = activity.getChildByKey(ParseModelNodeType.ID.toString()).getValue();
      Map<String, Object> fields = new HashMap<>();

      List<String> stepsOrActionsIds = new ArrayList<>();

      fields.put("name", activity.getChildByKey("name").getValue());
      fields.put("description", activity.getChildByKey("description").getValue());
      // The empty list goes into the fields map first and is filled in place by the loop below, so
      // the stored node sees every id that is added.
      fields.put("stepsOrActions", stepsOrActionsIds);

      List<EagerParseModel> stepsOrActions = activity.getChildByKey("stepsOrActions").getChildren();

      stepsOrActions.forEach(
          stepOrAction -> {
            try {
              // The id is recorded before the type check, so children of other kinds still count
              // in the parent's order but get no node of their own.
              stepsOrActionsIds.add(
                  stepOrAction.getChildByKey(ParseModelNodeType.ID.toString()).getValue());
              if (ObjectType.STEP.getParseModelName().equals(stepOrAction.getName())) {
                parseStep(stepOrAction, rcNodes);
              } else if (ObjectType.ACTION.getParseModelName().equals(stepOrAction.getName())) {
                parseAction(stepOrAction, rcNodes);
              }
            } catch (Exception e) {
              LOG.debug("Exception while parsing stepsOrActions", e);
            }
          });

      RequirementsCaptureNode activityNode = new RequirementsCaptureNode(activityId, fields);
      // Children are put into the map before their parent. If an id repeats anywhere in the
      // capture, the later put replaces the earlier node.
      rcNodes.put(activityId, activityNode);
    } catch (Exception e) {
      LOG.debug("Exception while parsing activity", e);
    }
  }

  private static void parseStep(
      EagerParseModel step, Map<String, RequirementsCaptureNode> rcNodes) {
    try {
      String stepId = step.getChildByKey(ParseModelNodeType.ID.toString()).getValue();
      Map<String, Object> fields = new HashMap<>();

      List<String> actionIds = new ArrayList<>();

      fields.put("name", step.getChildByKey("name").getValue());
      fields.put("description", step.getChildByKey("description").getValue());
      fields.put("stepType", step.getChildByKey("stepType").getValue());
      fields.put("actions", actionIds);

      List<EagerParseModel> actions = step.getChildByKey("actions").getChildren();
      actions.forEach(
          action -> {
            try {
              // As with activities, the id is kept in the step's list even when the child is not
              // an action.
              actionIds.add(action.getChildByKey(ParseModelNodeType.ID.toString()).getValue());
              if (ObjectType.ACTION.getParseModelName().equals(action.getName())) {
                parseAction(action, rcNodes);
              }
            } catch (Exception e) {
              LOG.debug("Exception while parsing actions", e);
            }
          });

      RequirementsCaptureNode stepNode = new RequirementsCaptureNode(stepId, fields);
      rcNodes.put(stepId, stepNode);
    } catch (Exception e) {
      LOG.debug("Exception while parsing step", e);
    }
  }

  private static void parseAction(
      EagerParseModel action, Map<String, RequirementsCaptureNode> rcNodes) {
    try {
      String actionId = action.getChildByKey(ParseModelNodeType.ID.toString()).getValue();
      Map<String, Object> fields = new HashMap<>();

      List<String> designObjectIdentifiers = new ArrayList<>();

      fields.put("name", action.getChildByKey("name").getValue());
      fields.put("description", action.getChildByKey("description").getValue());
      fields.put("persona", action.getChildByKey("persona").getValue());
      fields.put("actionType", action.getChildByKey("actionType").getValue());
      fields.put("designObjects", designObjectIdentifiers);

      EagerParseModel designObjects = action.getChildByKey("designObjects");

      // Each design object is identified by its sorted child values joined with ":"
      designObjects
          .getChildren()
          .forEach(
              designObject -> {
                // Sorting makes the identifier independent of child order: child values "b" then
                // "a" give "a:b". The identifier list itself keeps the order of the design
                // objects.
                String doIdentifier =
                    designObject.getChildren().stream()
                        .map(EagerParseModel::getValue)
                        .sorted()
                        .collect(Collectors.joining(":"));
                designObjectIdentifiers.add(doIdentifier);
              });

      RequirementsCaptureNode actionNode = new RequirementsCaptureNode(actionId, fields);
      rcNodes.put(actionId, actionNode);
    } catch (Exception e) {
      LOG.debug("Exception while parsing action", e);
    }
  }
}
