// Stands in for the host platform's generic DAO contract.
package com.torneno.common.persistence;

import java.util.Collection;

public interface SpringDao<T, I> {

  I create(T entity);

  void update(T entity);

  void createOrUpdate(T entity);

  T get(I id);

  void delete(I id);

  void delete(Collection<I> ids);

  void deleteAll();
}
