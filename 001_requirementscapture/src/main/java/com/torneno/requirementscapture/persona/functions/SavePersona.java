/*
 * Script function that creates or updates one persona from a map with uuid, name, description and
 * groups keys. A null or empty uuid means a new persona tied to the application's requirements
 * capture; otherwise the stored persona with that UUID is loaded. Name and description are
 * overwritten, and the group UUIDs replace the persona's design object references. The persona is
 * then persisted, returning false if that throws and true on success.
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

public class SavePersona extends Function {

    private static final Logger LOG = Logger.getLogger(SavePersona.class.getName());

    public static final String FN_NAME = "requirements_capture_savePersona_internal";
    public static final Id     FN_ID   = new Id(Domain.SYS, FN_NAME);
    /**
     * Qualified name of the group type, stored on every design object reference built from the
     * groups list.
     */
    private static final String GROUP_TYPE = Type.GROUP.getQName().toString();

    private final RequirementsCaptureService rcs;
    private final ReqCapturePersonaService personaService;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public SavePersona(RequirementsCaptureService rcs, ReqCapturePersonaService personaService) {
        this.rcs = rcs;
        this.personaService = personaService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
      check(value, 2, 2);

      String appUuid = Type.STRING.castStorage(value[0], context);
      ImmutableDictionary personaMap = Type.MAP.castStorage(value[1], context);

      String personaUuid = personaMap.get("uuid").toString();

      Persona persona;
      // Example: uuid "" creates a new persona; any other value loads the existing one by UUID.
      if (Strings.isNullOrEmpty(personaUuid)) {
        persona = new Persona();
        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        persona.setRequirementsCaptureId(rc.getId());
      } else {
        persona = personaService.getPersonaDetails(personaUuid);
      }

      persona.setName(personaMap.get("name").toString());
      persona.setDescription(personaMap.get("description").toString());
      // The groups entry's raw value is cast directly to String[], so it must hold a string array.
      String[] groups = (String[]) personaMap.get("groups").getValue();
      // References whose group UUID is still listed keep their ids, new UUIDs get references
      // without an id, and groups left out are dropped from the list.
      persona.setDesignObjectRefs(
          personaService.updateDesignObjectRefs(
              persona.getDesignObjectRefs(), groups, GROUP_TYPE));

      // Only the save is guarded; failures in the lookups or casts above propagate out of eval.
      try {
        personaService.persistPersona(appUuid, persona);
      } catch (Exception e) {
        LOG.error("Failed to create new persona.", e);
        return Value.FALSE;
      }

      return Value.TRUE;
    }
}
