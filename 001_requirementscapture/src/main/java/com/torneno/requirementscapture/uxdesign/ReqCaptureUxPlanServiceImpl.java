/*
 * Persists and reads UX plan screens and styles through their DAOs, with every method run as a
 * Spring transaction. Each persist method saves the entity and then updates the application's
 * modified date. Reads and deletes go straight to the DAO and leave the modified date alone.
 * updateDesignObjectRefs rebuilds a reference list from the selected uuids and reuses the ids of
 * matching existing refs.
 */
package com.torneno.requirementscapture.uxdesign;

import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureAppService;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreen;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDao;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanStyle;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanStyleDao;
import com.torneno.requirementscapture.contracts.uxdesign.UxPlanScreenDesignObjRef;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class ReqCaptureUxPlanServiceImpl implements ReqCaptureUxPlanService {

  private final ReqCaptureUxPlanScreenDao reqCaptureUxPlanScreenDao;
  private final ReqCaptureUxPlanStyleDao reqCaptureUxPlanStyleDao;
  private final RequirementsCaptureAppService requirementsCaptureAppService;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public ReqCaptureUxPlanServiceImpl(ReqCaptureUxPlanScreenDao reqCaptureUxPlanScreenDao,
      ReqCaptureUxPlanStyleDao reqCaptureUxPlanStyleDao,
      RequirementsCaptureAppService requirementsCaptureAppService) {
    this.reqCaptureUxPlanScreenDao = reqCaptureUxPlanScreenDao;
    this.reqCaptureUxPlanStyleDao = reqCaptureUxPlanStyleDao;
    this.requirementsCaptureAppService = requirementsCaptureAppService;
  }

  @Override
  @Transactional
  public void persistScreen(String appUuid, ReqCaptureUxPlanScreen uxPlanScreen) {
    // Both writes run in one transaction, so they commit together, and a runtime exception in
    // either one rolls back both.
    reqCaptureUxPlanScreenDao.createOrUpdate(uxPlanScreen);
    requirementsCaptureAppService.updateAppModifiedDateByAppUuid(appUuid);
  }

  @Override
  @Transactional
  public ReqCaptureUxPlanScreen getUxPlanScreenDetails(String uuid) {
    return reqCaptureUxPlanScreenDao.getUxPlanScreenByUuid(uuid);
  }

  @Override
  @Transactional
  public List<ReqCaptureUxPlanScreen> getAllUxPlanScreensForPlan(RequirementsCapture rc) {
    return reqCaptureUxPlanScreenDao.getAllUxPlanScreensByReqCapture(rc);
  }

  @Override
  @Transactional
  public void deleteScreenByUuid(String uuid) {
    // Unlike persistScreen, deleting a screen does not update the application's modified date.
    reqCaptureUxPlanScreenDao.deleteByUuid(uuid);
  }

  @Override
  @Transactional
  public List<String> getAllUxPlanScreenUuidsForPlan(RequirementsCapture rc) {
    return reqCaptureUxPlanScreenDao.getAllUxPlanScreenUuidsByReqCapture(rc);
  }

  @Override
  @Transactional
  public void persistStyle(String appUuid, ReqCaptureUxPlanStyle uxPlanStyle) {
    // Same save-then-touch pairing as persistScreen, inside one transaction.
    reqCaptureUxPlanStyleDao.createOrUpdate(uxPlanStyle);
    requirementsCaptureAppService.updateAppModifiedDateByAppUuid(appUuid);
  }

  @Override
  @Transactional
  public ReqCaptureUxPlanStyle getUxPlanStyle(RequirementsCapture rc) {
    return reqCaptureUxPlanStyleDao.getUxPlanStyleByReqCapture(rc);
  }

  @Transactional
  public void deleteUxPlanStyle(RequirementsCapture rc) {
    // Removes the style by its capture and, like deleteScreenByUuid, leaves the modified date
    // unchanged.
    reqCaptureUxPlanStyleDao.deleteByReqCapture(rc);
  }

  @Override
  @Transactional
  public List<UxPlanScreenDesignObjRef> updateDesignObjectRefs(List<UxPlanScreenDesignObjRef> originalRefs,
      String[] designObjectUuids,
      String designObjectQName) {
    // The result follows designObjectUuids exactly: one fresh ref per uuid, in input order, and
    // each ref gets the given qname. Original refs whose uuid is not in the input are left out.
    // For example, originals {5,"a"} and {6,"b"} with input ["b","c"] give {6,"b"} and {null,"c"}.
    return Arrays.stream(designObjectUuids)
        .map(interfaceUuid -> {
          UxPlanScreenDesignObjRef uxPlanScreenDesignObjRef = new UxPlanScreenDesignObjRef();
          uxPlanScreenDesignObjRef.setId(findDesignObjectRefId(originalRefs, interfaceUuid));
          uxPlanScreenDesignObjRef.setDesignObjectUuid(interfaceUuid);
          uxPlanScreenDesignObjRef.setDesignObjectQName(designObjectQName);
          return uxPlanScreenDesignObjRef;
        })
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Each call scans originalRefs linearly and the first matching uuid wins. A null list or no
   * match gives a null id, which leaves the new ref without an id.
   */
  private Long findDesignObjectRefId(List<UxPlanScreenDesignObjRef> originalRefs, String uuid) {
    if (originalRefs != null) {
      return originalRefs.stream()
          .filter(ref -> ref.getDesignObjectUuid().equals(uuid))
          .findFirst()
          .map(UxPlanScreenDesignObjRef::getId)
          .orElse(null);
    }

    return null;
  }
}
