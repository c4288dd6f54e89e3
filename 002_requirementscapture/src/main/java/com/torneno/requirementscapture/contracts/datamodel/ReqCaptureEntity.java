/*
 * One data model entity of a requirements capture. It points to its capture through the required
 * requirements_capture_id column. It owns its attributes and design object refs through an
 * entity_id column on their tables, so those children hold no reference back to it. Both child
 * sets load eagerly and cascade every operation, and a child taken out of either set is deleted.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A data model entity of a requirements capture. It owns its attributes and design object refs:
 * what is removed from those sets is deleted.
 */
@Entity
@Table(name = "req_capture_entity")
public class ReqCaptureEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * A uuid distinct from the generated row id.
   */
  @Column(name = "uuid")
  private String uuid;

  @Column(name = "name")
  private String name;

  /**
   * This side writes the foreign key for RequirementsCapture.entities, and it may not be null when
   * the entity is saved.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "requirements_capture_id", nullable = false)
  private RequirementsCapture requirementsCapture;

  /**
   * Unidirectional: the parent writes entity_id into each attribute row, and the column is not
   * nullable, so an attribute cannot exist without its entity.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @JoinColumn(name = "entity_id", nullable = false)
  @Fetch(FetchMode.SUBSELECT)
  private Set<ReqCaptureEntityAttribute> attributes = new HashSet<>();

  /**
   * Mapped the same way as the attributes, through entity_id on the ref table.
   */
  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @JoinColumn(name = "entity_id", nullable = false)
  @Fetch(FetchMode.SUBSELECT)
  private Set<ReqCaptureEntityDesignObjectRef> designObjectRefs = new HashSet<>();

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RequirementsCapture getRequirementsCapture() {
    return requirementsCapture;
  }

  /**
   * Must be set before the first save, and must match the capture whose entities set holds this
   * entity.
   */
  public void setRequirementsCapture(RequirementsCapture requirementsCapture) {
    this.requirementsCapture = requirementsCapture;
  }

  public Set<ReqCaptureEntityAttribute> getAttributes() {
    return attributes;
  }

  public void setAttributes(Set<ReqCaptureEntityAttribute> attributes) {
    this.attributes = attributes;
  }

  public Set<ReqCaptureEntityDesignObjectRef> getDesignObjectRefs() {
    return designObjectRefs;
  }

  public void setDesignObjectRefs(Set<ReqCaptureEntityDesignObjectRef> designObjectRefs) {
    this.designObjectRefs = designObjectRefs;
  }
}
