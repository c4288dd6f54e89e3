/*
 * Expression function that takes no arguments and returns the names of every
 * ReqCaptureEntityAttributeType constant as a list of strings.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

import org.apache.log4j.Logger;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class DataModelAttributeTypesFn extends Function {

    public static final String FN_NAME = "requirements_capture_dataModel_attribute_Types";
    /**
     * Identifier in the SYS domain under which the function is registered.
     */
    public static final Id FN_ID = new Id(Domain.SYS,FN_NAME);
    private static final Logger LOG = Logger.getLogger(DataModelAttributeTypesFn.class);

    public DataModelAttributeTypesFn() {}

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
        // Any argument count other than zero is rejected.
        check(value, 0,0);

        // values() returns the constants in declaration order, so the list order follows the enum;
        // these names are the strings Enum.valueOf accepts for an attribute type.
        return Type.LIST_OF_STRING
            .valueOf(
                Arrays.stream(ReqCaptureEntityAttributeType.values())
                        .map(Enum::name)
                        .toArray(String[]::new)
            );
    }
}
