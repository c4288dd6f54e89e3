/*
 * Script function that returns every persona of an application's requirements capture as a list of
 * maps. Each Persona goes through a Gson round trip, from object to JSON to Map. The map's values
 * are then wrapped as script values using the context's session. An application without a capture
 * yields an empty list.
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
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;

public class PlanPersonas extends Function {

    public static final String FN_NAME = "requirements_capture_getPlanPersonas_internal";
    public static final Id     FN_ID   = new Id(Domain.SYS, FN_NAME);

    /**
     * Numbers are read back as Long when integral and Double otherwise, so an id 42 stays 42
     * rather than becoming 42.0 under Gson's default.
     */
    private static final Gson gson = new GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
        .create(); 

    private final ReqCapturePersonaService personaService;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public PlanPersonas(ReqCapturePersonaService personaService) {
        this.personaService = personaService;
    }

    @Override
    public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
        check(value, 1, 1);

        String appUuid = value[0].toString();

        List<Persona> personas = personaService.getAllPersonaDetails(appUuid);

        // Map keys are Persona's field names as Gson serializes them; fields Gson omits, such as
        // null ones under its default settings, are absent from the maps.
        ImmutableDictionary[] personasResponse = personas
                .stream()
                .map(gson::toJson)
                .map(json -> gson.fromJson(json, Map.class))
                .map(map -> ImmutableDictionary.of(map, v -> Value.valueOf(context.getSession(), v)))
                .toArray(ImmutableDictionary[]::new);

        return Type.LIST_OF_MAP.valueOf(personasResponse);
    }
}
