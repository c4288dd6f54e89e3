package com.torneno.requirementscapture.contracts.datamodel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * An attribute of a data model entity. A relationship is stored once, owned by its source
 * attribute: removing it from the outbound set deletes it. The inbound set only mirrors the
 * relationships that target this attribute; they are deleted with the attribute.
 */
@Entity
@Table(name = "req_cap_entity_attribute")
public class ReqCaptureEntityAttribute {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "uuid")
  private String uuid;

  @Column(name = "name")
  private String name;

  @Enumerated(EnumType.STRING)
  @Column(name = "type")
  private ReqCaptureEntityAttributeType type;

  @Column(name = "is_primary_key")
  private boolean primaryKey;

  @Column(name = "is_unique")
  private boolean unique;

  @Column(name = "sort_order")
  private int sortOrder;

  @OneToMany(mappedBy = "sourceAttribute", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  private Set<ReqCaptureRelationship> outboundRelationships = new HashSet<>();

  @OneToMany(mappedBy = "targetAttribute", cascade = CascadeType.REMOVE, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  private Set<ReqCaptureRelationship> inboundRelationships = new HashSet<>();

  protected ReqCaptureEntityAttribute() {
  }

  /**
   * Keeps the DTO's uuid, or makes one when it has none. Relationships are not taken from the DTO.
   */
  public ReqCaptureEntityAttribute(ReqCaptureEntityAttributeDto dto) {
    this.uuid = dto.uuid() != null ? dto.uuid().toString() : UUID.randomUUID().toString();
    this.name = dto.name();
    this.type = dto.type();
    this.primaryKey = dto.isPrimaryKey();
    this.unique = dto.isUnique();
    this.sortOrder = dto.sortOrder();
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ReqCaptureEntityAttributeType getType() {
    return type;
  }

  public void setType(ReqCaptureEntityAttributeType type) {
    this.type = type;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(boolean primaryKey) {
    this.primaryKey = primaryKey;
  }

  public boolean isUnique() {
    return unique;
  }

  public void setUnique(boolean unique) {
    this.unique = unique;
  }

  public int getSortOrder() {
    return sortOrder;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }

  public Set<ReqCaptureRelationship> getOutboundRelationships() {
    return outboundRelationships;
  }

  public Set<ReqCaptureRelationship> getInboundRelationships() {
    return inboundRelationships;
  }
}
