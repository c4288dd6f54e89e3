/*
 * Data access contract for UX plan screens keyed by Long id. It adds lookups of all screens, or
 * only their uuids, for a requirements capture, plus lookup and delete by uuid. It is marked as
 * requiring the designer role, with system administrators allowed.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.common.persistence.SpringDao;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

@AuthzTargetInterface
@RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
public interface ReqCaptureUxPlanScreenDao extends SpringDao<ReqCaptureUxPlanScreen, Long> {

    List<ReqCaptureUxPlanScreen> getAllUxPlanScreensByReqCapture(RequirementsCapture reqCap);

    ReqCaptureUxPlanScreen getUxPlanScreenByUuid(String uuid);

    List<String> getAllUxPlanScreenUuidsByReqCapture(RequirementsCapture reqCap);

    void deleteByUuid(String uuid);
}
