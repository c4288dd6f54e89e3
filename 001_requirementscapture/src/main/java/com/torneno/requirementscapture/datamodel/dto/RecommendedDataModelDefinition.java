/*
 * Root object that the data-model processor serializes to YAML, holding tables keyed by name and a
 * list of relationships. Each setter copies its input into an unmodifiable collection, and the
 * table copy keeps insertion order through LinkedHashMap. A null input becomes an empty
 * collection, so the getters never return null, and later changes to the caller's map or list do
 * not show through.
 */
package com.torneno.requirementscapture.datamodel.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecommendedDataModelDefinition {
    /**
     * Empty until setTables runs, so YAML without tables: (or relationships:) reads as none.
     */
    private Map<String, TableDefinition> tables = Collections.emptyMap();
    private List<RelationshipDefinition> relationships = Collections.emptyList();

    public Map<String, TableDefinition> getTables() {
        return Collections.unmodifiableMap(this.tables);
    }

    public void setTables(Map<String, TableDefinition> tables) {
        if (tables == null) {
            this.tables = Collections.emptyMap();
        } else {
            this.tables = Collections.unmodifiableMap(new LinkedHashMap<>(tables));
        }
    }

    public List<RelationshipDefinition> getRelationships() {
        return Collections.unmodifiableList(this.relationships);
    }

    public void setRelationships(List<RelationshipDefinition> relationships) {
        if (relationships == null) {
            this.relationships = Collections.emptyList();
        } else {
            this.relationships = Collections.unmodifiableList(new ArrayList<>(relationships));
        }
    }
}
