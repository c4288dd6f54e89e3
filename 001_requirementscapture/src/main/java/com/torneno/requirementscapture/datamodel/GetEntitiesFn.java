/*
 * Exposes a one-argument function that looks up the requirements capture for an application uuid,
 * fetches its entities and returns them in the list-of-dictionaries form EntityTransformer
 * produces. Input validation and the lookup throw to the caller. Failures while fetching or
 * transforming entities are logged, and the function returns null.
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
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * requirements_capture_getEntities_internal(string appUuid)
 * <p>
 * parameters:
 * appUuid - the application uuid
 * <p>
 * returns(list of dictionary)
 */
@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class GetEntitiesFn extends Function {
    public static final String FN_NAME = "requirements_capture_getEntities_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final Logger LOG = Logger.getLogger(GetEntitiesFn.class);

    private transient final RequirementsCaptureService rcs;


    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetEntitiesFn(RequirementsCaptureService rcs) {
        this.rcs = rcs;
    }

    public Value<ImmutableDictionary[]> eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
        check(value, 1, 1);

        // The uuid is not trimmed, so whitespace-only text passes the empty check below and
        // reaches the lookup.
        String appUuid = Type.STRING.castStorage(value[0], context);
        if (appUuid.isEmpty()) {
            throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
        }

        // Get RequirementsCapture for the given app uuid
        RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
        // Thrown outside the try, so this exception reaches the caller instead of being logged.
        if (rc == null) {
            throw new IllegalStateException("Requirements capture does not exist");
        }

        Long rcId = rc.getId();

        // Stays null if anything in the try throws, so in that case callers get null rather than
        // an empty list.
        Value<ImmutableDictionary[]> entitiesValue = null;

        // The capture's numeric id, not the app uuid, keys the entity query.
        try {
            List<ReqCaptureEntityDto> entities = rcs.getEntities(rcId);

            // transform entity DTOs into Appian function-supported data structures
            EntityTransformer entityTransformer = new EntityTransformer();


            entitiesValue = entityTransformer.transformEntitiesToDictionaries(entities);
        }
        catch(IllegalStateException e) {
            LOG.error(String.format("Illegal state encountered: %s", e.getMessage()), e);
        }
        catch(Exception e) {
            LOG.error(String.format("Unknown error when extracting entities App ID: %s", appUuid), e);
        }

        return entitiesValue;
    }

}
