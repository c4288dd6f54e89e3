package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Objects;

public class CheckForExistingSiteFn extends Function {

    public static final String FN_NAME = "requirements_objectGeneration_checkForExistingSite";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final ObjectGenerationNameService objectGenerationNameService;

    public CheckForExistingSiteFn(ObjectGenerationNameService objectGenerationNameService) {
        this.objectGenerationNameService = objectGenerationNameService;
    }

    /**
     * Checks (using the "deconflict name" service) whether a site already exists with the expected name.
     * @param params[0] appName: the app name
     * @param params[1] appPrefix: the app prefix
     *  < <appPrefix> <appName> > is the format expected to deconflict against
     * @return the expected site name as a String value if no site with that name exists (null otherwise)
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext asc) throws ScriptException {
        check(params, 2, 2);
        String appName = Type.STRING.castStorage(params[0], asc);
        String appPrefix = Type.STRING.castStorage(params[1], asc);

        String siteToGenerate = null;
        try {
            // For example, prefix "ABC" and name "Sales" give "ABC Sales".
            String expectedSiteName = String.format("%s %s", appPrefix, appName);
            String siteName = objectGenerationNameService.deconflictObjectName(expectedSiteName, Type.SITE);
            // The service returns the input unchanged only when no site of that name exists. Any
            // other result means one exists, so null is returned.
            if (Objects.equals(siteName, expectedSiteName)) {
                siteToGenerate = siteName;
            }
        } catch (Exception e) {
            // Service failures surface as an unchecked exception here, not as ScriptException.
            throw new RuntimeException(e);
        }
        return Value.valueOf(siteToGenerate);
    }
}
