/*
 * Declares data access for RequirementsCapture rows keyed by Long, plus a lookup by application
 * UUID. The authorization annotations require the designer role, and system administrators are
 * also allowed.
 */
package com.torneno.requirementscapture.contracts;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

@AuthzTargetInterface
@RequiresRole(value=SystemRole.DESIGNER, allowForSysAdmins=true)
public interface RequirementsCaptureDao extends SpringDao<RequirementsCapture, Long> {
    RequirementsCapture getRequirementsCaptureByApplicationUuid(String applicationUuid);
}
