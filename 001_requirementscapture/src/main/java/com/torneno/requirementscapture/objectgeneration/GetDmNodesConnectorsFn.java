/*
 * Converts a list of entity dictionaries into a map holding "nodes" and "connectors" lists for a
 * data model diagram. A first pass turns each entity into a node keyed by its UUID. The same pass
 * records which entity owns each attribute UUID and collects every attribute's outbound
 * relationships. A second pass turns each relationship into a connector and resolves its endpoints
 * through that attribute map, so every entity must be processed before any connector is built.
 * Icon URLs are prefixed with the suite base URI read from the settings provider at construction.
 */
package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.record.sources.icons.AppianDefaultDatabaseSourceIcon;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;
import com.torneno.requirementscapture.datamodel.EntityTransformer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class GetDmNodesConnectorsFn extends Function {
    private static final long serialVersionUID = 1L;
    public static final String FN_NAME = "requirements_capture_objectgeneration_getDmNodesConnectors";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private String baseUri = "";

    public GetDmNodesConnectorsFn(SettingsProvider settingsProvider) {
        baseUri = settingsProvider.getSuiteBaseUri();
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);

        ImmutableDictionary[] entityDictionaries = Type.LIST_OF_MAP.cast(value[0], context).getValue();
        EntityTransformer entityTransformer = new EntityTransformer();
        List<ReqCaptureEntityDto> entities = Arrays.stream(entityDictionaries).map(entity -> entityTransformer.dictToEntity(entity, true)).toList();
        List<ImmutableDictionary> nodes = new ArrayList<>();
        List<ImmutableDictionary> connectors = new ArrayList<>();
        // Relationships are gathered from every attribute without deduplication, so each
        // occurrence becomes its own connector.
        List<ReqCaptureRelationshipDto> outbounds = new ArrayList<>();
        // Maps each attribute UUID to the UUID string of the entity that owns it. A relationship
        // pointing at an attribute not in the input has no entry here, so the lookup for that
        // endpoint returns null.
        Map<UUID, String> attrUuidToEntityUuids = new HashMap<>();
        AppianDefaultDatabaseSourceIcon databaseSourceIcon = new AppianDefaultDatabaseSourceIcon();

        entities.forEach(entity -> {
            // The node id is the entity UUID, which is the value that connectors later use as
            // startNodeId and endNodeId.
            nodes.add(FluentImmutableDictionary.create()
                    .put("label", Type.STRING.valueOf(entity.name()))
                    .put("id", Type.STRING.valueOf(entity.uuid().toString()))
                    .put("recordSourceType", Type.STRING.valueOf(databaseSourceIcon.getNodeSourceType().toString()))
                    .put("image", Type.STRING.valueOf(baseUri + databaseSourceIcon.getUri(false)))
                    .toImmutableDictionary());

            // Runs inside the entity loop, so the attribute map is complete for all entities once
            // this loop finishes.
            entity.attributes().forEach(attr -> {
                attrUuidToEntityUuids.put(attr.uuid(), entity.uuid().toString());
                outbounds.addAll(attr.outboundRelationships());
            });
        });

        outbounds.forEach(rel -> {
            // Chooses the connector icon from the relationship type's string form, and any other
            // type falls back to the invalid icon. For example, ONE_TO_MANY gives baseUri +
            // "/recordtypedesigner/img/oneToMany_relationship.svg".
            String connectorIcon = switch (rel.type().toString()) {
                case "MANY_TO_ONE" -> "manyToOne_relationship.svg";
                case "ONE_TO_MANY" -> "oneToMany_relationship.svg";
                case "ONE_TO_ONE" -> "oneToOne_relationship.svg";
                default -> "invalid_relationship.svg";
            };

            connectors.add(FluentImmutableDictionary.create()
                    .put("startNodeId", Type.STRING.valueOf(attrUuidToEntityUuids.get(rel.sourceAttributeUuid())))
                    .put("endNodeId", Type.STRING.valueOf(attrUuidToEntityUuids.get(rel.targetAttributeUuid())))
                    .put("icon", Type.STRING.valueOf(baseUri + "/recordtypedesigner/img/" + connectorIcon))
                    .toImmutableDictionary());
        });

        return Type.MAP.valueOf(FluentImmutableDictionary.create()
                .put("nodes", Type.LIST_OF_MAP.valueOf(nodes.toArray(new ImmutableDictionary[0])))
                .put("connectors", Type.LIST_OF_MAP.valueOf(connectors.toArray(new ImmutableDictionary[0])))
                .toImmutableDictionary());
    }
}
