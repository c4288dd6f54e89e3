/*
 * Script function that renames personas and rewrites their descriptions in an application's
 * requirements capture, then updates a parse model built from the third argument. Each update
 * entry pairs an old persona map with a new one. The old name finds the stored persona, and the
 * new map's name and description overwrite it. The persona is persisted, then the parse model is
 * updated from the old name to the new one. The parse model is returned as a value; when the
 * application has no capture, it is returned without changes.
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
import com.torneno.exprdesigner.CdtToParseModelConverter;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.persona.Persona;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;
import com.torneno.requirementscapture.functions.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

@SuppressFBWarnings("EI_EXPOSE_REP")
public class ModifyPersonas extends Function {

    public static final String FN_NAME = "requirements_capture_modifyPersonas_internal";
    public static final Id     FN_ID   = new Id(Domain.SYS, FN_NAME);
    private final static Logger LOG = Logger.getLogger(ModifyPersonas.class.getName());

    private final RequirementsCaptureService rcs;
    private final ReqCapturePersonaService personaService;
    /**
     * Keys of each update entry: the new map supplies the values to store, the old map supplies
     * the name to look up.
     */
    private static final String NEW_PERSONA_KEY = "new-persona";
    private static final String OLD_PERSONA_KEY = "old-persona";
    private static final String PERSONA_NAME_FIELD = "name";
    private static final String PERSONA_DESCRIPTION_FIELD = "description";

    public ModifyPersonas(RequirementsCaptureService rcs, ReqCapturePersonaService personaService) {
        this.rcs = rcs;
        this.personaService = personaService;
    }

    @Override
    public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 3, 3);

        String appUuid = Type.STRING.castStorage(value[0], context);

        // The parse model is built before the capture lookup so it can be returned as-is on the
        // early exit below.
        EagerParseModel parseModel = CdtToParseModelConverter.getInstance().create(value[2]);

        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);

        if (rc == null) {
            LOG.warn("Application not found. Personas rename could not be performed, returning false.");
            return parseModel.toValue();
        }

        // Second argument: a list of maps, each holding old-persona and new-persona dictionaries.
        ImmutableDictionary[] oldToNewPersonaDict = Type.LIST_OF_MAP.castStorage(value[1], context);

        // loop through old and new to replace old personas as they get updated
        for (ImmutableDictionary personaUpdate : oldToNewPersonaDict) {
            ImmutableDictionary newPersona = Type.MAP.castStorage(personaUpdate.get(NEW_PERSONA_KEY), context);
            ImmutableDictionary oldPersona = Type.MAP.castStorage(personaUpdate.get(OLD_PERSONA_KEY), context);

            String oldPersonaName = oldPersona.get(PERSONA_NAME_FIELD).toString();
            // Entries whose old name matches no persona are skipped silently, with no save and no
            // parse model change.
            Persona persona = personaService.getPersonaDetails(rc, oldPersonaName);
            if (persona != null) {

                persona.setName(newPersona.get(PERSONA_NAME_FIELD).toString());
                persona.setDescription(newPersona.get(PERSONA_DESCRIPTION_FIELD).toString());

                // Persisting also updates the application's modified date, once per matched entry.
                personaService.persistPersona(rc.getApplicationUuid(), persona);

                // Runs only after persistPersona returns without throwing, pairing the old map's
                // name with the name just stored. For example, old "Manager" and new "Lead" passes
                // "Manager" and "Lead".
                Utils.updateReferencedPersonasInParseModel(parseModel, oldPersona.get(PERSONA_NAME_FIELD).toString(),
                        persona.getName());
            }
        }
        return parseModel.toValue();
    }
}
