/*
 * Data access contract for the single UX plan style of a requirements capture, fetched or deleted
 * by the capture entity. It is marked as requiring the designer role, with system administrators
 * allowed.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.common.persistence.SpringDao;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

@AuthzTargetInterface
@RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
public interface ReqCaptureUxPlanStyleDao extends SpringDao<ReqCaptureUxPlanStyle, Long> {

    ReqCaptureUxPlanStyle getUxPlanStyleByReqCapture(RequirementsCapture rc);

    void deleteByReqCapture(RequirementsCapture rc);
}
