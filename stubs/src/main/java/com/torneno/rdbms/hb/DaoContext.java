// Stands in for the host platform's DAO context: it hands the Hibernate SessionFactory to the DAOs.
package com.torneno.rdbms.hb;

import org.hibernate.SessionFactory;

public class DaoContext {
  private final SessionFactory sessionFactory;

  public DaoContext(SessionFactory sessionFactory) {
    this.sessionFactory = sessionFactory;
  }

  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }
}
