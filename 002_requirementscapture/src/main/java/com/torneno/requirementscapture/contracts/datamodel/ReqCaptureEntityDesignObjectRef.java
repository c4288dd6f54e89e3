/*
 * A design object uuid and its type qname, attached to an entity by the entity_id column that
 * ReqCaptureEntity maps; the ref keeps no reference to its entity.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A design object (such as a record type) linked to a data model entity.
 */
@Entity
@Table(name = "req_cap_entity_do_ref")
public class ReqCaptureEntityDesignObjectRef {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "design_object_uuid")
  private String designObjectUuid;

  @Column(name = "design_object_type_qname")
  private String designObjectTypeQname;

  /**
   * The no-argument constructor lets JPA build loaded rows.
   */
  public ReqCaptureEntityDesignObjectRef() {
  }

  /**
   * Copies only the two values from the DTO; the id stays null, so saving inserts a new row.
   */
  public ReqCaptureEntityDesignObjectRef(ReqCaptureEntityDesignObjectRefDto dto) {
    this.designObjectUuid = dto.designObjectUuid();
    this.designObjectTypeQname = dto.designObjectTypeQname();
  }

  public String getDesignObjectUuid() {
    return designObjectUuid;
  }

  public void setDesignObjectUuid(String designObjectUuid) {
    this.designObjectUuid = designObjectUuid;
  }

  public String getDesignObjectTypeQname() {
    return designObjectTypeQname;
  }

  public void setDesignObjectTypeQname(String designObjectTypeQname) {
    this.designObjectTypeQname = designObjectTypeQname;
  }
}
