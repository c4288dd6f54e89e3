// Stand-in for the host platform's data source and design object configuration.
package com.torneno.datasources;

import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.object.AppianObjectService;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.security.auth.SecurityEscalator;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianDataSourcesSpringConfig {

  @Bean
  public DataSourceHelperService dataSourceHelperService(DataSource dataSource) {
    return new DataSourceHelperService(dataSource);
  }

  /** rc.designObjects: a file of existing design objects, one JSON object a line; none by default. */
  @Bean
  public AppianObjectService appianObjectService(@Value("${rc.designObjects:}") String designObjectsFile) {
    return new AppianObjectService(designObjectsFile);
  }

  @Bean
  public SecurityEscalator securityEscalator() {
    return new SecurityEscalator();
  }

  @Bean
  public SettingsProvider settingsProvider(@Value("${rc.suite.baseUri:http://localhost:8080/suite}") String suiteBaseUri) {
    return new SettingsProvider(suiteBaseUri);
  }
}
