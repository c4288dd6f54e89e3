/*
 * Declares data access for ReqCaptureEntityAttribute rows keyed by Long, plus a lookup by UUID
 * string. It requires the designer role, and system administrators are also allowed.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

@AuthzTargetInterface
@RequiresRole(value=SystemRole.DESIGNER, allowForSysAdmins=true)
public interface ReqCaptureEntityAttributeDao extends SpringDao<ReqCaptureEntityAttribute, Long> {
    ReqCaptureEntityAttribute getAttributeByUuid(String uuid);
}
