/*
 * Exposes an expression function that refreshes an app's data model last-modified timestamp
 * through RequirementsCaptureService and returns the new timestamp to the expression.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class UpdateDataModelTimestampFn extends Function {
	public static final String FN_NAME = "requirements_capture_updateDataModelTimestamp";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
	private static final Logger LOG = Logger.getLogger(UpdateDataModelTimestampFn.class);
	private final transient RequirementsCaptureService rcs;


	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public UpdateDataModelTimestampFn(RequirementsCaptureService rcs) {
		this.rcs = rcs;
	}

	@Override
	public Value eval(EvalPath evalPath, Value[] parameters, AppianScriptContext asc) {
		// Exactly one parameter, the app UUID, is required. It is trimmed before the service call,
		// which both updates the stored timestamp and returns it.
		check(parameters, 1, 1);
		String appUuid = Type.STRING.castStorage(parameters[0], asc).trim();
		long dataModelLastModifiedTs = this.rcs.updateDataModelLastModifiedTsByAppUuid(appUuid);
		// The long timestamp is widened to double because the function returns it as a decimal
		// value.
		return Type.DECIMAL.valueOf((double) dataModelLastModifiedTs);
	}
}
