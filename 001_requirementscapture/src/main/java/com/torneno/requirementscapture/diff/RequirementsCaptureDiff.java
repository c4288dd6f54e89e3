/*
 * Records the differences between two requirements captures, all computed once in the constructor
 * from already-parsed personas, node maps, activity id lists and statuses. Each of the persona,
 * activity id and status pairs stays null when both sides match, so callers test for null to
 * detect no change. Node differences are kept only for nodes whose field comparison found at least
 * one differing field.
 */
package com.torneno.requirementscapture.diff;

import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class RequirementsCaptureDiff {
  private Pair<Set<Persona>, Set<Persona>> personaDiff;
  private Pair<List<String>, List<String>> activityIdsDiff;
  private List<RequirementsCaptureNodeDiff> nodeDiffs;
  private Pair<RequirementsCapture.Status, RequirementsCapture.Status> statusDiff;

  public RequirementsCaptureDiff(
      Set<Persona> leftRcPersonas,
      Map<String, RequirementsCaptureNode> leftRcNodes,
      List<String> leftRcActivityIds,
      RequirementsCapture.Status leftStatus,
      Set<Persona> rightRcPersonas,
      Map<String, RequirementsCaptureNode> rightRcNodes,
      List<String> rightRcActivityIds,
      RequirementsCapture.Status rightStatus) {
    leftRcPersonas = leftRcPersonas == null ? new HashSet<>() : leftRcPersonas;
    rightRcPersonas = rightRcPersonas == null ? new HashSet<>() : rightRcPersonas;

    // Checking containment both ways compares the two persona collections as sets; for example {A}
    // against {A, B} fails the second check, so both sets are recorded.
    if (!leftRcPersonas.containsAll(rightRcPersonas)
        || !rightRcPersonas.containsAll(leftRcPersonas)) {
      this.personaDiff = Pair.of(leftRcPersonas, rightRcPersonas);
    }
    // Activity ids are compared as ordered lists, so a reordering alone counts as a change.
    if (!Objects.equals(leftRcActivityIds, rightRcActivityIds)) {
      this.activityIdsDiff = Pair.of(leftRcActivityIds, rightRcActivityIds);
    }
    if (!Objects.equals(leftStatus, rightStatus)) {
      this.statusDiff = Pair.of(leftStatus, rightStatus);
    }
    this.nodeDiffs = new ArrayList<>();
    // Unlike the personas, both node maps must be non-null here. The union of keys covers nodes
    // present on only one side, and the side that lacks a node is passed on as null.
    Set<String> allKeys = new HashSet<>(leftRcNodes.keySet());
    allKeys.addAll(rightRcNodes.keySet());

    allKeys.forEach(
        key -> {
          RequirementsCaptureNodeDiff diff =
              new RequirementsCaptureNodeDiff(key, leftRcNodes.get(key), rightRcNodes.get(key));
          if (!diff.getDiffFields().isEmpty()) {
            this.nodeDiffs.add(diff);
          }
        });
  }

  public List<RequirementsCaptureNodeDiff> getNodeDiffs() {
    // Callers get an immutable copy, so they cannot add or remove entries in this diff's node
    // list.
    return ImmutableList.copyOf(nodeDiffs);
  }

  public Pair<Set<Persona>, Set<Persona>> getPersonaDiff() {
    return personaDiff;
  }

  public Pair<List<String>, List<String>> getActivityIdsDiff() {
    return activityIdsDiff;
  }

  public Pair<RequirementsCapture.Status, RequirementsCapture.Status> getStatusDiff() {
    return statusDiff;
  }
}
