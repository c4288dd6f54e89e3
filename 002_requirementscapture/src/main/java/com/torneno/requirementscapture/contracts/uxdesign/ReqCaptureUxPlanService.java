/*
 * Service contract for a requirements capture's UX plan. Screens are persisted under an
 * application uuid, read one at a time by uuid or all together per capture, and deleted by uuid.
 * There is one style per capture, with read, persist and delete operations, and a method updates
 * design object references from a uuid array and a qualified name.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.List;

public interface ReqCaptureUxPlanService {

    void persistScreen(String appUuid, ReqCaptureUxPlanScreen screen);

    ReqCaptureUxPlanScreen getUxPlanScreenDetails(String screenUuid);

    List<ReqCaptureUxPlanScreen> getAllUxPlanScreensForPlan(RequirementsCapture reqCap);

    List<String> getAllUxPlanScreenUuidsForPlan(RequirementsCapture reqCap);

    void deleteScreenByUuid(String uuid);

    ReqCaptureUxPlanStyle getUxPlanStyle(RequirementsCapture reqCap);

    /**
     * Persisting takes the application uuid, while reads and deletes take the capture itself.
     */
    void persistStyle(String appUuid, ReqCaptureUxPlanStyle style);

    void deleteUxPlanStyle(RequirementsCapture reqCap);

    List<UxPlanScreenDesignObjRef> updateDesignObjectRefs(List<UxPlanScreenDesignObjRef> designObjectRefs,
                                                                   String[] designObjectUuids, String designObjectQName);
}
