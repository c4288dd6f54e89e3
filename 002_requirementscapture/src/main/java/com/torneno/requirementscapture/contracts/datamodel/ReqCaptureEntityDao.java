/*
 * Declares data access for persisted entities keyed by Long and adds a lookup by uuid string; the
 * annotations mark it as requiring the designer role, with system administrators also allowed.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

@AuthzTargetInterface
@RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
public interface ReqCaptureEntityDao extends SpringDao<ReqCaptureEntity, Long> {

  ReqCaptureEntity getEntityByUuid(String uuid);
}
