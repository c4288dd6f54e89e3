// Stands in for the host platform's data source configuration: an H2 database whose schema comes
// from the requirements capture Liquibase changelog, a Hibernate 5 SessionFactory over the
// project's entities (validated against that schema), and Hibernate transactions.
package com.torneno.common.config;

import com.torneno.rdbms.hb.DaoContext;

import java.util.Properties;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class DataSourceConfigSpringConfig {

  @Bean
  public DataSource dataSource(
      @Value("${rc.jdbc.url:jdbc:h2:mem:requirementscapture;DB_CLOSE_DELAY=-1}") String jdbcUrl) {
    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL(jdbcUrl);
    return dataSource;
  }

  @Bean
  public SpringLiquibase liquibase(DataSource dataSource) {
    SpringLiquibase liquibase = new SpringLiquibase();
    liquibase.setDataSource(dataSource);
    liquibase.setChangeLog("classpath:db/changelog/requirementscapture-changelog.xml");
    return liquibase;
  }

  @Bean
  @DependsOn("liquibase")
  public LocalSessionFactoryBean sessionFactory(DataSource dataSource) {
    LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
    factory.setDataSource(dataSource);
    factory.setPackagesToScan("com.torneno.requirementscapture.contracts");
    Properties properties = new Properties();
    properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
    properties.setProperty("hibernate.hbm2ddl.auto", "validate");
    factory.setHibernateProperties(properties);
    return factory;
  }

  @Bean
  public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
    HibernateTransactionManager manager = new HibernateTransactionManager(sessionFactory);
    // A participating method that fails leaves the decision to its caller, which may catch it.
    manager.setGlobalRollbackOnParticipationFailure(false);
    return manager;
  }

  @Bean
  public DaoContext daoContext(SessionFactory sessionFactory) {
    return new DaoContext(sessionFactory);
  }
}
