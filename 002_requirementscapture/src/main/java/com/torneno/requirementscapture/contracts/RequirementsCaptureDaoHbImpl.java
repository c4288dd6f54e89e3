/*
 * Implements RequirementsCaptureDao on the generic Hibernate DAO base. getEntityClass tells the
 * base which mapped class to query. The application-UUID lookup delegates to the base's
 * unique-result search on the applicationUuid property.
 */
package com.torneno.requirementscapture.contracts;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

public class RequirementsCaptureDaoHbImpl extends GenericDaoHbImpl<RequirementsCapture, Long> implements RequirementsCaptureDao {

    public RequirementsCaptureDaoHbImpl(final DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Class<? extends RequirementsCapture> getEntityClass() {
        return RequirementsCapture.class;
    }

    @Override
    public RequirementsCapture getRequirementsCaptureByApplicationUuid(final String applicationUuid){
        return super.getUniqueResultByProperty("applicationUuid", applicationUuid);
    }
}
