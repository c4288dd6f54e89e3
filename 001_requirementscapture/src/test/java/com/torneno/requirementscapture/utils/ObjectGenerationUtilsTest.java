/*
 * Checks that selected workflow names become record action keys: create and update fold into
 * createOrUpdate only when both are chosen, and results come in the fixed order createOrUpdate,
 * delete, summary.
 */
package com.torneno.requirementscapture.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ObjectGenerationUtilsTest {

  @Test
  void actionKeysCollapseCreateAndUpdateInAFixedOrderInAMutableList() {
    assertEquals(List.of("createOrUpdate", "delete", "summary"),
        ObjectGenerationUtils.getRecordActionKeysForSelectedWorkflows(List.of("summary", "delete", "update", "create")));
    assertEquals(List.of("create"), ObjectGenerationUtils.getRecordActionKeysForSelectedWorkflows(Set.of("create", "other")));
    assertEquals(List.of("update", "summary"), ObjectGenerationUtils.getRecordActionKeysForSelectedWorkflows(List.of("summary", "update")));
    // Matching is case-sensitive, so "Create" gives nothing, and unknown names like "other" are
    // dropped.
    assertEquals(List.of(), ObjectGenerationUtils.getRecordActionKeysForSelectedWorkflows(List.of("Create")));
    List<String> keys = ObjectGenerationUtils.getRecordActionKeysForSelectedWorkflows(List.of("delete", "summary"));
    // Removing from the result proves the list is mutable.
    keys.remove("summary");
    assertEquals(List.of("delete"), keys);
  }
}
