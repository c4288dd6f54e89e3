/*
 * Links each requirements node kind to the parse model name that identifies it. getParseModelName
 * gives the name used when matching nodes. fromParseModel does the reverse by scanning every
 * constant and throws IllegalArgumentException when no name matches.
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.data.parsemodel.ParseModel;

public enum ObjectType {
  ACTIVITY("expd_discopod_requirements_datamodel_activity"),
  STEP("expd_discopod_requirements_datamodel_step"),
  ACTION("expd_discopod_requirements_datamodel_action");

  private final String parseModelName;

  ObjectType(String parseModelName) {
    this.parseModelName = parseModelName;
  }

  public String getParseModelName() {
    return parseModelName;
  }

  public static ObjectType fromParseModel(ParseModel<?> parseModel) {
    String name = parseModel.getName();
    for (ObjectType objectType : ObjectType.values()) {
      if (objectType.parseModelName.equals(name)) {
        return objectType;
      }
    }
    throw new IllegalArgumentException("No object type found for parse model name: " + name);
  }
}
