/*
 * Holds one link from a UX plan screen to a design object, by the object's uuid and its QName. The
 * screen_id column is not mapped here: ReqCaptureUxPlanScreen fills it through the join column of
 * its refs list.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A design object (an interface) linked to a UX plan screen.
 */
@Entity
@Table(name = "req_cap_ux_screen_do_ref")
public class UxPlanScreenDesignObjRef {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "design_object_uuid")
  private String designObjectUuid;

  @Column(name = "design_object_qname")
  private String designObjectQName;

  public Long getId() {
    return id;
  }

  /**
   * ReqCaptureUxPlanScreen.setDesignObjectRefs matches refs by this id. A ref whose id is already
   * held updates the held object. A ref with a null id is added as a new row.
   */
  public void setId(Long id) {
    this.id = id;
  }

  public String getDesignObjectUuid() {
    return designObjectUuid;
  }

  public void setDesignObjectUuid(String designObjectUuid) {
    this.designObjectUuid = designObjectUuid;
  }

  public String getDesignObjectQName() {
    return designObjectQName;
  }

  public void setDesignObjectQName(String designObjectQName) {
    this.designObjectQName = designObjectQName;
  }
}
