/*
 * Implements design object reference data access on the generic persistence base class. It
 * supplies only the context passed to the constructor and, through getEntityClass, the entity type
 * it handles.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

public class ReqCaptureEntityDesignObjectRefDaoHbImpl
    extends GenericDaoHbImpl<ReqCaptureEntityDesignObjectRef, Long>
    implements ReqCaptureEntityDesignObjectRefDao {

  public ReqCaptureEntityDesignObjectRefDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public Class<? extends ReqCaptureEntityDesignObjectRef> getEntityClass() {
    return ReqCaptureEntityDesignObjectRef.class;
  }
}
