/*
 * Implements relationship data access on the generic persistence base class. It supplies only the
 * context passed to the constructor and the entity type returned from getEntityClass.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

public class ReqCaptureRelationshipDaoHbImpl
    extends GenericDaoHbImpl<ReqCaptureRelationship, Long> implements ReqCaptureRelationshipDao {

  public ReqCaptureRelationshipDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public Class<? extends ReqCaptureRelationship> getEntityClass() {
    return ReqCaptureRelationship.class;
  }
}
