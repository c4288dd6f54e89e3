// Stand-in for the host platform's shared configuration: feature toggles, the context holder and the suite configuration.
package com.torneno.common.config;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.suite.SuiteConfiguration;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianSharedSpringConfig {
  @Bean
  public FeatureToggleClient featureToggleClient(ObjectProvider<FeatureToggleDefinition> definitions,
      @Value("${rc.features.enabled:}") String enabledKeys) {
    return new FeatureToggleClient(definitions.orderedStream().collect(Collectors.toList()), enabledKeys);
  }

  @Bean
  public ApplicationContextHolder applicationContextHolder() {
    return new ApplicationContextHolder();
  }

  @Bean
  public SuiteConfiguration suiteConfiguration(@Value("${rc.suite.contextPath:suite}") String contextPath) {
    return new SuiteConfiguration(contextPath);
  }
}
