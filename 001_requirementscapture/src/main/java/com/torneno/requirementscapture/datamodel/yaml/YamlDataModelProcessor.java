/*
 * Turns entity records into a YAML data model. Each entity becomes a table whose columns carry a
 * lowercased type and a key constraint, and each outbound relationship becomes an entry naming the
 * target table, the source table, the source attribute and the type. reconstructYaml builds the
 * RecommendedDataModelDefinition and serializes it. The constructor's list is shared, and
 * buildTables sorts it in place.
 */
package com.torneno.requirementscapture.datamodel.yaml;

import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDto;
import com.torneno.requirementscapture.datamodel.dto.ColumnDefinition;
import com.torneno.requirementscapture.datamodel.dto.EntityAttributeInfo;
import com.torneno.requirementscapture.datamodel.dto.RecommendedDataModelDefinition;
import com.torneno.requirementscapture.datamodel.dto.RelationshipDefinition;
import com.torneno.requirementscapture.datamodel.dto.TableDefinition;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class YamlDataModelProcessor {
	private static final Logger LOG = Logger.getLogger(YamlDataModelProcessor.class);

	List<ReqCaptureEntityDto> entities;

	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public YamlDataModelProcessor(List<ReqCaptureEntityDto> entities) {
		this.entities = entities;
	}

	/**
	 * Reconstructs the YAML file from entities and their relationships.
	 * @return - YAML file represented as String
	 */
	public String reconstructYaml() {
		ObjectMapper mapper = createYamlObjectMapper();
		RecommendedDataModelDefinition rdmDef = buildRecommendedDataModelDefinition();

		// Only serialization failures are caught here; an IllegalStateException from
		// processRelationship for an unknown attribute UUID passes through to the caller.
		try {
			return mapper.writeValueAsString(rdmDef);
		} catch (JsonProcessingException e) {			
			LOG.debug("Failed to serialize data model to YAML", e);
			
			// On a serialization error the failure is logged only at debug level, and callers get
			// an empty string instead of an exception.
			return "";
		}
	}

	/**
	 * MINIMIZE_QUOTES leaves strings unquoted where YAML allows, LITERAL_BLOCK_STYLE off keeps
	 * multi-line strings out of | blocks, and WRITE_DOC_START_MARKER off drops the leading ---
	 * line.
	 */
	private ObjectMapper createYamlObjectMapper() {
		YAMLFactory yamlFactory = new YAMLFactory();
		yamlFactory.configure(YAMLGenerator.Feature.MINIMIZE_QUOTES, true);
		yamlFactory.configure(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE, false);
		yamlFactory.configure(YAMLGenerator.Feature.WRITE_DOC_START_MARKER, false);
		return new ObjectMapper(yamlFactory);
	}

	private RecommendedDataModelDefinition buildRecommendedDataModelDefinition() {
		RecommendedDataModelDefinition rdmDef = new RecommendedDataModelDefinition();
		
		// Tables are built first because buildTables sorts the entity list, which the relationship
		// steps then read in name order.
		Map<String, TableDefinition> tables = buildTables(entities);
		List<ReqCaptureRelationshipDto> relationships = gatherRelationships(entities);
		rdmDef.setTables(tables);
		rdmDef.setRelationships(reconstructRelationships(entities, relationships));
		
		return rdmDef;
	}

	private Map<String, TableDefinition> buildTables(List<ReqCaptureEntityDto> entities) {
		Map<String, TableDefinition> tables = new LinkedHashMap<>();

		// Sorting mutates the list given to the constructor; an unmodifiable list, such as one
		// from List.of, throws UnsupportedOperationException here.
		entities.sort(Comparator.comparing(ReqCaptureEntityDto::name));
		for (ReqCaptureEntityDto entity : entities) {
			TableDefinition table = new TableDefinition();
			Map<String, ColumnDefinition> columns = new HashMap<>();
			for (ReqCaptureEntityAttributeDto attr : entity.attributes()) {
				columns.put(attr.name(), buildColumn(attr));
			}
			table.setColumns(columns);
			tables.put(entity.name(), table);
		}
		return tables;
	}

	/**
	 * Gives each column at most one constraint. If Order.customerId links to Customer.ID, ID gets
	 * only primary key even though it is referenced, while customerId gets foreign key.
	 */
	private ColumnDefinition buildColumn(ReqCaptureEntityAttributeDto attr) {
		ColumnDefinition col = new ColumnDefinition();
		col.setType(attr.type().toString().toLowerCase());
		col.setConstraints(new ArrayList<>());

		if (attr.isPrimaryKey()) {
			col.addConstraint("primary key");
		} else if (!attr.outboundRelationships().isEmpty() || !attr.inboundRelationships().isEmpty()) {
			col.addConstraint("foreign key");
		}

		return col;
	}

	/**
	 * Collects only outbound lists, so each relationship is taken from its source attribute and
	 * inbound lists are not read.
	 */
	private List<ReqCaptureRelationshipDto> gatherRelationships(List<ReqCaptureEntityDto> entities) {
		List<ReqCaptureRelationshipDto> relationships = new ArrayList<>();
		for (ReqCaptureEntityDto entity : entities) {
			for (ReqCaptureEntityAttributeDto attr : entity.attributes()) {
				relationships.addAll(attr.outboundRelationships());
			}
		}
		return relationships;
	}

    private List<RelationshipDefinition> reconstructRelationships(List<ReqCaptureEntityDto> entities, List<ReqCaptureRelationshipDto> rels) {
        List<RelationshipDefinition> relationships = new ArrayList<>();
        Map<UUID, EntityAttributeInfo> uuidToAttributeMap = buildUuidToAttributeMap(entities);

        for (ReqCaptureRelationshipDto rel : rels) {
            relationships.add(processRelationship(rel, uuidToAttributeMap));
        }

        // Sorted by target table, then source table, then source attribute, then type (none
        // first), so output order does not depend on input order.
        relationships.sort(Comparator
                .comparing(RelationshipDefinition::getTable)
                .thenComparing(RelationshipDefinition::getWith)
                .thenComparing(RelationshipDefinition::getVia)
                .thenComparing(RelationshipDefinition::getHas, Comparator.nullsFirst(Comparator.naturalOrder())));

        return relationships;
    }

	/**
	 * Indexes every attribute of every entity by UUID, paired with its entity name; if two
	 * attributes share a UUID, the first one in sorted entity order wins.
	 */
	private Map<UUID, EntityAttributeInfo> buildUuidToAttributeMap(List<ReqCaptureEntityDto> entities) {
	    return entities.stream()
	        .flatMap(entity -> entity.attributes().stream()
	            .map(attribute -> new AbstractMap.SimpleEntry<>(attribute.uuid(),
	                new EntityAttributeInfo(entity.name(), attribute))))
	        .collect(Collectors.toMap(
	            Map.Entry::getKey,
	            Map.Entry::getValue,
	            (existing, replacement) -> existing));
	}

    /**
     * Resolves both attribute UUIDs through the index. For a link from Order.customerId to
     * Customer.ID this gives table Customer, with Order and via customerId. A UUID not in the
     * index throws IllegalStateException.
     */
    private RelationshipDefinition processRelationship(ReqCaptureRelationshipDto rel, Map<UUID, EntityAttributeInfo> uuidToAttributeMap) {
        UUID sourceAttributeUuid = rel.sourceAttributeUuid();
        UUID targetAttributeUuid = rel.targetAttributeUuid();

        EntityAttributeInfo sourceInfo = uuidToAttributeMap.get(sourceAttributeUuid);
        if (sourceInfo == null) {
            throw new IllegalStateException("Attribute with UUID " + sourceAttributeUuid + " not found.");
        }

        EntityAttributeInfo targetInfo = uuidToAttributeMap.get(targetAttributeUuid);
        if (targetInfo == null) {
            throw new IllegalStateException("Attribute with UUID " + targetAttributeUuid + " not found.");
        }

        RelationshipDefinition relationship = new RelationshipDefinition();
        relationship.setTable(targetInfo.getEntityName());
        relationship.setWith(sourceInfo.getEntityName());
        relationship.setVia(sourceInfo.getAttribute().name());

        if (rel.type() != null) {
            relationship.setHas(rel.type().getType());
        }

        return relationship;
    }
}
