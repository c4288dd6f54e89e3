/*
 * Script function that deletes personas by name from an application's requirements capture. It
 * resolves the capture from the application UUID and returns false if there is none. It then looks
 * up each given name and deletes the match by its UUID; names without a match are only logged at
 * debug level. It returns true after the loop, even if no name matched.
 */
package com.torneno.requirementscapture.persona.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

public class RemovePersonas extends Function {

    public static final String FN_NAME = "requirements_capture_removePersonas_internal";
    public static final Id     FN_ID   = new Id(Domain.SYS, FN_NAME);

    private final static Logger LOG = Logger.getLogger(RemovePersonas.class.getName());

    private final RequirementsCaptureService rcs;
    private final ReqCapturePersonaService personaService;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RemovePersonas(RequirementsCaptureService rcs, ReqCapturePersonaService personaService) {
        this.rcs = rcs;
        this.personaService = personaService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
      check(value, 2, 2);

      String appUuid = value[0].toString();
      RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);

      if (rc == null) {
        LOG.warn("Application was not found. Personas could not be added, returning false.");
        return Value.FALSE;
      }

      // Second argument: a list of persona names, cast to a string array.
      String[] personaNamesToRemove = Type.LIST_OF_STRING.castStorage(value[1], context);

      for (String personaName : personaNamesToRemove) {
        Persona persona = personaService.getPersonaDetails(rc, personaName);

        if (persona != null) {
          // Each delete goes through the service by UUID and refreshes the application's modified
          // date; there is no exception handling here, so a failure propagates out of eval.
          personaService.deletePersona(rc.getApplicationUuid(), persona.getUuid());
        } else {
          LOG.debug("Persona could not be deleted because it was not defined in plan.");
        }
      }

      return Value.TRUE;
    }
}
