package com.torneno.requirementscapture.contracts.persona;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A design object (a group) that a persona refers to. Mapped through its accessors, so the id
 * field can be transient for Gson: an exported persona carries no row ids, and an imported ref is
 * inserted as a new row instead of overwriting whatever row has its old id.
 */
@Entity
@Table(name = "req_capture_persona_do_ref")
public class PersonaDesignObjectRef {

  private transient Long id;
  private String designObjectUuid;
  private String designObjectQName;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Column(name = "design_object_uuid")
  public String getDesignObjectUuid() {
    return designObjectUuid;
  }

  public void setDesignObjectUuid(String designObjectUuid) {
    this.designObjectUuid = designObjectUuid;
  }

  @Column(name = "design_object_qname")
  public String getDesignObjectQName() {
    return designObjectQName;
  }

  public void setDesignObjectQName(String designObjectQName) {
    this.designObjectQName = designObjectQName;
  }
}
