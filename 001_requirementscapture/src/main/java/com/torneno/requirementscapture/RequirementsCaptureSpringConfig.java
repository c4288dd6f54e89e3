/*
 * Wires the requirements capture feature into Spring by declaring its feature toggle definitions,
 * its data access objects, its layered services and its function objects, then gathering those
 * functions into one FunctionSupplier keyed by each class's FN_ID. Data access objects are built
 * over the shared DaoContext. RequirementsCaptureAppService sits at the bottom of the service
 * layers. The main RequirementsCaptureService takes all eight DAOs plus that app service, the
 * persona and UX plan services reuse some of the same DAO instances, and record type generation is
 * built on top of the main service. No bean method calls another: every collaborator arrives as a
 * constructor parameter resolved by type, so Spring decides build order from dependencies, not
 * from the order of declarations. Collaborators not declared here, such as DaoContext or
 * CopilotRequestBridge, have to come from the imported configurations or from elsewhere in the
 * context.
 */
package com.torneno.requirementscapture;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.torneno.calllanguagemodel.CallLanguageModelSpringConfig;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.codelessdatamodeling.CodelessDataModelingSpringConfig;
import com.torneno.codelessdatamodeling.services.CodelessDataModelingDdlService;
import com.torneno.codelessdatamodeling.services.CodelessDataModelingManager;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.config.DataSourceConfigSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.datasources.AppianDataSourcesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.object.AppianObjectService;
import com.torneno.object.locking.DesignObjectLockService;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.rdbms.hb.DaoContext;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.record.service.ReplicaSyncPoller;
import com.torneno.requirementscapture.callllm.CallRequirementsCaptureFunction;
import com.torneno.requirementscapture.contracts.RequirementsCaptureAppService;
import com.torneno.requirementscapture.contracts.RequirementsCaptureDao;
import com.torneno.requirementscapture.contracts.RequirementsCaptureDaoHbImpl;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDaoHbImpl;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDaoHbImpl;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRefDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDesignObjectRefDaoHbImpl;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDao;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureRelationshipDaoHbImpl;
import com.torneno.requirementscapture.contracts.ix.RequirementsCaptureIxHelper;
import com.torneno.requirementscapture.contracts.objectgeneration.RecordTypeGenerationService;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaDao;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaDaoHbImpl;
import com.torneno.requirementscapture.contracts.persona.ReqCapturePersonaService;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDao;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanScreenDaoHbImpl;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanService;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanStyleDao;
import com.torneno.requirementscapture.contracts.uxdesign.ReqCaptureUxPlanStyleDaoHbImpl;
import com.torneno.requirementscapture.datamodel.BuildAndLinkRecordTypesFn;
import com.torneno.requirementscapture.datamodel.CreateEntityReactionFn;
import com.torneno.requirementscapture.datamodel.DataModelAttributeTypesFn;
import com.torneno.requirementscapture.datamodel.DataModelInitializedFn;
import com.torneno.requirementscapture.datamodel.DataModelSaveUpdateFn;
import com.torneno.requirementscapture.datamodel.DeleteEntityReactionFn;
import com.torneno.requirementscapture.datamodel.GenerateRecommendedDataModelFn;
import com.torneno.requirementscapture.datamodel.GetEntitiesFn;
import com.torneno.requirementscapture.datamodel.GetErdWidgetData;
import com.torneno.requirementscapture.datamodel.IsDataModelOutdatedFn;
import com.torneno.requirementscapture.datamodel.RetrieveRecommendedDataModelFn;
import com.torneno.requirementscapture.datamodel.UpdateDataModelTimestampFn;
import com.torneno.requirementscapture.datamodel.UpdateEntityReactionFn;
import com.torneno.requirementscapture.designobject.RequirementsCaptureAppServiceImpl;
import com.torneno.requirementscapture.designobject.RequirementsCaptureServiceImpl;
import com.torneno.requirementscapture.functions.ExtractImproperJson;
import com.torneno.requirementscapture.functions.FindAllIds;
import com.torneno.requirementscapture.functions.FindIdsByType;
import com.torneno.requirementscapture.functions.FindPathById;
import com.torneno.requirementscapture.functions.GetPlanStatuses;
import com.torneno.requirementscapture.functions.LoadRequirements;
import com.torneno.requirementscapture.functions.LockRc;
import com.torneno.requirementscapture.functions.RequirementsToMapFn;
import com.torneno.requirementscapture.functions.SaveRequirements;
import com.torneno.requirementscapture.functions.ValidateParseModel;
import com.torneno.requirementscapture.objectgeneration.ApplyRecordActionRenamesFn;
import com.torneno.requirementscapture.objectgeneration.CheckForExistingSiteFn;
import com.torneno.requirementscapture.objectgeneration.ComposerToRecordTypeNameConversionFn;
import com.torneno.requirementscapture.objectgeneration.DataModelToCodelessDataModelConverter;
import com.torneno.requirementscapture.objectgeneration.DeconflictObjectNameFn;
import com.torneno.requirementscapture.objectgeneration.GenerateRecordActionNamesFn;
import com.torneno.requirementscapture.objectgeneration.GetDmNodesConnectorsFn;
import com.torneno.requirementscapture.objectgeneration.GetObjectTemplateTextFn;
import com.torneno.requirementscapture.objectgeneration.GetRecordActionKeysFn;
import com.torneno.requirementscapture.objectgeneration.ObjectGenerationNameService;
import com.torneno.requirementscapture.objectgeneration.ObjectGenerationNameServiceImpl;
import com.torneno.requirementscapture.objectgeneration.PersonaToGroupConversionFn;
import com.torneno.requirementscapture.objectgeneration.RecordTypeGenerationServiceImpl;
import com.torneno.requirementscapture.objectgeneration.ScreenToInterfaceConversionFn;
import com.torneno.requirementscapture.persona.ReqCapturePersonaServiceImpl;
import com.torneno.requirementscapture.persona.functions.AddPersonas;
import com.torneno.requirementscapture.persona.functions.ModifyPersonas;
import com.torneno.requirementscapture.persona.functions.PlanPersonas;
import com.torneno.requirementscapture.persona.functions.RemovePersona;
import com.torneno.requirementscapture.persona.functions.RemovePersonas;
import com.torneno.requirementscapture.persona.functions.ResetPersonas;
import com.torneno.requirementscapture.persona.functions.SavePersona;
import com.torneno.requirementscapture.persona.functions.SavePersonas;
import com.torneno.requirementscapture.persona.functions.UpdateReferencedPersona;
import com.torneno.requirementscapture.uxdesign.ReqCaptureUxPlanServiceImpl;
import com.torneno.requirementscapture.uxdesign.functions.AddGeneratedInterfacesToScreenObjRefsFn;
import com.torneno.requirementscapture.uxdesign.functions.AddItemToNestedFieldFn;
import com.torneno.requirementscapture.uxdesign.functions.CreateUxPlanScreenFn;
import com.torneno.requirementscapture.uxdesign.functions.DeleteScreenByUuidFn;
import com.torneno.requirementscapture.uxdesign.functions.DeserializeUxPlanFromLlmFn;
import com.torneno.requirementscapture.uxdesign.functions.GetAllUxPlanScreensForPlanFn;
import com.torneno.requirementscapture.uxdesign.functions.GetElementInPathFn;
import com.torneno.requirementscapture.uxdesign.functions.GetInitUxPlanResponseFn;
import com.torneno.requirementscapture.uxdesign.functions.GetUxPlanDefaultBrandingValuesFn;
import com.torneno.requirementscapture.uxdesign.functions.GetUxPlanRepositoriesFn;
import com.torneno.requirementscapture.uxdesign.functions.GetUxPlanScreenDetailsFn;
import com.torneno.requirementscapture.uxdesign.functions.GetUxPlanScreenUuidsFn;
import com.torneno.requirementscapture.uxdesign.functions.GetUxPlanStyleFn;
import com.torneno.requirementscapture.uxdesign.functions.InitEmptyComponentsFn;
import com.torneno.requirementscapture.uxdesign.functions.InitUxPlanWithAICopilotFn;
import com.torneno.requirementscapture.uxdesign.functions.ModifyMultipleFieldsFn;
import com.torneno.requirementscapture.uxdesign.functions.ModifyScreenPropertiesFn;
import com.torneno.requirementscapture.uxdesign.functions.ModifySingleFieldFn;
import com.torneno.requirementscapture.uxdesign.functions.PersistUxPlanStyleFn;
import com.torneno.requirementscapture.uxdesign.functions.RemoveItemFromNestedFieldFn;
import com.torneno.requirementscapture.uxdesign.functions.ReorderItemsInNestedFieldFn;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Importing these configurations adds their beans to the same context, which is where parameters
 * like DaoContext, QueryLmAsync, LmAsyncResponseCache and the codeless data modeling services are
 * resolved from unless another configuration supplies them.
 */
@Configuration
@Import({ CallLanguageModelSpringConfig.class, AppianSharedSpringConfig.class,
    AppianLegacyServicesSpringConfig.class, DataSourceConfigSpringConfig.class,
    AppianDataSourcesSpringConfig.class, CodelessDataModelingSpringConfig.class })
public class RequirementsCaptureSpringConfig {

  // Each toggle definition is its own bean, so the context can hold all six of them at once under
  // their method names.
  @Bean
  FeatureToggleDefinition requirementsCaptureFeatureToggle() {
    // Every toggle in this class is created with false as its second argument, and only the key
    // string differs between them; this key begins with ae.aic-rc, like the copilot toggle below.
    return new FeatureToggleDefinition("ae.aic-rc.requirements-capture", false);
  }
  
  @Bean
  FeatureToggleDefinition requirementsCaptureAiCopilotFeatureToggle() {
    // Same shape as the definition above, with its own key under the same ae.aic-rc prefix.
    return new FeatureToggleDefinition("ae.aic-rc.ai-copilot", false);
  }

  @Bean
  FeatureToggleDefinition requirementsCaptureDatamodelFeatureToggle() {
    // First of four keys in this class that start with ae.aic-ac rather than ae.aic-rc.
    return new FeatureToggleDefinition("ae.aic-ac.datamodel", false);
  }

  @Bean
  FeatureToggleDefinition requirementsCaptureDataModelRefreshAlwaysFeatureToggle() {
    // Its key extends the data model key above with further dotted segments, but it is a separate
    // definition with its own key and its own false argument.
    return new FeatureToggleDefinition("ae.aic-ac.datamodel.debug-tool.always-refresh", false);
  }

  @Bean
  FeatureToggleDefinition requirementsCaptureObjectGenerationFeatureToggle() {
    // Separate definition whose key starts with ae.aic-ac, like the data model keys.
    return new FeatureToggleDefinition("ae.aic-ac.object-generation", false);
  }

  @Bean
  FeatureToggleDefinition requirementsCaptureUxDesignFeatureToggle() {
    // Last of the six toggle definitions, also keyed under ae.aic-ac.
    return new FeatureToggleDefinition("ae.aic-ac.ux-design", false);
  }

  // Every DAO bean below takes the same DaoContext bean, so all eight share one context instance.
  @Bean
  RequirementsCaptureDao requirementsCaptureDao(DaoContext daoContext) {
    // The bean is exposed as the RequirementsCaptureDao interface, so injection points ask for
    // that type, not the implementation class.
    return new RequirementsCaptureDaoHbImpl(daoContext);
  }

  // Within this class this DAO goes to both the main service and the persona service, which
  // therefore receive the same instance.
  @Bean
  ReqCapturePersonaDao reqCapturePersonaDao(DaoContext daoContext) {
    return new ReqCapturePersonaDaoHbImpl(daoContext);
  }

  // Within this class only requirementsCaptureService receives this DAO; functions reach entity
  // data through that service.
  @Bean
  ReqCaptureEntityDao reqCaptureEntityDao(DaoContext daoContext) {
    return new ReqCaptureEntityDaoHbImpl(daoContext);
  }

  // Like the entity DAO, this one is injected only into requirementsCaptureService here.
  @Bean
  ReqCaptureEntityAttributeDao reqCaptureEntityAttributeDao(DaoContext daoContext) {
    return new ReqCaptureEntityAttributeDaoHbImpl(daoContext);
  }

  // Injected only into requirementsCaptureService in this class.
  @Bean
  ReqCaptureRelationshipDao reqCaptureRelationshipDao(DaoContext daoContext) {
    return new ReqCaptureRelationshipDaoHbImpl(daoContext);
  }

  // Injected only into requirementsCaptureService in this class, alongside the other
  // entity-related DAOs.
  @Bean
  ReqCaptureEntityDesignObjectRefDao reqCaptureEntityDesignObjectRefDao(DaoContext daoContext) {
    return new ReqCaptureEntityDesignObjectRefDaoHbImpl(daoContext);
  }

  // This DAO is passed to both requirementsCaptureService and reqCaptureUxPlanService, so both
  // services hold the same singleton.
  @Bean
  ReqCaptureUxPlanScreenDao reqCaptureUxPlanScreenDao(DaoContext daoContext) {
    return new ReqCaptureUxPlanScreenDaoHbImpl(daoContext);
  }

  // Shared the same way as the screen DAO: one instance goes to both the main service and the UX
  // plan service.
  @Bean
  ReqCaptureUxPlanStyleDao reqCaptureUxPlanStyleDao(DaoContext daoContext) {
    return new ReqCaptureUxPlanStyleDaoHbImpl(daoContext);
  }

  // The main service depends on all eight DAOs and the app service, and most function beans below
  // take it as rcs. The parameters uxPlanScreenDao and uxPlanStyleDao do not match the bean names
  // reqCaptureUxPlanScreenDao and reqCaptureUxPlanStyleDao, so they resolve only by type. A second
  // bean of either type would leave Spring no name to fall back on.
  @Bean
  RequirementsCaptureService requirementsCaptureService(
      RequirementsCaptureDao requirementsCaptureDao,
      ReqCapturePersonaDao reqCapturePersonaDao,
      ReqCaptureEntityDao reqCaptureEntityDao,
      ReqCaptureEntityAttributeDao reqCaptureEntityAttributeDao,
      ReqCaptureRelationshipDao reqCaptureRelationshipDao,
      ReqCaptureEntityDesignObjectRefDao reqCaptureEntityDesignObjectRefDao,
      ReqCaptureUxPlanScreenDao uxPlanScreenDao,
      ReqCaptureUxPlanStyleDao uxPlanStyleDao,
      RequirementsCaptureAppService requirementsCaptureAppService) {
    // Arguments are passed in the order the constructor expects them; the same DAO and app service
    // instances also reach the persona and UX plan services below.
    return new RequirementsCaptureServiceImpl(
        requirementsCaptureDao,
        reqCapturePersonaDao,
        reqCaptureEntityDao,
        reqCaptureEntityAttributeDao,
        reqCaptureRelationshipDao,
        reqCaptureEntityDesignObjectRefDao,
        uxPlanScreenDao,
        uxPlanStyleDao,
        requirementsCaptureAppService
    );
  }

  // The app service depends only on ServiceContextProvider, ApplicationService and
  // LegacyServiceProvider from outside this class. That keeps it below the three services that
  // take it, because a dependency back on any of them would form a constructor cycle Spring cannot
  // resolve.
  @Bean
  RequirementsCaptureAppService requirementsCaptureAppService(
      ServiceContextProvider scp,
      ApplicationService as,
      LegacyServiceProvider lsp) {
    // The short parameter names scp, as and lsp play no part in matching, since each type is
    // resolved on its own.
    return new RequirementsCaptureAppServiceImpl(scp, as, lsp);
  }

  // Persona service built from a subset of the main service's collaborators: the requirements DAO,
  // the persona DAO and the app service, all the same instances the main service gets.
  @Bean
  ReqCapturePersonaService reqCapturePersonaService(
      RequirementsCaptureDao requirementsCaptureDao,
      ReqCapturePersonaDao reqCapturePersonaDao,
      RequirementsCaptureAppService requirementsCaptureAppService) {
    // Argument order follows the parameter order, with the requirements DAO first.
    return new ReqCapturePersonaServiceImpl(
        requirementsCaptureDao,
        reqCapturePersonaDao,
        requirementsCaptureAppService);
  }

  // The UX plan service receives only the screen and style DAOs plus the app service. It does not
  // take requirementsCaptureService, so the UX functions that need both receive each as a separate
  // bean.
  @Bean
  ReqCaptureUxPlanService reqCaptureUxPlanService(ReqCaptureUxPlanScreenDao reqCaptureUxPlanScreenDao,
      ReqCaptureUxPlanStyleDao reqCaptureUxPlanStyleDao, RequirementsCaptureAppService requirementsCaptureAppService) {
    // The same screen and style DAO singletons also sit inside requirementsCaptureService.
    return new ReqCaptureUxPlanServiceImpl(reqCaptureUxPlanScreenDao, reqCaptureUxPlanStyleDao, requirementsCaptureAppService);
  }

  // The bean is named composerDataModelToCodelessDataModelConverter after this method, while its
  // type is DataModelToCodelessDataModelConverter. Spring uses the generic argument
  // ImmutableDictionary when matching the DDL service, so the context needs a
  // CodelessDataModelingDdlService bean with that type argument, not just any bean of the raw
  // type.
  @Bean
  DataModelToCodelessDataModelConverter composerDataModelToCodelessDataModelConverter(
      CodelessDataModelingDdlService<ImmutableDictionary> codelessDataModelingDdlService,
      DataSourceHelperService dataSourceHelperService) {
    // Takes the DDL service and DataSourceHelperService, both expected from the imported data
    // source and codeless data modeling configurations.
    return new DataModelToCodelessDataModelConverter(codelessDataModelingDdlService, dataSourceHelperService);
  }

  // Record type generation sits above the main service: it takes requirementsCaptureService along
  // with the codeless data modeling manager, record type definitions, the converter above and
  // ReplicaSyncPoller.
  @Bean
  RecordTypeGenerationService recordTypeGenerationService(
      CodelessDataModelingManager codelessDataModelingManager,
      RecordTypeDefinitionService recordTypeDefinitionService,
      DataModelToCodelessDataModelConverter dataModelToCodelessDataModelConverter,
      RequirementsCaptureService requirementsCaptureService,
      ReplicaSyncPoller replicaSyncPoller) {
    // Within this class only buildAndLinkRecordTypesFn receives the service built here.
    return new RecordTypeGenerationServiceImpl(
        codelessDataModelingManager,
        recordTypeDefinitionService,
        dataModelToCodelessDataModelConverter,
        requirementsCaptureService,
        replicaSyncPoller
    );
  }

  // Collects every function object into a single FunctionSupplier. Each of the 60 parameters is
  // resolved by type, so the function beans' method names, some of which differ from their types,
  // do not matter here. Adding a function takes three edits: declare its bean, add a parameter
  // here and add a put below with its FN_ID.
  @Bean
  public FunctionSupplier requirementsCaptureFunctionSupplier(
      LoadRequirements loadRequirements,
      SaveRequirements saveRequirements,
      ValidateParseModel validateParseModel,
      CallRequirementsCaptureFunction callRequirementsCaptureFunction,
      ExtractImproperJson extractImproperJson,
      FindAllIds findAllIds,
      FindPathById findPathById,
      RemovePersonas removePersonas,
      ResetPersonas resetPersonas,
      ModifyPersonas modifyPersonas,
      SavePersona savePersona,
      SavePersonas savePersonas,
      AddPersonas addPersonas,
      UpdateReferencedPersona updateReferencedPersona,
      RemovePersona removePersona,
      PlanPersonas planPersonas,
      FindIdsByType findIdsByType,
      LockRc lockRc,
      GenerateRecommendedDataModelFn generateRecommendedDataModelFn,
      RetrieveRecommendedDataModelFn retrieveRecommendedDataModelFn,
      GetPlanStatuses getPlanStatuses,
      RequirementsToMapFn requirementsToMapFn,
      GetErdWidgetData getErdWidgetData,
      IsDataModelOutdatedFn isDataModelOutdatedFn,
      DataModelAttributeTypesFn dataModelAttributeTypesFn,
      UpdateDataModelTimestampFn updateDataModelTimestampFn,
      DataModelInitializedFn dataModelInitializedFn,
      GetEntitiesFn getEntitiesFn,
      GetUxPlanRepositoriesFn getUxPlanRepositoriesFn,
      ModifySingleFieldFn modifySingleFieldFn,
      ModifyMultipleFieldsFn modifyMultipleFieldsFn,
      DeserializeUxPlanFromLlmFn deserializeUxPlanFromLlmFn,
      RemoveItemFromNestedFieldFn removeItemFromNestedFieldFn,
      AddItemToNestedFieldFn addItemToNestedFieldFn,
      ReorderItemsInNestedFieldFn reorderItemsInNestedFieldFn,
      GetElementInPathFn getElementInPathFn,
      GetDmNodesConnectorsFn getDmNodesConnectorsFn,
      BuildAndLinkRecordTypesFn buildAndLinkRecordTypesFn,
      GetUxPlanScreenUuidsFn getUxPlanScreenUuidsFn,
      GetUxPlanScreenDetailsFn getUxPlanScreenDetailsFn,
      CreateUxPlanScreenFn createUxPlanScreenFn,
      DeleteScreenByUuidFn deleteScreenByUuidFn,
      InitEmptyComponentsFn initEmptyComponentsFn,
      PersonaToGroupConversionFn personaToGroupConversionFn,
      InitUxPlanWithAICopilotFn initUxPlanWithAICopilotFn,
      GetInitUxPlanResponseFn getInitUxPlanResponseFn,
      ComposerToRecordTypeNameConversionFn composerToRecordTypeNameConversionFn,
      GetUxPlanDefaultBrandingValuesFn getUxPlanDefaultBrandingValuesFn,
      GetUxPlanStyleFn getUxPlanStyleFn,
      PersistUxPlanStyleFn persistUxPlanStyleFn,
      GetRecordActionKeysFn getRecordActionKeysFn,
      DeconflictObjectNameFn deconflictObjectNameFn,
      GetObjectTemplateTextFn getObjectTemplateTextFn,
      ApplyRecordActionRenamesFn applyRecordActionRenamesFn,
      GenerateRecordActionNamesFn generateRecordActionNamesFn,
      ModifyScreenPropertiesFn modifyScreenPropertiesFn,
      GetAllUxPlanScreensForPlanFn getAllUxPlanScreensForPlanFn,
      ScreenToInterfaceConversionFn screenToInterfaceConversionFn,
      AddGeneratedInterfacesToScreenObjRefsFn addGeneratedInterfacesToScreenObjRefsFn,
      CheckForExistingSiteFn checkForExistingSiteFn
  ) {
    // Each of the 60 parameters is put exactly once, keyed by its class's FN_ID.
    // ImmutableMap.Builder.build throws IllegalArgumentException on a duplicate key, so two
    // functions that share an FN_ID stop the context from starting. The put order differs from the
    // parameter order in places, for example ModifyPersonas before ResetPersonas, which changes
    // only the map's iteration order, not lookup by key.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(LoadRequirements.FN_ID, loadRequirements)
        .put(SaveRequirements.FN_ID, saveRequirements)
        .put(ValidateParseModel.FN_ID, validateParseModel)
        .put(CallRequirementsCaptureFunction.FN_ID, callRequirementsCaptureFunction)
        .put(ExtractImproperJson.FN_ID, extractImproperJson)
        .put(FindAllIds.FN_ID, findAllIds)
        .put(FindPathById.FN_ID, findPathById)
        .put(RemovePersonas.FN_ID, removePersonas)
        .put(ModifyPersonas.FN_ID, modifyPersonas)
        .put(ResetPersonas.FN_ID, resetPersonas)
        .put(SavePersona.FN_ID, savePersona)
        .put(SavePersonas.FN_ID, savePersonas)
        .put(AddPersonas.FN_ID, addPersonas)
        .put(UpdateReferencedPersona.FN_ID, updateReferencedPersona)
        .put(RemovePersona.FN_ID, removePersona)
        .put(PlanPersonas.FN_ID, planPersonas)
        .put(FindIdsByType.FN_ID, findIdsByType)
        .put(LockRc.FN_ID, lockRc)
        .put(GenerateRecommendedDataModelFn.FN_ID, generateRecommendedDataModelFn)
        .put(RetrieveRecommendedDataModelFn.FN_ID, retrieveRecommendedDataModelFn)
        .put(GetPlanStatuses.FN_ID, getPlanStatuses)
        .put(RequirementsToMapFn.FN_ID, requirementsToMapFn)
        .put(GetErdWidgetData.FN_ID, getErdWidgetData)
        .put(IsDataModelOutdatedFn.FN_ID, isDataModelOutdatedFn)
        .put(DataModelAttributeTypesFn.FN_ID, dataModelAttributeTypesFn)
        .put(UpdateDataModelTimestampFn.FN_ID, updateDataModelTimestampFn)
        .put(DataModelInitializedFn.FN_ID, dataModelInitializedFn)
        .put(GetEntitiesFn.FN_ID, getEntitiesFn)
        .put(ModifySingleFieldFn.FN_ID, modifySingleFieldFn)
        .put(ModifyMultipleFieldsFn.FN_ID, modifyMultipleFieldsFn)
        .put(GetUxPlanRepositoriesFn.FN_ID, getUxPlanRepositoriesFn)
        .put(DeserializeUxPlanFromLlmFn.FN_ID, deserializeUxPlanFromLlmFn)
        .put(GetDmNodesConnectorsFn.FN_ID, getDmNodesConnectorsFn)
        .put(RemoveItemFromNestedFieldFn.FN_ID, removeItemFromNestedFieldFn)
        .put(AddItemToNestedFieldFn.FN_ID, addItemToNestedFieldFn)
        .put(GetElementInPathFn.FN_ID, getElementInPathFn)
        .put(ReorderItemsInNestedFieldFn.FN_ID, reorderItemsInNestedFieldFn)
        .put(BuildAndLinkRecordTypesFn.FN_ID, buildAndLinkRecordTypesFn)
        .put(InitUxPlanWithAICopilotFn.FN_ID, initUxPlanWithAICopilotFn)
        .put(GetInitUxPlanResponseFn.FN_ID, getInitUxPlanResponseFn)
        .put(ComposerToRecordTypeNameConversionFn.FN_ID, composerToRecordTypeNameConversionFn)
        .put(PersonaToGroupConversionFn.FN_ID, personaToGroupConversionFn)
        .put(GetUxPlanScreenUuidsFn.FN_ID, getUxPlanScreenUuidsFn)
        .put(GetUxPlanScreenDetailsFn.FN_ID, getUxPlanScreenDetailsFn)
        .put(CreateUxPlanScreenFn.FN_ID, createUxPlanScreenFn)
        .put(DeleteScreenByUuidFn.FN_ID, deleteScreenByUuidFn)
        .put(InitEmptyComponentsFn.FN_ID, initEmptyComponentsFn)
        .put(GetRecordActionKeysFn.FN_ID, getRecordActionKeysFn)
        .put(DeconflictObjectNameFn.FN_ID, deconflictObjectNameFn)
        .put(GetObjectTemplateTextFn.FN_ID, getObjectTemplateTextFn)
        .put(GenerateRecordActionNamesFn.FN_ID, generateRecordActionNamesFn)
        .put(ApplyRecordActionRenamesFn.FN_ID, applyRecordActionRenamesFn)
        .put(GetUxPlanDefaultBrandingValuesFn.FN_ID, getUxPlanDefaultBrandingValuesFn)
        .put(GetUxPlanStyleFn.FN_ID, getUxPlanStyleFn)
        .put(PersistUxPlanStyleFn.FN_ID, persistUxPlanStyleFn)
        .put(ModifyScreenPropertiesFn.FN_ID, modifyScreenPropertiesFn)
        .put(GetAllUxPlanScreensForPlanFn.FN_ID, getAllUxPlanScreensForPlanFn)
        .put(ScreenToInterfaceConversionFn.FN_ID, screenToInterfaceConversionFn)
        .put(AddGeneratedInterfacesToScreenObjRefsFn.FN_ID, addGeneratedInterfacesToScreenObjRefsFn)
        .put(CheckForExistingSiteFn.FN_ID, checkForExistingSiteFn)
        .build();
    // The supplier receives the immutable map, so nothing can add or remove functions after the
    // context starts.
    return new FunctionSupplier(functions);
  }

  // Takes only the main service, so loading goes entirely through requirementsCaptureService.
  @Bean
  LoadRequirements loadRequirements(RequirementsCaptureService rcs) {
    return new LoadRequirements(rcs);
  }

  // Takes the same main service instance as loadRequirements above.
  @Bean
  SaveRequirements saveRequirements(RequirementsCaptureService rcs) {
    return new SaveRequirements(rcs);
  }

  // Built with no collaborators.
  @Bean
  public ValidateParseModel validateParseModel() {
    return new ValidateParseModel();
  }

  // Receives only CopilotRequestBridge, with no QueryLmAsync, response cache or toggle client,
  // unlike the data model functions further down.
  @Bean
  public CallRequirementsCaptureFunction callRequirementsCaptureFunction(CopilotRequestBridge copilotRequestBridge) {
    return new CallRequirementsCaptureFunction(copilotRequestBridge);
  }

  // Built with no collaborators.
  @Bean
  ExtractImproperJson extractImproperJson() {
    return new ExtractImproperJson();
  }

  // The bean is named validateIdsRecurse after the method while its type is FindAllIds. Only
  // lookups by name see that difference. The toggle client is its only collaborator.
  @Bean
  public FindAllIds validateIdsRecurse(FeatureToggleClient ftClient) {
    return new FindAllIds(ftClient);
  }

  // Built with no collaborators.
  @Bean
  public FindPathById findPathById() {
    return new FindPathById();
  }

  // RemovePersonas, ModifyPersonas, SavePersona, SavePersonas, AddPersonas and ResetPersonas each
  // take both the main service and the persona service. RemovePersona and PlanPersonas take only
  // the persona service.
  @Bean
  public RemovePersonas removePersonas(
      RequirementsCaptureService rcs,
      ReqCapturePersonaService personaService) {
    return new RemovePersonas(rcs, personaService);
  }

  // Declared among the persona beans but depends only on the UX plan service.
  @Bean
  public ModifyScreenPropertiesFn modifyScreenPropertiesFn(ReqCaptureUxPlanService uxs) {
    return new ModifyScreenPropertiesFn(uxs);
  }

  // Needs both the main service and the UX plan service, like the other UX functions that combine
  // plan-level and screen-level data.
  @Bean
  public AddGeneratedInterfacesToScreenObjRefsFn addGeneratedInterfacesToScreenObjRefsFn(
      RequirementsCaptureService rcs,
      ReqCaptureUxPlanService uxs) {
    return new AddGeneratedInterfacesToScreenObjRefsFn(rcs, uxs);
  }

  // Same two collaborators as removePersonas.
  @Bean
  public ModifyPersonas modifyPersonas(
      RequirementsCaptureService rcs,
      ReqCapturePersonaService personaService) {
    return new ModifyPersonas(rcs, personaService);
  }

  // Same two collaborators as the other persona-list functions.
  @Bean
  public SavePersona savePersona(
      RequirementsCaptureService rcs,
      ReqCapturePersonaService personaService) {
    return new SavePersona(rcs, personaService);
  }

  // Same two collaborators as savePersona.
  @Bean
  public SavePersonas savePersonas(
      RequirementsCaptureService rcs,
      ReqCapturePersonaService personaService) {
    return new SavePersonas(rcs, personaService);
  }

  // Same two collaborators as the other persona-list functions.
  @Bean
  public AddPersonas addPersonas(
      RequirementsCaptureService rcs,
      ReqCapturePersonaService personaService) {
    return new AddPersonas(rcs, personaService);
  }

  // Built with no collaborators, unlike the other persona functions.
  @Bean
  public UpdateReferencedPersona updateReferencedPersona() { return new UpdateReferencedPersona(); }

  // Depends only on the persona service, without the main service.
  @Bean
  public RemovePersona removePersona(ReqCapturePersonaService personaService) {
    return new RemovePersona(personaService);
  }

  // Same two collaborators as removePersonas.
  @Bean
  public ResetPersonas resetPersonas(
      RequirementsCaptureService rcs,
      ReqCapturePersonaService personaService) {
    return new ResetPersonas(rcs, personaService);
  }

  // Like removePersona, it takes only the persona service.
  @Bean
  public PlanPersonas planPersonas(ReqCapturePersonaService personaService) {
    return new PlanPersonas(personaService);
  }

  // Built with no collaborators.
  @Bean
  public FindIdsByType findIdsByType() {
    return new FindIdsByType();
  }

  // Its only collaborator is DesignObjectLockService.
  @Bean
  public LockRc lockRc(DesignObjectLockService dols) {
    return new LockRc(dols);
  }

  // Collaborators are matched by type. If the context ever holds more than one QueryLmAsync bean
  // with no primary or qualifier, Spring falls back to matching the parameter name
  // queryLmAsyncForComposer against bean names. Renaming that parameter can then change which bean
  // is injected or stop the context from starting. The same holds for the matching parameters of
  // getDataModelFn and initUxPlanWithAICopilotFn.
  @Bean
  public GenerateRecommendedDataModelFn genDataModelFn(RequirementsCaptureService rcs, CopilotRequestBridge copilotRequestBridge, QueryLmAsync queryLmAsyncForComposer, LmAsyncResponseCache lmAsyncResponseCache, FeatureToggleClient ftClient) {
    // The bean is named genDataModelFn after the method. Beans default to singletons, so this
    // function and getDataModelFn below receive the same RequirementsCaptureService,
    // CopilotRequestBridge, QueryLmAsync, LmAsyncResponseCache and FeatureToggleClient instances.
    return new GenerateRecommendedDataModelFn(rcs, copilotRequestBridge, queryLmAsyncForComposer, lmAsyncResponseCache, ftClient);
  }

  // The bean is named genEntitiesFn while its type is GetEntitiesFn; the supplier receives it by
  // type.
  @Bean
  public GetEntitiesFn genEntitiesFn(RequirementsCaptureService rcs) {
    return new GetEntitiesFn(rcs);
  }

  // The bean is named getDataModelFn while its type is RetrieveRecommendedDataModelFn. It takes
  // the same five collaborator types in the same order as genDataModelFn.
  @Bean
  public RetrieveRecommendedDataModelFn getDataModelFn(RequirementsCaptureService rcs, CopilotRequestBridge copilotRequestBridge, QueryLmAsync queryLmAsyncForComposer, LmAsyncResponseCache lmAsyncResponseCache, FeatureToggleClient ftClient) {
    return new RetrieveRecommendedDataModelFn(rcs, copilotRequestBridge, queryLmAsyncForComposer, lmAsyncResponseCache, ftClient);
  }

  // Takes only the main service.
  @Bean
  public CreateEntityReactionFn createEntityReactionFn(RequirementsCaptureService rcs) {
    return new CreateEntityReactionFn(rcs);
  }

  // Takes only the main service, like createEntityReactionFn.
  @Bean
  public UpdateEntityReactionFn updateEntityReactionFn(RequirementsCaptureService rcs) {
    return new UpdateEntityReactionFn(rcs);
  }

  // Built with no collaborators.
  @Bean
  GetPlanStatuses getPlanStatuses() {
    return new GetPlanStatuses();
  }

  // Built with no collaborators.
  @Bean
  RequirementsToMapFn requirementsToMapFn() {
    return new RequirementsToMapFn();
  }

  // Its only collaborator is SuiteConfiguration.
  @Bean
  public GetErdWidgetData getErdWidgetData(SuiteConfiguration suiteConfiguration) {
    return new GetErdWidgetData(suiteConfiguration);
  }

  // Takes only the main service, like the other entity reaction functions.
  @Bean
  public DeleteEntityReactionFn deleteEntityReactionFn(RequirementsCaptureService rcs) {
    return new DeleteEntityReactionFn(rcs);
  }

  // PersonaToGroupConversionFn, ScreenToInterfaceConversionFn, CheckForExistingSiteFn,
  // GenerateRecordActionNamesFn, DeconflictObjectNameFn and GetObjectTemplateTextFn all receive
  // the one ObjectGenerationNameService bean declared further down.
  @Bean
  public PersonaToGroupConversionFn personaToGroupConversionFn(
      AppianObjectService appianObjectService,
      ObjectGenerationNameService objectGenerationNameService) {
    // Also takes AppianObjectService directly, besides reaching it through the name service.
    return new PersonaToGroupConversionFn(appianObjectService, objectGenerationNameService);
  }

  @Bean
  public ScreenToInterfaceConversionFn screenToInterfaceConversionFn(
      AppianObjectService appianObjectService,
      ObjectGenerationNameService objectGenerationNameService) {
    // Same two collaborators as personaToGroupConversionFn.
    return new ScreenToInterfaceConversionFn(appianObjectService, objectGenerationNameService);
  }

  // Needs only the name service.
  @Bean
  public CheckForExistingSiteFn checkForExistingSiteFn(
      ObjectGenerationNameService objectGenerationNameService) {
    return new CheckForExistingSiteFn(objectGenerationNameService);
  }

  // Needs only the name service.
  @Bean
  public GenerateRecordActionNamesFn generateRecordActionNamesFn(
      ObjectGenerationNameService objectGenerationNameService) {
    return new GenerateRecordActionNamesFn(objectGenerationNameService);
  }

  // Built with no collaborators, unlike generateRecordActionNamesFn.
  @Bean
  public GetRecordActionKeysFn getRecordActionKeysFn() {
    return new GetRecordActionKeysFn();
  }

  // Built with no collaborators.
  @Bean
  public ApplyRecordActionRenamesFn applyRecordActionRenamesFn() {
    return new ApplyRecordActionRenamesFn();
  }

  // Needs only the name service.
  @Bean
  public DeconflictObjectNameFn deconflictObjectNameFn(
      ObjectGenerationNameService objectGenerationNameService) {
    return new DeconflictObjectNameFn(objectGenerationNameService);
  }

  // Needs only the name service.
  @Bean
  public GetObjectTemplateTextFn getObjectTemplateTextFn(
      ObjectGenerationNameService objectGenerationNameService) {
    return new GetObjectTemplateTextFn(objectGenerationNameService);
  }

  // Declared after the functions that use it; Spring still builds it first because they request it
  // as a parameter.
  @Bean
  public ObjectGenerationNameService objectGenerationNameService(
      AppianObjectService appianObjectService,
      SecurityEscalator securityEscalator) {
    // The implementation receives AppianObjectService and SecurityEscalator. That
    // AppianObjectService is the same singleton the conversion functions above take directly.
    return new ObjectGenerationNameServiceImpl(appianObjectService, securityEscalator);
  }

  // Takes only the main service, like the other data model functions below it.
  @Bean
  public IsDataModelOutdatedFn isDataModelOutdatedFn(RequirementsCaptureService rcs) {
    return new IsDataModelOutdatedFn(rcs);
  }

  // Built with no collaborators.
  @Bean
  public DataModelAttributeTypesFn dataModelAttributeTypesFn() {
    return new DataModelAttributeTypesFn();
  }

  // Takes only the main service.
  @Bean
  public DataModelSaveUpdateFn dataModelSaveUpdateFn(RequirementsCaptureService rcs) {
    return new DataModelSaveUpdateFn(rcs);
  }

  // Takes only the main service.
  @Bean
  public UpdateDataModelTimestampFn updateDataModelTimestampFn(RequirementsCaptureService rcs) {
    return new UpdateDataModelTimestampFn(rcs);
  }

  // Takes only the main service.
  @Bean
  public DataModelInitializedFn dataModelInitializedFn(RequirementsCaptureService rcs) {
    return new DataModelInitializedFn(rcs);
  }

  // The only function here that reaches record type generation. It gets the main service both
  // directly and inside recordTypeGenerationService, as the same instance.
  @Bean
  public BuildAndLinkRecordTypesFn buildAndLinkRecordTypesFn(
      RequirementsCaptureService requirementsCaptureService,
      RecordTypeGenerationService recordTypeGenerationService) {
    // Arguments follow the parameter order, main service first.
    return new BuildAndLinkRecordTypesFn(
        requirementsCaptureService,
        recordTypeGenerationService
    );
  }

  // Takes only the main service.
  @Bean
  public RequirementsCaptureIxHelper requirementsCaptureIxHelper(RequirementsCaptureService rcs) {
    return new RequirementsCaptureIxHelper(rcs);
  }

  // The bean is named modifyScreenInstanceFn while its type is ModifySingleFieldFn; the supplier
  // receives it by type.
  @Bean
  public ModifySingleFieldFn modifyScreenInstanceFn(ReqCaptureUxPlanService uxs) {
    return new ModifySingleFieldFn(uxs);
  }

  // Depends only on the UX plan service, like modifyScreenInstanceFn.
  @Bean
  public ModifyMultipleFieldsFn modifyMultipleFieldsFn(ReqCaptureUxPlanService uxs) {
    return new ModifyMultipleFieldsFn(uxs);
  }

  // The bean is named genUxPlanRepositoriesFn while its type is GetUxPlanRepositoriesFn. It is
  // built with no collaborators.
  @Bean
  public GetUxPlanRepositoriesFn genUxPlanRepositoriesFn() {
    return new GetUxPlanRepositoriesFn();
  }

  // Built with no collaborators.
  @Bean
  public DeserializeUxPlanFromLlmFn deserializeUxPlanFromLlmFn() {
    return new DeserializeUxPlanFromLlmFn();
  }

  // Its only collaborator is SettingsProvider.
  @Bean
  public GetDmNodesConnectorsFn getDmNodesConnectorsFn(SettingsProvider settingsProvider) {
    return new GetDmNodesConnectorsFn(settingsProvider);
  }

  // The bean is named removeFieldInScreenInstanceFn while its type is RemoveItemFromNestedFieldFn.
  @Bean
  public RemoveItemFromNestedFieldFn removeFieldInScreenInstanceFn(ReqCaptureUxPlanService uxs) {
    return new RemoveItemFromNestedFieldFn(uxs);
  }

  // Depends only on the UX plan service, like the other nested-field functions.
  @Bean
  public AddItemToNestedFieldFn addItemToNestedFieldFn(ReqCaptureUxPlanService uxs) {
    return new AddItemToNestedFieldFn(uxs);
  }

  // Built with no collaborators, unlike the nested-field functions around it.
  @Bean
  public GetElementInPathFn getElementInPathFn() {
    return new GetElementInPathFn();
  }

  // Depends only on the UX plan service.
  @Bean
  public ReorderItemsInNestedFieldFn reorderItemsInNestedFieldFn(ReqCaptureUxPlanService uxs) {
    return new ReorderItemsInNestedFieldFn(uxs);
  }
  // The bean is named initEmptyComponentFn, singular, while its type is InitEmptyComponentsFn.
  @Bean
  public InitEmptyComponentsFn initEmptyComponentFn() {
    return new InitEmptyComponentsFn();
  }

  // Takes the same RequirementsCaptureService, CopilotRequestBridge, QueryLmAsync and
  // FeatureToggleClient singletons as the data model functions.
  @Bean
  public InitUxPlanWithAICopilotFn initUxPlanWithAICopilotFn(
      RequirementsCaptureService rcs,
      CopilotRequestBridge copilotRequestBridge,
      QueryLmAsync queryLmAsyncForComposer,
      FeatureToggleClient ftClient) {
    // Argument order matches those functions' constructors with the cache argument left out.
    return new InitUxPlanWithAICopilotFn(rcs, copilotRequestBridge, queryLmAsyncForComposer, ftClient);
  }

  // The response cache is injected here but not into initUxPlanWithAICopilotFn above. Both
  // functions take the same main service and toggle client beans.
  @Bean
  public GetInitUxPlanResponseFn getInitUxPlanResponseFn(
      LmAsyncResponseCache lmAsyncResponseCache,
      RequirementsCaptureService rcs,
      ReqCaptureUxPlanService uxs,
      FeatureToggleClient ftClient) {
    // Unlike the other functions here, its constructor takes the cache first and the main service
    // second.
    return new GetInitUxPlanResponseFn(lmAsyncResponseCache, rcs, uxs, ftClient);
  }

  // Built with no collaborators.
  @Bean
  public ComposerToRecordTypeNameConversionFn composerToRecordTypeNameConversionFn() {
    return new ComposerToRecordTypeNameConversionFn();
  }

  // Takes both the main service and the UX plan service.
  @Bean
  public GetUxPlanScreenUuidsFn getUxPlanScreenUuidsFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
    return new GetUxPlanScreenUuidsFn(rcs, uxs);
  }

  // Depends only on the UX plan service, unlike getUxPlanScreenUuidsFn.
  @Bean
  public GetUxPlanScreenDetailsFn getUxPlanScreenDetailsFn(ReqCaptureUxPlanService uxs) {
    return new GetUxPlanScreenDetailsFn(uxs);
  }

  // Takes both the main service and the UX plan service.
  @Bean
  public GetAllUxPlanScreensForPlanFn getAllUxPlanScreensForPlanFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
    return new GetAllUxPlanScreensForPlanFn(rcs, uxs);
  }

  // The bean is named persistUxPlanScreenFn while its type is CreateUxPlanScreenFn.
  @Bean
  public CreateUxPlanScreenFn persistUxPlanScreenFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
    return new CreateUxPlanScreenFn(rcs, uxs);
  }

  // Takes both the main service and the UX plan service, like its counterpart
  // persistUxPlanStyleFn.
  @Bean
  public GetUxPlanStyleFn getUxPlanStyleFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
    return new GetUxPlanStyleFn(rcs, uxs);
  }

  // Same two collaborators as getUxPlanStyleFn.
  @Bean
  public PersistUxPlanStyleFn persistUxPlanStyleFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
    return new PersistUxPlanStyleFn(rcs, uxs);
  }

  // Same two collaborators as the screen and style functions above.
  @Bean
  public DeleteScreenByUuidFn deleteScreenByUuidFn(RequirementsCaptureService rcs, ReqCaptureUxPlanService uxs) {
    return new DeleteScreenByUuidFn(rcs, uxs);
  }

  // Built with no collaborators.
  @Bean
  public GetUxPlanDefaultBrandingValuesFn getUxPlanDefaultBrandingValuesFn() {
    return new GetUxPlanDefaultBrandingValuesFn();
  }
}
