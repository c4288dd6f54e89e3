/*
 * Script function that deletes one persona, given an application UUID and the persona's UUID,
 * through the persona service, which also updates the application's modified date. Any exception
 * from the delete is logged and turned into a false result; otherwise it returns true.
 */
package com.torneno.requirementscapture.persona.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

public class RemovePersona extends Function {

    private static final Logger LOG = Logger.getLogger(RemovePersona.class.getName());

    public static final String FN_NAME = "requirements_capture_removePersona_internal";
    public static final Id     FN_ID   = new Id(Domain.SYS, FN_NAME);

    private final ReqCapturePersonaService personaService;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public RemovePersona(ReqCapturePersonaService personaService) {
        this.personaService = personaService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
        check(value, 2, 2);

        // The first argument only drives the modified-date update; the second selects the persona
        // to delete.
        String appUuid = Type.STRING.castStorage(value[0], context);
        String uuid = Type.STRING.castStorage(value[1], context);

        try {
            personaService.deletePersona(appUuid, uuid);
        } catch (Exception e) {
            LOG.error("Failed to delete persona.", e);
            return Value.FALSE;
        }

        return Value.TRUE;
    }
}
