// Stand-in for the host platform's design object locks: an in-memory lock record for each
// (name, source uuid name, metric name), held by the current user.
package com.torneno.object.locking;

import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.cdt.DesignObjectLockDto;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DesignObjectLockService {
  private static final Logger LOG = Logger.getLogger(DesignObjectLockService.class);

  private final ServiceContextProvider serviceContextProvider;
  /** Who holds each lock, by its three names. */
  private final Map<String, String> holders = new ConcurrentHashMap<>();

  public DesignObjectLockService(ServiceContextProvider serviceContextProvider) {
    this.serviceContextProvider = serviceContextProvider;
  }

  /** Takes the lock for the current user, breaking the lock of whoever held it before. */
  public DesignObjectLockDto breakLock(String name, String sourceUuidName, String metricName) {
    String key = String.join("\n", name, sourceUuidName, metricName);
    String user = serviceContextProvider.get().getIdentity().getIdentity();
    DesignObjectLockDto lock = new DesignObjectLockDto(name, sourceUuidName, metricName, user, Instant.now().toString());
    String previous = holders.put(key, user);
    if (previous != null && !previous.equals(user)) {
      LOG.info(String.format("Lock %s broken: held by %s, now by %s", name, previous, user));
    }
    return lock;
  }
}
