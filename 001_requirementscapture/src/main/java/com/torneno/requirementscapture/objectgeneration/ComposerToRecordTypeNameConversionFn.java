package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.stream.Collectors;

/*
 * Computes the record type name from the composer table name, prefixed with the app prefix.
 *
 * E.g. with app prefix "TESTAPP":
 *
 * COMPOSER_BUNDLE_TYPE ==> TESTAPP Composer Bundle Type
 */
public class ComposerToRecordTypeNameConversionFn extends Function {

    public static final String FN_NAME = "requirements_capture_composerToRecordTypeNameConversion_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    @Override
    public Value<String> eval(EvalPath evalPath, Value[] params, AppianScriptContext asc) throws ScriptException {
        check(params, 2, 2);

        String composerTableName = Type.STRING.castStorage(params[0], asc);
        String appPrefix = Type.STRING.castStorage(params[1], asc);

        return Type.STRING.valueOf(convert(composerTableName, appPrefix));
    }

    /**
     * Each underscore-separated part must be non-empty. A leading underscore, a doubled
     * underscore, or an empty name yields an empty part, and substring(0, 1) then throws. Trailing
     * underscores are dropped by split.
     */
    public static String convert(String composerTableName, String appPrefix) {
        String recordTypeName = Arrays.stream(composerTableName.split("_"))
                .map(val -> val.substring(0, 1).toUpperCase() + val.substring(1).toLowerCase()) // Capitalize the first letter of each word split by "_" and lowercase the rest
                .collect(Collectors.joining(" "));

        // The prefix is used exactly as given, without re-casing.
        return String.format("%s %s", appPrefix, recordTypeName);
    }
}
