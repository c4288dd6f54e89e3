/*
 * Saves a batch of personas for one application as an expression function. It takes an application
 * uuid and a list of persona maps, and looks up the matching requirements capture first. For each
 * map it either creates a new persona tied to that capture or loads the existing one by uuid. It
 * then copies the name and description, rebuilds the group references and persists the persona.
 * The result is FALSE only when no capture exists; a persona that fails to save is logged and
 * skipped, and the result is still TRUE.
 */
package com.torneno.requirementscapture.persona.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

public class SavePersonas extends Function {

  private static final Logger LOG = Logger.getLogger(SavePersonas.class.getName());

  public static final String FN_NAME = "requirements_capture_savePersonas_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  // uuid, name, description, groups
  private static final String PROP_UUID = "uuid";
  private static final String PROP_NAME = "name";
  private static final String PROP_DESC = "description";
  private static final String PROP_GROUPS = "groups";

  private final RequirementsCaptureService rcs;
  private final ReqCapturePersonaService personaService;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public SavePersonas (RequirementsCaptureService rcs, ReqCapturePersonaService personaService) {
    this.rcs = rcs;
    this.personaService = personaService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly two arguments are accepted: the application uuid, then the list of persona maps.
    check(value, 2, 2);

    String appUuid = value[0].toString();
    // Each dictionary is read through the uuid, name, description and groups keys declared above.
    ImmutableDictionary[] personaMaps = Type.LIST_OF_MAP.castStorage(value[1], context);

    RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
    // Returning here, before the loop, means no persona is touched when the application has no
    // requirements capture.
    if (rc == null) {
      return Value.FALSE;
    }

    for (ImmutableDictionary personaMap: personaMaps) {
      String personaUuid = personaMap.get(PROP_UUID).toString();

      Persona persona;
      // An empty uuid marks a new persona, and only new personas are given the capture id; loaded
      // personas keep the one they already have.
      if (Strings.isNullOrEmpty(personaUuid)) {
        persona = new Persona();
        persona.setRequirementsCaptureId(rc.getId());
      } else {
        persona = personaService.getPersonaDetails(personaUuid);
      }

      persona.setName(personaMap.get(PROP_NAME).toString());
      persona.setDescription(personaMap.get(PROP_DESC).toString());

      // The groups entry is read as an array of group uuids, and null becomes an empty array so
      // the service never receives null.
      String[] groups = (String[]) personaMap.get(PROP_GROUPS).getValue();
      if (groups == null) {
        groups = new String[0];
      }
      // The persona's current refs and the selected group uuids go to the service together with
      // the group type's qualified name, and the returned list replaces the persona's refs.
      persona.setDesignObjectRefs(personaService.updateDesignObjectRefs(
          persona.getDesignObjectRefs(),
          groups,
          Type.GROUP.getQName().toString()));

      // The catch is inside the loop, so one failed save does not stop the remaining personas.
      try {
        personaService.persistPersona(rc.getApplicationUuid(), persona);
      } catch (Exception e) {
        LOG.warn("Failed to save persona.", e);
      }
    }

    return Value.TRUE;
  }
}
