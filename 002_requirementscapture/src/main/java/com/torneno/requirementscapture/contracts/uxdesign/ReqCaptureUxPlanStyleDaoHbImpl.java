/*
 * Hibernate implementation of the UX plan style DAO, which finds the style through its
 * requirementsCapture association using a unique-result criteria query.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;
import com.torneno.requirementscapture.contracts.RequirementsCapture;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class ReqCaptureUxPlanStyleDaoHbImpl extends GenericDaoHbImpl<ReqCaptureUxPlanStyle, Long> implements ReqCaptureUxPlanStyleDao {
    private static final String PROP_REQ_CAPTURE = "requirementsCapture";

    public ReqCaptureUxPlanStyleDaoHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    public Class<? extends ReqCaptureUxPlanStyle> getEntityClass() {
        return ReqCaptureUxPlanStyle.class;
    }

    @Override
    public ReqCaptureUxPlanStyle getUxPlanStyleByReqCapture(RequirementsCapture rc) {
        final DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
        criteria.add(Restrictions.eq(PROP_REQ_CAPTURE, rc));
        // deleteByReqCapture treats a null result here as nothing to delete.
        return super.getUniqueResultByCriteria(criteria);
    }

    @Override
    public void deleteByReqCapture(RequirementsCapture rc) {
        // Reusing the lookup makes the delete remove exactly the style that
        // getUxPlanStyleByReqCapture would return; a capture with no style is a no-op.
        final ReqCaptureUxPlanStyle style = getUxPlanStyleByReqCapture(rc);
        if (style == null) return;

        super.getSession().delete(style);
    }
}
