// Stand-in for the host platform's configuration of its older services: users, applications, content and locks.
package com.torneno.common.config;

import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.ContentService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianLegacyServicesSpringConfig {
  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }

  @Bean
  public ApplicationService applicationService() {
    return new ApplicationService();
  }

  @Bean
  public ContentService contentService() {
    return new ContentService();
  }

  @Bean
  public LegacyServiceProvider legacyServiceProvider(ContentService contentService) {
    return new LegacyServiceProvider(contentService);
  }

  @Bean
  public DesignObjectLockService designObjectLockService(ServiceContextProvider serviceContextProvider) {
    return new DesignObjectLockService(serviceContextProvider);
  }
}
