// Stand-in for the host platform's application service: in memory, an application for each uuid asked for.
package com.torneno.suiteapi.applications;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationService {
  private final Map<String, Application> applications = new ConcurrentHashMap<>();

  /** The application with this uuid; the first call for a uuid creates it. */
  public Application getApplicationByUuid(String uuid) {
    if (uuid == null || uuid.isBlank()) {
      throw new IllegalArgumentException("No application uuid given");
    }
    return applications.computeIfAbsent(uuid, Application::new);
  }
}
