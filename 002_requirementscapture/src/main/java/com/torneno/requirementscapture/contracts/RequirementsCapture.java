/*
 * A JPA entity holding one application's requirements capture: its requirements as one large text
 * column, an edit status and two last-modified timestamps. Its data model entities are loaded
 * eagerly with it. Saves and deletes cascade to them, and an entity taken out of the set is
 * deleted. Personas are transient here, so JPA neither stores nor loads them with this row.
 */
package com.torneno.requirementscapture.contracts;

import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntity;
import com.torneno.requirementscapture.contracts.persona.Persona;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * The requirements capture of one application. Its data model entities are loaded with it and
 * saved and deleted through it. Personas live in their own table and are attached by the service.
 */
@Entity
@Table(name = "requirements_capture")
public class RequirementsCapture implements Serializable {
  /**
   * Needed because the class is Serializable.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Stored by constant name (EnumType.STRING), so renaming a constant leaves existing rows
   * unreadable as that constant.
   */
  public enum Status {
    NEW,
    EDITING
  }

  /**
   * Assigned by the database on insert (IDENTITY), so it is null until the first save.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "application_uuid")
  private String applicationUuid;

  /**
   * The whole requirements text sits in one large object column.
   */
  @Lob
  @Column(name = "requirements_capture_string")
  private String requirementsCaptureString;

  @Enumerated(EnumType.STRING)
  @Column(name = "status")
  private Status status;

  @Column(name = "req_capture_last_modified_ts")
  private Long reqCaptureLastModifiedTs;

  @Column(name = "data_model_last_modified_ts")
  private Long dataModelLastModifiedTs;

  /**
   * Transient: null until the caller sets it, and ignored by every save and load.
   */
  @Transient
  private Set<Persona> personas;

  /**
   * ReqCaptureEntity.requirementsCapture owns the foreign key. Each entity added here must point
   * back to this capture, or its required requirements_capture_id is empty. The SUBSELECT fetch
   * loads the entities of all captures in one query instead of one query per capture.
   */
  @OneToMany(mappedBy = "requirementsCapture", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @Fetch(FetchMode.SUBSELECT)
  private Set<ReqCaptureEntity> entities = new HashSet<>();

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getApplicationUuid() {
    return applicationUuid;
  }

  public void setApplicationUuid(String applicationUuid) {
    this.applicationUuid = applicationUuid;
  }

  public String getRequirementsCaptureString() {
    return requirementsCaptureString;
  }

  public void setRequirementsCaptureString(String requirementsCaptureString) {
    this.requirementsCaptureString = requirementsCaptureString;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public Long getReqCaptureLastModifiedTs() {
    return reqCaptureLastModifiedTs;
  }

  public void setReqCaptureLastModifiedTs(Long reqCaptureLastModifiedTs) {
    this.reqCaptureLastModifiedTs = reqCaptureLastModifiedTs;
  }

  public Long getDataModelLastModifiedTs() {
    return dataModelLastModifiedTs;
  }

  public void setDataModelLastModifiedTs(Long dataModelLastModifiedTs) {
    this.dataModelLastModifiedTs = dataModelLastModifiedTs;
  }

  public Set<Persona> getPersonas() {
    return personas;
  }

  public void setPersonas(Set<Persona> personas) {
    this.personas = personas;
  }

  public Set<ReqCaptureEntity> getEntities() {
    return entities;
  }

  /**
   * With orphan removal, Hibernate tracks the set it holds. On a loaded capture, change the
   * contents of getEntities() rather than passing in a different set.
   */
  public void setEntities(Set<ReqCaptureEntity> entities) {
    this.entities = entities;
  }
}
