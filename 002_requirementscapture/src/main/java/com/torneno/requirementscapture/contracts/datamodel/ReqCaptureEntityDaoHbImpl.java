/*
 * Implements entity data access on the generic persistence base class. getEntityClass tells the
 * base which entity type it handles, and getEntityByUuid asks the base for the single entity whose
 * uuid property equals the given string.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

public class ReqCaptureEntityDaoHbImpl extends GenericDaoHbImpl<ReqCaptureEntity, Long>
    implements ReqCaptureEntityDao {

  public ReqCaptureEntityDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public Class<? extends ReqCaptureEntity> getEntityClass() {
    return ReqCaptureEntity.class;
  }

  @Override
  public ReqCaptureEntity getEntityByUuid(String uuid) {
    return getUniqueResultByProperty("uuid", uuid);
  }
}
