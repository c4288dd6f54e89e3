/*
 * Reaction function that saves data-model updates for an application. It takes the application
 * UUID and an updates string, trims both, rejects a blank UUID and hands both to the service's
 * dataModelUpdateSave. On success it returns true. Any Throwable from the service is logged at
 * warn level and replaced by a RuntimeException with a fixed message that does not carry the
 * original as its cause.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class DataModelSaveUpdateFn implements ContextDependentReactionFunction {
    public static final String FN_NAME = "requirements_capture_dataModel_saveUpdate";
    public static final Id FN_ID = new Id(Domain.SYS,FN_NAME);
    private static final Logger LOG = Logger.getLogger(DataModelSaveUpdateFn.class);

    private final transient RequirementsCaptureService rcs;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public DataModelSaveUpdateFn(final RequirementsCaptureService rcs) {
        this.rcs = rcs;
    }

    @Override
    public String getKey() {
        return FN_NAME;
    }

    @Override
    public Value activate(Value[] value, AppianScriptContext appianScriptContext) {
        // Exactly two arguments: the application UUID and the updates string.
        ParameterCountException.check(value, 2,2);

        String appUuid = Type.STRING.castStorage(value[0], appianScriptContext).trim();
        String updates = Type.STRING.castStorage(value[1], appianScriptContext).trim();

        // Runs after trimming, so a UUID made only of whitespace is rejected here, before the
        // service is called.
        if (appUuid.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
        }

        try {
            rcs.dataModelUpdateSave(appUuid, updates);
        } catch (Throwable t) {
            // The original Throwable is recorded only in this log entry, because the rethrown
            // exception carries no cause.
            LOG.warn(t);
            throw new RuntimeException("Failed to save new datamodel");
        }

        // Reached only when the save did not throw.
        return  Type.getBooleanValue(true);
    }
}
