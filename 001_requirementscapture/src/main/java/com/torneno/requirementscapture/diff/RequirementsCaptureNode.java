/*
 * Pairs a node id with its field map. The map is kept as passed, not copied, so later changes to
 * it stay visible.
 */
package com.torneno.requirementscapture.diff;

import java.util.Map;

class RequirementsCaptureNode {
  private String nodeId;
  private Map<String, Object> fields;

  public RequirementsCaptureNode(String nodeId, Map<String, Object> fields) {
    this.nodeId = nodeId;
    this.fields = fields;
  }

  public String getNodeId() {
    return this.nodeId;
  }

  public Map<String, Object> getFields() {
    return this.fields;
  }
}
