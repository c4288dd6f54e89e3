package com.torneno.requirementscapture.datamodel.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One column of a table in the YAML data model: its type and its constraints, such as
 * "primary key" or "foreign key".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnDefinition {
    private String type;
    /**
     * Starts empty, so a column written without constraints reads as having none.
     */
    private List<String> constraints = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getConstraints() {
        return constraints;
    }

    public void setConstraints(List<String> constraints) {
        this.constraints = constraints == null ? new ArrayList<>() : new ArrayList<>(constraints);
    }

    public void addConstraint(String constraint) {
        this.constraints.add(constraint);
    }
}
