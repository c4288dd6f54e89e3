/*
 * Holds a capture's UX plan style as one JSON text column. The join column on
 * requirements_capture_id is non-null and unique, so each capture can have at most one style row,
 * and no row can be stored without its capture.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.requirementscapture.contracts.RequirementsCapture;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The UX plan style of a capture (at most one per capture), stored as the style's JSON.
 */
@Entity
@Table(name = "req_capture_ux_plan_style")
public class ReqCaptureUxPlanStyle {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The style owns this link. A new row can't be persisted until setRequirementsCapture has given
   * it a capture, because the link is optional = false and its column is non-null.
   */
  @OneToOne(optional = false)
  @JoinColumn(name = "requirements_capture_id", nullable = false, unique = true)
  private RequirementsCapture requirementsCapture;

  @Lob
  @Column(name = "style_value_json")
  private String styleValueJson;

  public void setRequirementsCapture(RequirementsCapture requirementsCapture) {
    this.requirementsCapture = requirementsCapture;
  }

  public String getStyleValueJson() {
    return styleValueJson;
  }

  public void setStyleValueJson(String styleValueJson) {
    this.styleValueJson = styleValueJson;
  }
}
