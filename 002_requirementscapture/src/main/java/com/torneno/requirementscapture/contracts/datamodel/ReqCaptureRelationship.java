/*
 * A typed link between two attributes, stored as the required source_attribute_id and
 * target_attribute_id columns. The source attribute's outbound set owns the link: it cascades
 * every operation and deletes links taken out of it. The target's inbound set only cascades
 * removal.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A relationship from a source attribute to a target attribute. A new one has a random uuid.
 */
@Entity
@Table(name = "req_cap_entity_relationship")
public class ReqCaptureRelationship {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Filled with a random uuid when the object is built; for a loaded row, JPA then sets the stored
   * value over it.
   */
  @Column(name = "uuid")
  private String uuid = UUID.randomUUID().toString();

  /**
   * Stored by constant name, so renaming a constant leaves existing rows unreadable as that
   * constant.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "type")
  private ReqCaptureRelationshipType type;

  /**
   * Maps ReqCaptureEntityAttribute.outboundRelationships, which deletes this link when it is taken
   * out of that set.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "source_attribute_id", nullable = false)
  private ReqCaptureEntityAttribute sourceAttribute;

  /**
   * Maps ReqCaptureEntityAttribute.inboundRelationships, so deleting the target attribute deletes
   * this link too.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "target_attribute_id", nullable = false)
  private ReqCaptureEntityAttribute targetAttribute;

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public ReqCaptureRelationshipType getType() {
    return type;
  }

  public void setType(ReqCaptureRelationshipType type) {
    this.type = type;
  }

  public ReqCaptureEntityAttribute getSourceAttribute() {
    return sourceAttribute;
  }

  public void setSourceAttribute(ReqCaptureEntityAttribute sourceAttribute) {
    this.sourceAttribute = sourceAttribute;
  }

  public ReqCaptureEntityAttribute getTargetAttribute() {
    return targetAttribute;
  }

  public void setTargetAttribute(ReqCaptureEntityAttribute targetAttribute) {
    this.targetAttribute = targetAttribute;
  }
}
