/*
 * Service contract for the personas of a requirements capture. It persists personas and
 * bulk-creates them by name under an application uuid, looks them up by id, by uuid or by capture
 * plus name, deletes them by uuid or by capture id, and updates their design object references.
 */
package com.torneno.requirementscapture.contracts.persona;

import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.Collection;
import java.util.List;

public interface ReqCapturePersonaService {

  void persistPersona(String appUuid, Persona persona);

  void createPersonas(String appUuid, Collection<String> personaNames);

  List<Persona> getAllPersonaDetails(String appUuid);

  Persona getPersonaDetails(Long id);

  Persona getPersonaDetails(String uuid);

  Persona getPersonaDetails(RequirementsCapture reqCap, String personaName);

  /**
   * Needs the application uuid as well as the persona uuid.
   */
  void deletePersona(String appUuid, String personaUuid);

  void deletePersonasInReqCap(Long reqCapId);

  List<PersonaDesignObjectRef> updateDesignObjectRefs(
      List<PersonaDesignObjectRef> designObjectRefs, String[] designObjectUuids, String designObjectQName);
}
