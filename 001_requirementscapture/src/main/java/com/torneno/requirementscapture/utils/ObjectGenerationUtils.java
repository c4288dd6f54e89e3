/*
 * Turns the workflow options a user selected into the record action keys used for generation; only
 * the four option keys declared here are looked at.
 */
package com.torneno.requirementscapture.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ObjectGenerationUtils {

  public static final String CREATE_ACTION_KEY = "create";
  public static final String CREATE_OR_UPDATE_ACTION_KEY = "createOrUpdate";
  public static final String UPDATE_ACTION_KEY = "update";
  public static final String DELETE_ACTION_KEY = "delete";

  public static final String SUMMARY_VIEW_KEY = "summary";

  private ObjectGenerationUtils() {}

  /** Extract the record action keys out of the selected workflow options. */
  public static List<String> getRecordActionKeysForSelectedWorkflows(Collection<String> selectedWorkflows) {
    List<String> actionKeys = new ArrayList<>();

    // Output order is fixed no matter how the collection is ordered: the create/update key first,
    // then delete, then summary. For example, {"delete","update","create"} gives
    // ["createOrUpdate","delete"], {"summary","update"} gives ["update","summary"], and an empty
    // selection gives an empty list.
    if (selectedWorkflows.contains(CREATE_ACTION_KEY) && selectedWorkflows.contains(UPDATE_ACTION_KEY)) {
      actionKeys.add(CREATE_OR_UPDATE_ACTION_KEY);
    } else if (selectedWorkflows.contains(CREATE_ACTION_KEY)) {
      actionKeys.add(CREATE_ACTION_KEY);
    } else if (selectedWorkflows.contains(UPDATE_ACTION_KEY)) {
      actionKeys.add(UPDATE_ACTION_KEY);
    }

    if (selectedWorkflows.contains(DELETE_ACTION_KEY)) {
      actionKeys.add(DELETE_ACTION_KEY);
    }

    if (selectedWorkflows.contains(SUMMARY_VIEW_KEY)) {
      actionKeys.add(SUMMARY_VIEW_KEY);
    }
    return actionKeys;

  }

}
