/*
 * Mutable result holder for a data-model retrieval. It carries a status, a completeness flag, the
 * current entities, the entities with suggested changes, the prompt output, a changes-applied flag
 * and an error title and description. The two entity lists are final and have no setters, so they
 * are fixed when the object is built. The scalar fields can be changed through setters. Each list
 * getter returns a fresh ArrayList copy, so a caller that edits the returned list never changes
 * the holder.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.requirementscapture.callllm.ResponseStatus;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataModelRetrieveResponseDto {
    private ResponseStatus status;
    private boolean complete;
    /**
     * Final lists: the no-arg constructor leaves both empty for the object's whole life.
     */
    private final List<ReqCaptureEntityDto> entities;
    private final List<ReqCaptureEntityDto> entityAndSuggestedChanges;
    private String errorTitle;
    private String errorDesc;
    private String promptOutput;
    private boolean changesApplied;

    /**
     * Defaults: empty lists and empty strings, changesApplied false, complete false and status
     * null.
     */
    public DataModelRetrieveResponseDto() {
        this.entities = Collections.emptyList();
        this.entityAndSuggestedChanges = Collections.emptyList();
        this.errorDesc = "";
        this.errorTitle="";
        this.promptOutput = "";
        this.changesApplied = false;
    }

    /**
     * Success form: delegates with an empty error title and description.
     */
    public DataModelRetrieveResponseDto(ResponseStatus status, boolean complete, List<ReqCaptureEntityDto> entities, List<ReqCaptureEntityDto> entityAndSuggestedChanges,
                                        String promptOutput, boolean changesApplied) {
        this(status, complete, entities, entityAndSuggestedChanges, promptOutput, changesApplied, "", "");
    }

    public DataModelRetrieveResponseDto(ResponseStatus status, boolean complete, List<ReqCaptureEntityDto> entities,
                                        List<ReqCaptureEntityDto> entityAndSuggestedChanges,
                                        String promptOutput, boolean changesApplied, String errorTitle,
                                        String errorDesc) {
        this.status = status;
        this.complete = complete;
        // A null list becomes an empty list. Otherwise the caller's list is wrapped as a read-only
        // view rather than copied, so later changes the caller makes to its own list still show
        // through.
        this.entities = entities != null?
                Collections.unmodifiableList(entities):
                Collections.emptyList();
        this.entityAndSuggestedChanges = entityAndSuggestedChanges != null?
                Collections.unmodifiableList(entityAndSuggestedChanges):
                Collections.emptyList();
        // Strings are stored as given, so unlike the no-arg constructor these fields can hold
        // null.
        this.promptOutput = promptOutput;
        this.changesApplied = changesApplied;
        this.errorTitle = errorTitle;
        this.errorDesc = errorDesc;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Makes a new copy on every call, so two calls return separate lists with equal contents.
     */
    public List<ReqCaptureEntityDto> getEntities() {
        return entities != null ? new ArrayList<>(entities) : Collections.emptyList();
    }

    public List<ReqCaptureEntityDto> getEntityAndSuggestedChanges() {
        return entityAndSuggestedChanges != null ?
                new ArrayList<>(entityAndSuggestedChanges): Collections.emptyList();
    }

    public String getPromptOutput() {
        return promptOutput;
    }

    public void setPromptOutput(String promptOutput) {
        this.promptOutput = promptOutput;
    }

    public boolean getChangesApplied() {
        return changesApplied;
    }

    public void setChangesApplied(boolean changesApplied) {
        this.changesApplied = changesApplied;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    /**
     * The prompt output is printed without quotes, while the error title and description are
     * wrapped in single quotes.
     */
    @Override
    public String toString() {
        return "DataModelRetrieveResponseDto{" +
                "status=" + status +
                ", complete=" + complete +
                ", entities=" + entities +
                ", entityAndSuggestedChanges=" + entityAndSuggestedChanges +
                ", promptOutput=" + promptOutput +
                ", changesApplied=" + changesApplied +
                ", errorTitle='" + errorTitle + '\'' +
                ", errorDesc='" + errorDesc + '\'' +
                '}';
    }


}
