// Stands in for the host platform's Hibernate DAO base: every call works on the current Session of
// the running transaction.
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.SpringDao;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public abstract class GenericDaoHbImpl<T, I extends Serializable> implements SpringDao<T, I> {
  private final SessionFactory sessionFactory;

  protected GenericDaoHbImpl(DaoContext daoContext) {
    this.sessionFactory = daoContext.getSessionFactory();
  }

  public abstract Class<? extends T> getEntityClass();

  protected String getEntityName() {
    return getEntityClass().getName();
  }

  protected Session getSession() {
    return sessionFactory.getCurrentSession();
  }

  @Override
  @SuppressWarnings("unchecked")
  public I create(T entity) {
    return (I) getSession().save(entity);
  }

  @Override
  public void update(T entity) {
    getSession().update(entity);
  }

  @Override
  public void createOrUpdate(T entity) {
    getSession().saveOrUpdate(entity);
  }

  @Override
  public T get(I id) {
    return getSession().get(getEntityClass(), id);
  }

  /**
   * Loads the row and deletes it through the session, so mapped cascades apply. An unknown id
   * deletes nothing.
   */
  @Override
  public void delete(I id) {
    T entity = get(id);
    if (entity != null) {
      getSession().delete(entity);
    }
  }

  @Override
  public void delete(Collection<I> ids) {
    for (I id : ids) {
      delete(id);
    }
  }

  /**
   * A bulk delete: it bypasses the session and its cascades, so callers delete child tables first.
   */
  @Override
  public void deleteAll() {
    getSession().createQuery("delete from " + getEntityName()).executeUpdate();
  }

  @SuppressWarnings("unchecked")
  protected List<T> getListByCriteria(DetachedCriteria criteria) {
    return criteria.getExecutableCriteria(getSession()).list();
  }

  @SuppressWarnings("unchecked")
  protected T getUniqueResultByCriteria(DetachedCriteria criteria) {
    return (T) criteria.getExecutableCriteria(getSession()).uniqueResult();
  }

  protected T getUniqueResultByProperty(String propertyName, Object value) {
    return getUniqueResultByCriteria(byProperty(propertyName, value));
  }

  /**
   * Deletes each matching row through the session, so mapped cascades apply.
   */
  protected void deleteByProperty(String propertyName, Object value) {
    for (T entity : getListByCriteria(byProperty(propertyName, value))) {
      getSession().delete(entity);
    }
  }

  private DetachedCriteria byProperty(String propertyName, Object value) {
    return DetachedCriteria.forEntityName(getEntityName()).add(Restrictions.eq(propertyName, value));
  }
}
