/*
 * Implements a reaction that saves edits to a single data model entity. It converts the incoming
 * entity dictionary to a ReqCaptureEntityDto, updates it through RequirementsCaptureService, and
 * rebuilds relationships from the dictionary's attributes with CreateEntityReactionFn's helper. It
 * then updates the data model timestamp and returns the saved entity as a dictionary.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

public class UpdateEntityReactionFn implements ContextDependentReactionFunction {
	private static final Logger LOG = Logger.getLogger(UpdateEntityReactionFn.class);
	public static final String FN_NAME = "requirements_dataModel_updateEntityReaction";
	private final transient RequirementsCaptureService rcs;
	public static final String ENTITY_KEY_ATTRIBUTES = "attributes";

	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public UpdateEntityReactionFn(RequirementsCaptureService rcs) {
		this.rcs = rcs;
	}

	@Override
	public String getKey() {
		return FN_NAME;
	}

	@Override
	public Value activate(Value[] parameters, AppianScriptContext asc) {
		// Every exception, including a wrong parameter count, is caught below, logged and turned
		// into a null value, so callers get a null value rather than an exception.
		try {
			ParameterCountException.check(parameters, 1, 1);
			ImmutableDictionary entityDict = Type.MAP.castStorage(parameters[0], asc);
			ReqCaptureEntityDto updateDto = new EntityTransformer().dictToEntity(entityDict, false);
			ReqCaptureEntityDto saved = rcs.updateEntity(updateDto);
			// Attributes are read from the original input dictionary, not from the saved entity.
			// Relationships are set up only after the update so they can refer to the saved
			// entity.
			ImmutableDictionary[] attributeDicts = Type.LIST_OF_MAP.castStorage(entityDict.get(ENTITY_KEY_ATTRIBUTES), asc);
			CreateEntityReactionFn.setUpAndCreateRelationships(saved, attributeDicts, rcs, asc);
			// The timestamp is looked up by the saved entity's UUID and updated only after the
			// relationships are written.
			rcs.updateDataModelLastModifiedTsByEntity(saved.uuid().toString());
			return Type.MAP.valueOf(new EntityTransformer().entityToDict(saved));
		}
		catch (Exception e) {
			LOG.error("Unknown error when loading recommended data model", e);
			return Value.getNull();
		}
	}
}
