/*
 * Data access contract for Persona entities keyed by Long id, adding lookups and deletes by
 * requirements capture id, name and uuid to SpringDao. It is marked as requiring the designer
 * role, with system administrators also allowed.
 */
package com.torneno.requirementscapture.contracts.persona;

import com.torneno.common.persistence.SpringDao;
import com.torneno.security.authz.SystemRole;
import com.torneno.security.authz.annotation.AuthzTargetInterface;
import com.torneno.security.authz.annotation.RequiresRole;

import java.util.List;

@AuthzTargetInterface
@RequiresRole(value = SystemRole.DESIGNER, allowForSysAdmins = true)
public interface ReqCapturePersonaDao extends SpringDao<Persona, Long> {

  List<Persona> getPersonasByRequirementsCaptureId(Long reqCapId);

  Persona getPersonaByRequirementsCaptureIdAndName(Long reqCapId, String personaName);

  Persona getPersonaByUuid(String uuid);

  void deleteByUuid(String uuid);

  void deleteByReqCapId(Long reqCapId);
}
