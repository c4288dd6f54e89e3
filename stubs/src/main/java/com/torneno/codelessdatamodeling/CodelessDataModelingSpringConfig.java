// Stand-in for the host platform's table-generation configuration: record type store, table scripts and their checks.
package com.torneno.codelessdatamodeling;

import com.torneno.codelessdatamodeling.services.CodelessDataModelingDdlService;
import com.torneno.codelessdatamodeling.services.CodelessDataModelingManager;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.record.service.ReplicaSyncPoller;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CodelessDataModelingSpringConfig {

  @Bean
  public CodelessDataModelingDdlService<ImmutableDictionary> codelessDataModelingDdlService(DataSourceHelperService dataSourceHelperService) {
    return new CodelessDataModelingDdlService<>(dataSourceHelperService);
  }

  @Bean
  public CodelessDataModelingManager codelessDataModelingManager(DataSource dataSource, DataSourceHelperService dataSourceHelperService,
                                                                 RecordTypeDefinitionService recordTypeDefinitionService) {
    return new CodelessDataModelingManager(dataSource, dataSourceHelperService, recordTypeDefinitionService);
  }

  @Bean
  public RecordTypeDefinitionService recordTypeDefinitionService() {
    return new RecordTypeDefinitionService();
  }

  @Bean
  public ReplicaSyncPoller replicaSyncPoller(RecordTypeDefinitionService recordTypeDefinitionService, DataSource dataSource) {
    return new ReplicaSyncPoller(recordTypeDefinitionService, dataSource);
  }
}
