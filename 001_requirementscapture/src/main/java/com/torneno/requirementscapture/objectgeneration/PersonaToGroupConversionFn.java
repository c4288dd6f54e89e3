/*
 * Produces group definitions for personas that still need a group. It takes a list of persona
 * dictionaries and an app prefix. Each persona whose design object references do not resolve to
 * any existing group gets an entry holding a deconflicted group name, the persona's description
 * and the persona's 1-based position in the input. Personas with a resolving reference produce no
 * entry, so the output can be shorter than the input, and linkedPersonaIndex ties each entry back
 * to its persona. Existence checks go through AppianObjectService, and naming goes through
 * ObjectGenerationNameService.
 */
package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonaToGroupConversionFn extends Function {

    public static final String FN_NAME = "requirements_objectGeneration_getGroupInfoFromPersonas";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private final AppianObjectService appianObjectService;
    private final ObjectGenerationNameService objectGenerationNameService;

    public PersonaToGroupConversionFn(AppianObjectService appianObjectService, ObjectGenerationNameService objectGenerationNameService) {
        this.appianObjectService = appianObjectService;
        this.objectGenerationNameService = objectGenerationNameService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        check(value, 2, 2);

        // Retrieve parameters
        ImmutableDictionary[] personaList = Type.LIST_OF_MAP.castStorage(value[0], context);
        String appPrefix = Type.STRING.castStorage(value[1], context);

        // Construct new group info list
        List<ImmutableDictionary> groupInfo = new ArrayList<>(personaList.length);
        // An index loop is used because the position is needed for linkedPersonaIndex.
        for(int i = 0; i < personaList.length; i++) {
            ImmutableDictionary personaDict = personaList[i];

            if (!hasValidGroupReferences(personaDict, context)) {
                Map<String, Value> generatedGroupInfo = new HashMap<>();
                String groupName;

                try {
                    String personaName = personaDict.getValue("name").toString();
                    // Builds "prefix Name" with the persona name's first letter uppercased; for
                    // example, "ACME" and "manager" give "ACME Manager", or "ACME Manager1" if
                    // that group already exists. An empty persona name makes substring throw, and
                    // that error is wrapped together with any deconfliction failure.
                    groupName = objectGenerationNameService.deconflictObjectName(String.format("%s %s", appPrefix, (personaName.substring(0, 1).toUpperCase() + personaName.substring(1))), Type.GROUP);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                generatedGroupInfo.put("description", personaDict.getValue("description"));
                // The index is 1-based, so the third persona in the input is recorded as 3.
                generatedGroupInfo.put("linkedPersonaIndex", Type.INTEGER.valueOf(i + 1));
                generatedGroupInfo.put("name", Type.STRING.valueOf(groupName));
                groupInfo.add(ImmutableDictionary.of(generatedGroupInfo));
            }
        }
        return Type.LIST_OF_MAP.valueOf(groupInfo.toArray(ImmutableDictionary[]::new));
    }

    @SuppressWarnings("unchecked")
    private boolean hasValidGroupReferences(ImmutableDictionary persona, AppianScriptContext context) {
        // Persona has no associated group UUIDs
        // Synonymous to designObjectRefs being null or empty
        Value designObjectRefMap = persona.get("designObjectRefs");
        if (IsNullOrEmpty.isNullOrEmpty(designObjectRefMap)) {
            return false;
        }

        // Check that the group references resolve to existing groups (availableItems > 0)
        Dictionary[] designObjectRefs = Type.LIST_OF_DICTIONARY.castStorage(designObjectRefMap, context);
        // Builds one group UUID selector per reference from its designObjectUuid value.
        Select[] groupUuidSelect = Arrays.stream(designObjectRefs)
                .map(designObjectRef -> SelectId.buildUuidReference(Type.GROUP.getTypeId(), designObjectRef.get("designObjectUuid").toString()))
                .toArray(Select[]::new);
        // Returns true when at least one referenced group exists, so a persona counts as valid
        // even if only some of its references resolve.
        return appianObjectService.select(groupUuidSelect).getAll(new ObjectPropertyName[0]).getResultPage().getAvailableItems() > 0;
    }
}
