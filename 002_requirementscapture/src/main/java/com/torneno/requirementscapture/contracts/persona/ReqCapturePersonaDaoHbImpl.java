/*
 * Hibernate implementation of the persona DAO. It builds criteria on the uuid,
 * requirementsCaptureId and name properties and runs them through the GenericDaoHbImpl helpers.
 */
package com.torneno.requirementscapture.contracts.persona;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ReqCapturePersonaDaoHbImpl extends GenericDaoHbImpl<Persona, Long> implements ReqCapturePersonaDao {
  /**
   * These strings must match the mapped Persona property names; a mismatch only shows up when a
   * query runs.
   */
  private static final String PROP_UUID = "uuid";
  private static final String PROP_REQ_CAPTURE_ID = "requirementsCaptureId";
  private static final String PROP_NAME = "name";

  public ReqCapturePersonaDaoHbImpl(DaoContext daoContext) {
    super(daoContext);
  }

  @Override
  public Class<? extends Persona> getEntityClass() {
    return Persona.class;
  }

  @Override
  public List<Persona> getPersonasByRequirementsCaptureId(Long reqCapId) {
    final DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
    criteria.add(Restrictions.eq(PROP_REQ_CAPTURE_ID, reqCapId));
    // Sorting by name ascending gives callers a stable order.
    criteria.addOrder(Order.asc(PROP_NAME));

    return super.getListByCriteria(criteria);
  }

  @Override
  public Persona getPersonaByRequirementsCaptureIdAndName(Long reqCapId, String personaName) {
    final DetachedCriteria criteria = DetachedCriteria.forEntityName(getEntityName());
    criteria.add(Restrictions.eq(PROP_REQ_CAPTURE_ID, reqCapId));
    criteria.add(Restrictions.eq(PROP_NAME, personaName));
    // Expects at most one persona per capture and name.
    return super.getUniqueResultByCriteria(criteria);
  }

  @Override
  public Persona getPersonaByUuid(String uuid) {
    return getUniqueResultByProperty(PROP_UUID, uuid);
  }

  @Override
  public void deleteByUuid(String uuid) {
    final Persona p = getUniqueResultByProperty(PROP_UUID, uuid);
    // An unknown uuid returns quietly instead of failing.
    if (p == null) return;
    super.getSession().delete(p);
  }

  @Override
  public void deleteByReqCapId(Long rcId) {
    // Removes every persona whose requirementsCaptureId equals rcId in one call.
    super.deleteByProperty(PROP_REQ_CAPTURE_ID, rcId);
  }
}
