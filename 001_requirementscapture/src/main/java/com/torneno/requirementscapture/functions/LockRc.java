/*
 * Takes an application uuid, passes three lock ids derived from it to the lock service's
 * breakLock, and returns the resulting lock record as a value. For uuid abc the ids are "rc.abc",
 * "rc.sourceUuid.abc" and "rc.metric.abc".
 */
package com.torneno.requirementscapture.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.type.cdt.DesignObjectLockDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class LockRc extends Function {
  public static final String FN_NAME = "requirements_capture_lock";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private final DesignObjectLockService lockService;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public LockRc(DesignObjectLockService designObjectLockService) {
    this.lockService = designObjectLockService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);

    String appUuid = Type.STRING.castStorage(value[0], context);

    DesignObjectLockDto lock = lockService.breakLock(
        "rc." + appUuid,
        "rc.sourceUuid." + appUuid,
        "rc.metric." + appUuid
    );

    // The DTO is converted through its typed value so the expression layer receives a Value.
    return Value.fromTypedValue(lock.toTypedValue());
  }
}
