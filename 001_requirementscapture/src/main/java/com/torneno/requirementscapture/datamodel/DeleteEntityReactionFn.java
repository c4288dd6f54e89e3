/*
 * Reaction function that deletes one data-model entity by its UUID and returns a success
 * dictionary wrapping TRUE.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.UUID;

public class DeleteEntityReactionFn implements ReactionFunction {
    
    public static final String FN_NAME = "requirements_dataModel_deleteEntityReaction";
    private final transient RequirementsCaptureService rcs;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public DeleteEntityReactionFn(final RequirementsCaptureService rcs) {
        this.rcs = rcs;
    }

    @Override
    public String getKey() {
        return FN_NAME;
    }

    @Override
    public Value activate(Value[] args) {
        ParameterCountException.check(args, 1, 1);
        // The argument's string form must be a valid UUID; parsing happens inside the try below,
        // so a malformed value is wrapped like any service failure.
        String entityUuid = args[0].toString();
        
        try {
            rcs.deleteEntity(UUID.fromString(entityUuid));
            return ReturnDictionary.returnSuccess(Value.TRUE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
