/*
 * An expression function that takes one application UUID, looks up the matching requirements
 * capture record through the injected service and returns a boolean saying whether that record's
 * data model is outdated. A blank UUID throws before any lookup, while a missing record or any
 * exception during the lookup yields false.
 */
package com.torneno.requirementscapture.datamodel;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.log4j.Logger;

@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class IsDataModelOutdatedFn extends Function {

  public static final String FN_NAME = "requirements_capture_isDataModelOutdated";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final Logger LOG = Logger.getLogger(IsDataModelOutdatedFn.class);
  /**
   * Marked transient, so the service is left out of the function's Java serialized form.
   */
  private final transient RequirementsCaptureService rcs;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public IsDataModelOutdatedFn(RequirementsCaptureService rcs) {
    this.rcs = rcs;
  }

  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
    check(value, 1, 1);
    // Trimming first means a whitespace-only argument such as "  " is rejected as empty by the
    // check below.
    String appUuid = Type.STRING.castStorage(value[0], context).trim();
    if (appUuid.isEmpty()) {
      throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
    }
    try {
      RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);
      // With no record for the UUID there is no id to pass, so the answer falls back to false
      // without a second service call.
      boolean isOutdated = rc != null ? rcs.isDataModelOutdated(rc.getId()) : false;
      return Type.BOOLEAN.valueOf(isOutdated ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    } catch (Exception e) {
      // Any exception from either service call is logged and answered with false, so callers get
      // the same result as for an up-to-date model.
      LOG.error("An unknown error occurred extracting data model outdated response", e);
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
  }
}
