/*
 * Script function that removes every persona from an application's requirements capture. It looks
 * up the capture by application UUID and returns false when none exists. Otherwise it deletes all
 * personas by capture id, returning false if that throws and true on success. The service method
 * it calls does not update the application's modified date.
 */
package com.torneno.requirementscapture.persona.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

public class ResetPersonas extends Function {
    public static final String FN_NAME = "requirements_capture_resetPersonas_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final Logger LOG = Logger.getLogger(ResetPersonas.class.getName());
  
    private final RequirementsCaptureService rcs;
    private final ReqCapturePersonaService personaService;
  
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public ResetPersonas(RequirementsCaptureService rcs, ReqCapturePersonaService personaService) {
      this.rcs = rcs;
      this.personaService = personaService;
    }
  
    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
      check(value, 1, 1);
      String appUuid = value[0].toString();
      RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
      if (rc == null) {
        LOG.warn("Application was not found. No Personas to reset.");
        return Value.FALSE;
      }
      try {
        // Deletes by the capture's numeric id rather than the application UUID; an exception is
        // logged and reported as false.
        personaService.deletePersonasInReqCap(rc.getId());
      } catch (Exception e) {
        LOG.error("Failed to delete persona.", e);
        return Value.FALSE;
      }
  
      return Value.TRUE;
    }
  }
