package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A screen of a capture's UX plan, stored as the screen's JSON. A new one has a random uuid.
 */
@Entity
@Table(name = "req_capture_ux_plan_screen")
public class ReqCaptureUxPlanScreen {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "uuid")
  private String uuid = UUID.randomUUID().toString();

  @ManyToOne(optional = false)
  @JoinColumn(name = "requirements_capture_id", nullable = false)
  private RequirementsCapture requirementsCapture;

  @Lob
  @Column(name = "screen_value_json")
  private String screenValueJson;

  @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @JoinColumn(name = "screen_id", nullable = false)
  @Fetch(FetchMode.SUBSELECT)
  private List<UxPlanScreenDesignObjRef> designObjectRefs = new ArrayList<>();

  public String getUuid() {
    return uuid;
  }

  public void setRequirementsCapture(RequirementsCapture requirementsCapture) {
    this.requirementsCapture = requirementsCapture;
  }

  public String getScreenValueJson() {
    return screenValueJson;
  }

  public void setScreenValueJson(String screenValueJson) {
    this.screenValueJson = screenValueJson;
  }

  public List<UxPlanScreenDesignObjRef> getDesignObjectRefs() {
    return designObjectRefs;
  }

  /**
   * Refills the mapped list rather than replacing it (orphan removal tracks that list). A ref whose
   * id is already held is applied to the held object, so the session never sees two objects for one
   * row.
   */
  public void setDesignObjectRefs(List<UxPlanScreenDesignObjRef> refs) {
    List<UxPlanScreenDesignObjRef> kept = new ArrayList<>();
    for (UxPlanScreenDesignObjRef ref : refs) {
      UxPlanScreenDesignObjRef held = designObjectRefs.stream()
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
}
