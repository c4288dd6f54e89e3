/*
 * Hibernate implementation of the UX plan screen DAO. Screens of a capture are matched by passing
 * the capture entity itself to the requirementsCapture association, and single screens are matched
 * on the uuid property.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.requirementscapture.contracts.RequirementsCapture;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class ReqCaptureUxPlanScreenDaoHbImpl extends GenericDaoHbImpl<ReqCaptureUxPlanScreen, Long> implements ReqCaptureUxPlanScreenDao {
    private static final String PROP_UUID = "uuid";
    /**
     * This names an association, so queries compare against the RequirementsCapture entity rather
     * than a raw id.
     */
    private static final String PROP_REQ_CAPTURE = "requirementsCapture";

    public ReqCaptureUxPlanScreenDaoHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Class<? extends ReqCaptureUxPlanScreen> getEntityClass() {
        return ReqCaptureUxPlanScreen.class;
    }

    @Override
    public List<ReqCaptureUxPlanScreen> getAllUxPlanScreensByReqCapture(RequirementsCapture rc) {
        final DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
        // No ordering is added, so the list comes back in whatever order the database returns.
        criteria.add(Restrictions.eq(PROP_REQ_CAPTURE, rc));

        return super.getListByCriteria(criteria);
    }

    @Override
    public ReqCaptureUxPlanScreen getUxPlanScreenByUuid(String uuid) {
        return getUniqueResultByProperty(PROP_UUID, uuid);
    }

    @Override
    public List<String> getAllUxPlanScreenUuidsByReqCapture(RequirementsCapture rc) {
        final DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
        criteria.add(Restrictions.eq(PROP_REQ_CAPTURE, rc));
        // Projecting the uuid property makes the query return plain strings instead of loaded
        // screen entities, which is what lets the list be returned as List<String>.
        criteria.setProjection(Projections.property(PROP_UUID));
        // This runs directly on the current session instead of going through getListByCriteria.
        return criteria.getExecutableCriteria(getSession()).list();
    }

    @Override
    public void deleteByUuid(String uuid) {
        final ReqCaptureUxPlanScreen screen = getUniqueResultByProperty(PROP_UUID, uuid);
        // A missing uuid returns quietly.
        if (screen == null) return;

        super.getSession().delete(screen);
    }
}
