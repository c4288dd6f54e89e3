/*
 * Turns a list of entity dictionaries, in the shape EntityTransformer writes, into a JSON string
 * for an ERD widget. The JSON holds nodes with their attributes, connectors for relationships, and
 * the suite context path. eval casts its single argument, createNodesAndConnectors builds plain
 * serializable holder objects in two passes, and Gson serializes the wrapper. Connectors come only
 * from outbound relationships, so each relationship stored on its source attribute yields one
 * connector.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.SuiteConfiguration;
import com.google.gson.Gson;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
@SuppressFBWarnings({"SE_NO_SERIALVERSIONID"})
public final class GetErdWidgetData extends Function {

    public final static String FN_NAME = "requirements_capture_getErdWidgetData";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);


    // Read only for getContextPath, once per eval call.
    private transient SuiteConfiguration suiteConfiguration;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetErdWidgetData(SuiteConfiguration suiteConfiguration) {
        this.suiteConfiguration = suiteConfiguration;
    }

    public Value<String> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);

        // The argument is cast to a list of maps; each map is one entity node.
        ImmutableDictionary[] nodesAsDictionaries = Type.LIST_OF_MAP.castStorage(value[0], context);

        NodesAndConnectors nodesAndConnectors = createNodesAndConnectors(nodesAsDictionaries);

        ErdWidgetData erdWidgetData = new ErdWidgetData();
        erdWidgetData.nodesAndConnectors = nodesAndConnectors;
        // The context path gets a leading slash, so a configured path "x" is sent as "/x".
        erdWidgetData.contextPath = "/" + suiteConfiguration.getContextPath();

        // Holder field names become the JSON keys, so renaming a field changes the widget's input.
        // Gson leaves out null fields by default, so a connector whose target node was not found
        // has no targetNodeId key.
        return Type.STRING.valueOf(new Gson().toJson(erdWidgetData));
    }


    // Works in two passes. The first pass creates nodes, creates connectors with only their source
    // node, and records which node owns each attribute id; the second pass fills in each
    // connector's target node. Example: node A's attribute a1 points to b1 on node B listed after
    // A. When a1 is read, b1 has not been seen yet, so the second pass sets that connector's
    // targetNodeId to B.
    private NodesAndConnectors createNodesAndConnectors(ImmutableDictionary[] nodesAsDictionaries) {
        List<ErdNode> nodes = new ArrayList<>();
        List<ErdConnector> connectors = new ArrayList<>();

        //We cannot have the targetNodeId by the time we extract the nodes and connectors
        //so we have to keep track of a map of attribute id -> node id and later add that information
        Map<String, String> attrIdToNodeId = new HashMap<>();

        for (ImmutableDictionary nodeAsDict : nodesAsDictionaries) {
            ErdNode node = new ErdNode();
            // Entries are cast directly to String, so id, name and type must hold string values,
            // as entityToDict and attributeToDict write them.
            node.id = (String) nodeAsDict.get("id").getValue();
            node.name = (String) nodeAsDict.get("name").getValue();
            node.attributes = new ArrayList<>();

            ImmutableDictionary[] attributes = (ImmutableDictionary[]) nodeAsDict.get("attributes").getValue();
            for (ImmutableDictionary attribute : attributes) {
                ErdNodeAttribute erdAttribute = new ErdNodeAttribute();
                erdAttribute.id = (String) attribute.get("id").getValue();
                erdAttribute.name = (String) attribute.get("name").getValue();
                erdAttribute.isPk = attribute.get("isPrimaryKey").booleanValue();
                erdAttribute.type = (String) attribute.get("type").getValue();
                //By checking if the array has a length > 0 we know if it is a relationship
                ImmutableDictionary[] outboundRelationships = (ImmutableDictionary[]) attribute.get("outboundRelationships").getValue();
                // isRelationship is true only for attributes with at least one outbound
                // relationship; attributes that are only the target of a relationship stay false.
                erdAttribute.isRelationship = outboundRelationships.length > 0;

                for (ImmutableDictionary relationship : outboundRelationships) {
                    String targetAttributeId = (String) relationship.get("targetAttributeId").getValue();
                    String sourceAttributeId = (String) relationship.get("sourceAttributeId").getValue();
                    String relationshipType = (String) relationship.get("type").getValue();
                    ErdConnector connector = new ErdConnector();
                    // The source node is the node being read, while sourceAttributeId comes from
                    // the relationship entry rather than from the attribute that holds it.
                    connector.sourceNodeId = node.id;
                    connector.sourceAttributeId = sourceAttributeId;
                    connector.targetAttributeId = targetAttributeId;
                    connector.type = relationshipType;
                    connectors.add(connector);
                }
                node.attributes.add(erdAttribute);
                // HashMap.put keeps the last owner, so if two nodes contain the same attribute id,
                // the later node wins.
                attrIdToNodeId.put(erdAttribute.id, node.id);
            }
            nodes.add(node);
        }
        //Add the target node id for the connectors
        connectors.forEach(connector -> connector.targetNodeId = attrIdToNodeId.get(connector.targetAttributeId));

        NodesAndConnectors nac = new NodesAndConnectors();
        nac.nodes = nodes;
        nac.connectors = connectors;
        return nac;
    }

    // Holder classes exist only to be serialized by Gson; their field names are the keys the
    // widget reads.
    private static final class ErdNodeAttribute implements Serializable {
        String id;
        String name;
        String type;
        boolean isPk;
        boolean isRelationship;
    }

    private static final class ErdNode implements Serializable {
        String id;
        String name;
        List<ErdNodeAttribute> attributes;
    }

    private static final class ErdConnector implements Serializable {
        String sourceNodeId;
        String sourceAttributeId;
        String targetNodeId;
        String targetAttributeId;
        String type;
    }

    private static final class NodesAndConnectors implements Serializable {
        List<ErdNode> nodes;
        List<ErdConnector> connectors;
    }

    // The top-level JSON object, with the node and connector lists under nodesAndConnectors beside
    // contextPath.
    private static final class ErdWidgetData implements Serializable {
        private NodesAndConnectors nodesAndConnectors;
        private String contextPath;
    }

}
