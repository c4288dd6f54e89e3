/*
 * Manages personas for a requirements capture: it resolves an application UUID to its capture
 * record through one DAO, and reads and writes personas through the persona DAO. The
 * persistPersona, createPersonas and deletePersona methods also ask the app service to bump the
 * application's modified date, within the same transaction as the persona change.
 * deletePersonasInReqCap leaves that date alone, and the read methods run in read-only
 * transactions. updateDesignObjectRefs rebuilds a persona's design object reference list from an
 * array of UUIDs, carrying over the ids of references that already existed.
 */
package com.torneno.requirementscapture.persona;

import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureAppService;
import com.torneno.requirementscapture.contracts.RequirementsCaptureDao;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.PersonaDesignObjectRef;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaDao;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

public class ReqCapturePersonaServiceImpl implements ReqCapturePersonaService {

  private final RequirementsCaptureDao requirementsCaptureDao;
  private final ReqCapturePersonaDao reqCapturePersonaDao;
  private final RequirementsCaptureAppService requirementsCaptureAppService;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public ReqCapturePersonaServiceImpl(RequirementsCaptureDao requirementsCaptureDao,
                                      ReqCapturePersonaDao reqCapturePersonaDao,
                                      RequirementsCaptureAppService requirementsCaptureAppService) {
    this.requirementsCaptureDao = requirementsCaptureDao;
    this.reqCapturePersonaDao = reqCapturePersonaDao;
    this.requirementsCaptureAppService = requirementsCaptureAppService;
  }

  @Override
  @Transactional
  public void persistPersona(String appUuid, Persona persona) {
    // Save first, then bump the application's modified date; both calls share this method's
    // transaction.
    reqCapturePersonaDao.createOrUpdate(persona);
    requirementsCaptureAppService.updateAppModifiedDateByAppUuid(appUuid);
  }

  @Transactional
  public void createPersonas(String appUuid, Collection<String> personaNames) {
    RequirementsCapture rc = requirementsCaptureDao.getRequirementsCaptureByApplicationUuid(appUuid);
    // A null or empty name collection does nothing further, and the modified date is then left
    // untouched.
    if (!CollectionUtils.isEmpty(personaNames)) {
      for (String personaName : personaNames) {
        // Lookup by capture id and exact name, so names that already exist for this capture are
        // left as they are.
        Persona persona = reqCapturePersonaDao.getPersonaByRequirementsCaptureIdAndName(rc.getId(), personaName);
        if (persona == null) {
          persona = new Persona();
          persona.setRequirementsCaptureId(rc.getId());
          persona.setName(personaName);
          reqCapturePersonaDao.createOrUpdate(persona);
        }
      }
      // The date is updated once per call, after the loop, even when every name already existed.
      requirementsCaptureAppService.updateAppModifiedDateByAppUuid(appUuid);
    }
  }

  @Override
  @Transactional(readOnly = true)
  public List<Persona> getAllPersonaDetails(String applicationUuid) {
    RequirementsCapture rc = requirementsCaptureDao.getRequirementsCaptureByApplicationUuid(applicationUuid);
    // An application without a requirements capture yields an empty list instead of null.
    if (rc == null) {
      return Collections.emptyList();
    }
    return reqCapturePersonaDao.getPersonasByRequirementsCaptureId(rc.getId());
  }

  @Transactional(readOnly = true)
  public Persona getPersonaDetails(Long id) {
    return reqCapturePersonaDao.get(id);
  }

  @Override
  @Transactional(readOnly = true)
  public Persona getPersonaDetails(String uuid) {
    return reqCapturePersonaDao.getPersonaByUuid(uuid);
  }

  @Override
  @Transactional(readOnly = true)
  public Persona getPersonaDetails(RequirementsCapture requirementsCapture, String name) {
    // requirementsCapture must be non-null since its id is read; the name must match exactly.
    return reqCapturePersonaDao.getPersonaByRequirementsCaptureIdAndName(requirementsCapture.getId(), name);
  }

  @Override
  @Transactional
  public void deletePersona(String appUuid, String uuid) {
    reqCapturePersonaDao.deleteByUuid(uuid);
    requirementsCaptureAppService.updateAppModifiedDateByAppUuid(appUuid);
  }

  @Override
  @Transactional
  public void deletePersonasInReqCap(Long rcId) {
    // Removes all personas of the capture id; unlike deletePersona, this does not update the
    // application's modified date.
    reqCapturePersonaDao.deleteByReqCapId(rcId);
  }

  @Override
  @Transactional
  public List<PersonaDesignObjectRef> updateDesignObjectRefs(
      List<PersonaDesignObjectRef> originalRefs,
      String[] designObjectUuids,
      String designObjectQName) {
    // Builds one new reference per entry of designObjectUuids, in array order, each tagged with
    // designObjectQName; originalRefs are only read for their ids. Example: originals [{id 7,
    // "g1"}] and uuids ["g1","g2"] give [{id 7,"g1"}, {id null,"g2"}], and any original UUID
    // absent from the array is dropped from the result.
    return Arrays.stream(designObjectUuids)
            .map(
                groupUuid -> {
                  PersonaDesignObjectRef personaDesignObjectRef = new PersonaDesignObjectRef();
                  personaDesignObjectRef.setId(findDesignObjectRefId(originalRefs, groupUuid));
                  personaDesignObjectRef.setDesignObjectUuid(groupUuid);
                  personaDesignObjectRef.setDesignObjectQName(designObjectQName);
                  return personaDesignObjectRef;
                })
            .collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Returns the id of the first original reference whose UUID equals uuid, or null when
   * originalRefs is null or nothing matches, leaving the new reference's id unset.
   */
  private Long findDesignObjectRefId(List<PersonaDesignObjectRef> originalRefs, String uuid) {
    return originalRefs != null
        ? originalRefs.stream()
            .filter(ref -> ref.getDesignObjectUuid().equals(uuid))
            .map(PersonaDesignObjectRef::getId)
            .findFirst()
            .orElse(null)
        : null;
  }
}
