/*
 * Implements ReqCaptureEntityAttributeDao on the generic Hibernate DAO base. getEntityClass tells
 * the base which mapped class to query. getAttributeByUuid delegates to the base's unique-result
 * search on the uuid property.
 */
package com.torneno.requirementscapture.contracts.datamodel;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

public class ReqCaptureEntityAttributeDaoHbImpl extends GenericDaoHbImpl<ReqCaptureEntityAttribute, Long> implements ReqCaptureEntityAttributeDao {

    public ReqCaptureEntityAttributeDaoHbImpl(final DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Class<? extends ReqCaptureEntityAttribute> getEntityClass() {
        return ReqCaptureEntityAttribute.class;
    }

    @Override
    public ReqCaptureEntityAttribute getAttributeByUuid(final String uuid) {
        return getUniqueResultByProperty("uuid", uuid);
    }
}
