package com.torneno.requirementscapture.contracts.persona;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A persona of a requirements capture. Gson writes and reads it by its field names (plan personas,
 * export and import), so it holds no reference back to the capture, only the capture's id.
 */
@Entity
@Table(name = "req_capture_persona")
public class Persona {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "uuid")
  private String uuid = UUID.randomUUID().toString();

  @Column(name = "requirements_capture_id")
  private Long requirementsCaptureId;

  @Column(name = "name")
  private String name;

  @Column(name = "description")
  private String description;

  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @JoinColumn(name = "persona_id", nullable = false)
  @Fetch(FetchMode.SUBSELECT)
  private List<PersonaDesignObjectRef> designObjectRefs = new ArrayList<>();

  public Persona name(String name) {
    this.name = name;
    return this;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setRequirementsCaptureId(Long requirementsCaptureId) {
    this.requirementsCaptureId = requirementsCaptureId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<PersonaDesignObjectRef> getDesignObjectRefs() {
    return designObjectRefs;
  }

  /**
   * Refills the mapped list rather than replacing it (orphan removal tracks that list). A ref whose
   * id is already held is applied to the held object, so the session never sees two objects for one
   * row. The argument may be the held list itself.
   */
  public void setDesignObjectRefs(List<PersonaDesignObjectRef> refs) {
    List<PersonaDesignObjectRef> kept = new ArrayList<>();
    for (PersonaDesignObjectRef ref : refs) {
      PersonaDesignObjectRef held = designObjectRefs.stream()
          .filter(r -> r.getId() != null && r.getId().equals(ref.getId()))
          .findFirst()
          .orElse(ref);
      held.setDesignObjectUuid(ref.getDesignObjectUuid());
      held.setDesignObjectQName(ref.getDesignObjectQName());
      kept.add(held);
    }
    designObjectRefs.clear();
    designObjectRefs.addAll(kept);
  }

  /**
   * Personas are equal when a user would see them as the same: name, description and referenced
   * design objects. Ids and uuids are left out, so a capture compares equal to its own export.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Persona)) {
      return false;
    }
    Persona that = (Persona) o;
    return Objects.equals(name, that.name)
        && Objects.equals(description, that.description)
        && designObjectUuids().equals(that.designObjectUuids());
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, description, designObjectUuids());
  }

  private Set<String> designObjectUuids() {
    return designObjectRefs == null ? Set.of()
        : designObjectRefs.stream().map(PersonaDesignObjectRef::getDesignObjectUuid).collect(Collectors.toSet());
  }
}
