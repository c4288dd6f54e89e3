/*
 * Pairs a list of generated record types, each described as a string-to-string map, with a boxed
 * Long SQL document id that may be null. Both are set in the constructor and can be replaced with
 * plain setters.
 */
package com.torneno.requirementscapture.contracts.objectgeneration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;

@SuppressFBWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class RecordTypeGenerationResult {

    // Stored by reference, so later changes to the caller's list or maps show through the getter.
    private List<Map<String, String>> generatedRecordTypes;
    private Long sqlDocumentId;

    public RecordTypeGenerationResult(List<Map<String, String>> generatedRecordTypes, Long sqlDocumentId) {
        this.generatedRecordTypes = generatedRecordTypes;
        this.sqlDocumentId = sqlDocumentId;
    }

    public List<Map<String, String>> getGeneratedRecordTypes() {
        return generatedRecordTypes;
    }

    public void setGeneratedRecordTypes(List<Map<String, String>> generatedRecordTypes) {
        this.generatedRecordTypes = generatedRecordTypes;
    }

    public Long getSqlDocumentId() {
        return sqlDocumentId;
    }

    public void setSqlDocumentId(Long sqlDocumentId) {
        this.sqlDocumentId = sqlDocumentId;
    }
}
