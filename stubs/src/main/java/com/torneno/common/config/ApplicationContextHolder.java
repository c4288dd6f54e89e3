// Stand-in for the host platform's static access to the running Spring context.
package com.torneno.common.config;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextHolder implements ApplicationContextAware {
  private static volatile ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static <T> T getBean(Class<T> type) {
    ApplicationContext current = context;
    if (current == null) {
      throw new IllegalStateException("No application context is running");
    }
    return current.getBean(type);
  }
}
