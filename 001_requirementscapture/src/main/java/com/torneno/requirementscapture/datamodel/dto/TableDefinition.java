/*
 * Holds a table's columns by name and controls how Jackson writes the table. Because toYamlFormat
 * is the @JsonValue, the table serializes as a single columns map, with ID first and the remaining
 * keys in order. Unknown properties are ignored on reading.
 */
package com.torneno.requirementscapture.datamodel.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The columns here are stored as an immutable copy.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableDefinition {
    private Map<String, ColumnDefinition> columns;

    public Map<String, ColumnDefinition> getColumns() {
        return Collections.unmodifiableMap(this.columns);
    }

    public void setColumns(Map<String, ColumnDefinition> columns) {
        // Map.copyOf throws NullPointerException for a null map or for any null key or value.
        this.columns = Map.copyOf(columns);
    }

    @JsonValue
    public Map<String, Object> toYamlFormat() {
        // Keys compare case-sensitively, so the columns {name, ID, Zip} come out as ID, Zip, name.
        Map<String, ColumnDefinition> sortedColumns = columns.entrySet().stream()
            .sorted((e1, e2) -> {
                // "ID" column always at the top
                if ("ID".equals(e1.getKey())) return -1;
                if ("ID".equals(e2.getKey())) return 1;
                // Everything else alphabetically
                return e1.getKey().compareTo(e2.getKey());
            })
            .collect(LinkedHashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), HashMap::putAll);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("columns", sortedColumns);
        return result;
    }
}
