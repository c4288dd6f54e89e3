// Stand-in for the host platform's configuration of a record list field, here a related-record user filter.
package com.torneno.record.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldCfg implements Serializable {
  private String name;
  private int sortOrderIndex;
  private int facetOrderIndex;
  private String sourceRef;
  private String description;
  /** The record type that shows this field. */
  private RecordTypeDefinition recordType;
  private List<String> facetOptions = new ArrayList<>();
  private boolean sortable;
  private boolean searchable;
  private boolean facet;
  private FacetType facetType;
  private boolean allowMultipleSelections;
  private boolean exclusiveFacet;
  private String facetLabelExpr;
  private String facetExpr;
  private String defaultOptionExpr;
  private String facetData;
  private String visibilityExpr;
  private String uuid;
  private String relatedRecordFieldUuid;
  private RelatedRecordUserFilterSort relatedRecordUserFilterSort;

  public void setName(String name) {
    this.name = name;
  }

  public void setSortOrderIndex(int sortOrderIndex) {
    this.sortOrderIndex = sortOrderIndex;
  }

  public void setFacetOrderIndex(int facetOrderIndex) {
    this.facetOrderIndex = facetOrderIndex;
  }

  public void setSourceRef(String sourceRef) {
    this.sourceRef = sourceRef;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setRecordType(RecordTypeDefinition recordType) {
    this.recordType = recordType;
  }

  public void setFacetOptions(List<String> facetOptions) {
    this.facetOptions = facetOptions == null ? new ArrayList<>() : new ArrayList<>(facetOptions);
  }

  public void setSortable(boolean sortable) {
    this.sortable = sortable;
  }

  public void setSearchable(boolean searchable) {
    this.searchable = searchable;
  }

  public void setFacet(boolean facet) {
    this.facet = facet;
  }

  public void setFacetType(FacetType facetType) {
    this.facetType = facetType;
  }

  public void setAllowMultipleSelections(boolean allowMultipleSelections) {
    this.allowMultipleSelections = allowMultipleSelections;
  }

  public void setExclusiveFacet(boolean exclusiveFacet) {
    this.exclusiveFacet = exclusiveFacet;
  }

  public void setFacetLabelExpr(String facetLabelExpr) {
    this.facetLabelExpr = facetLabelExpr;
  }

  public void setFacetExpr(String facetExpr) {
    this.facetExpr = facetExpr;
  }

  public void setDefaultOptionExpr(String defaultOptionExpr) {
    this.defaultOptionExpr = defaultOptionExpr;
  }

  public void setFacetData(String facetData) {
    this.facetData = facetData;
  }

  public void setVisibilityExpr(String visibilityExpr) {
    this.visibilityExpr = visibilityExpr;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setRelatedRecordFieldUuid(String relatedRecordFieldUuid) {
    this.relatedRecordFieldUuid = relatedRecordFieldUuid;
  }

  public void setRelatedRecordUserFilterSort(RelatedRecordUserFilterSort relatedRecordUserFilterSort) {
    this.relatedRecordUserFilterSort = relatedRecordUserFilterSort;
  }
}
