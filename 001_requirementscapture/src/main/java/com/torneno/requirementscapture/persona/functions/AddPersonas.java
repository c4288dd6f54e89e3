/*
 * Script function that adds personas to an application's requirements capture from a list of maps
 * with name and description keys, creating the capture first when the application has none. Each
 * name is looked up in the capture. Names not found are saved through the persona service, which
 * also refreshes the application's modified date. Existing ones are left unchanged and only
 * logged. It returns true once the loop finishes.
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
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

public class AddPersonas extends Function {

    private static final Logger LOG = Logger.getLogger(AddPersonas.class.getName());

    public static final String  FN_NAME = "requirements_capture_addPersonas_internal";
    public static final Id      FN_ID   = new Id(Domain.SYS, FN_NAME);

    private final RequirementsCaptureService requirementsCaptureService;
    private final ReqCapturePersonaService personaService;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public AddPersonas(RequirementsCaptureService requirementsCaptureService, ReqCapturePersonaService personaService) {
        this.requirementsCaptureService = requirementsCaptureService;
        this.personaService = personaService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
        // Exactly two arguments: the application UUID and the list of persona maps.
        check(value, 2, 2);

        String appUuid = value[0].toString();
        RequirementsCapture rc = requirementsCaptureService.getByApplicationUuid(appUuid);

        Long rcId;
        if (rc == null) {
            // The new capture starts with an empty JSON object and EDITING status; it is read back
            // so rc is non-null for the name lookups below, while rcId comes from create's return
            // value.
            rcId = requirementsCaptureService.create(appUuid, "{}", RequirementsCapture.Status.EDITING);
            rc = requirementsCaptureService.getByApplicationUuid(appUuid);
        } else {
            rcId = rc.getId();
        }

        ImmutableDictionary[] personas = Type.LIST_OF_MAP.castStorage(value[1], context);

        for (ImmutableDictionary personaObject : personas) {
            // Each map must carry name and description keys; their values are stringified as
            // given.
            String name = personaObject.get("name").toString();
            String description = personaObject.get("description").toString();
            Persona persona = personaService.getPersonaDetails(rc, name);

            if (persona == null) {
                persona = new Persona();
                persona.setRequirementsCaptureId(rcId);
                persona.setName(name);
                persona.setDescription(description);
                // Saved under the capture's own application UUID, which also bumps that
                // application's modified date once per new persona.
                personaService.persistPersona(rc.getApplicationUuid(), persona);
            } else {
                LOG.debug("Persona was not added because it is already defined in plan.");
            }
        }

        return Value.TRUE;
    }
}
