/*
 * Backs an expression function that takes an LM response retrieval id and an app UUID and returns
 * an eight-key dictionary describing a recommended data model. eval checks and trims both inputs,
 * asks RecommendedDataModelService for a DataModelRetrieveResponseDto, and passes that DTO, or an
 * error description, to buildResponseDictionary. That method copies the DTO fields and turns the
 * entities into dictionaries. When suggested entities exist and differ from the current ones by
 * name or attribute names, it also adds a comparison of the two lists. buildDictionary then packs
 * everything into an ordered ImmutableDictionary, and retrieval failures are reported inside the
 * dictionary instead of being thrown.
 */
package com.torneno.requirementscapture.datamodel;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;
import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.requirementscapture.callllm.ResponseStatus;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * This function accepts an LM response retrieval id and an `appUuid`, validates the input, retrieves the
 * recommended data model and returns a dictionary.
 *
 */
@SuppressFBWarnings("SE_NO_SERIALVERSIONID")
public class RetrieveRecommendedDataModelFn extends Function {
	public static final String FN_NAME = "requirements_capture_retrieveRecommendedDataModel";
	public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
	private static final Logger LOG = Logger.getLogger(RetrieveRecommendedDataModelFn.class);
	private static final String errorTitle = "An error occurred retrieving data model";
	private final transient FeatureToggleClient featureToggleClient;
	private final transient RecommendedDataModelService dms;

	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public RetrieveRecommendedDataModelFn(
			RequirementsCaptureService rcs, CopilotRequestBridge handler, QueryLmAsync queryLmAsync,
			LmAsyncResponseCache lmAsyncResponseCache, FeatureToggleClient ftClient) {

		this.featureToggleClient = ftClient;
		// The service is built here from the injected dependencies, so each function instance has
		// its own service. The same feature toggle client is also kept for the routing decision in
		// retrieveRecommendedDataModels.
		this.dms = new RecommendedDataModelService(rcs, handler, queryLmAsync, lmAsyncResponseCache, ftClient);
	}

	@Override
	public Value<ImmutableDictionary> eval(EvalPath evalPath, Value[] parameters, AppianScriptContext asc) {

		// Exactly two parameters are required, and both are cast to strings and trimmed. An id
		// made only of spaces therefore becomes empty and takes the app-only path.
		check(parameters, 2, 2);
		String lmResponseRetrievalId = Type.STRING.castStorage(parameters[0], asc).trim();
		String appUuid = Type.STRING.castStorage(parameters[1], asc).trim();

		// An empty app UUID is the only input error thrown to the caller. It is raised before the
		// try block, so no dictionary is returned.
		if (appUuid.isEmpty()) {
			throw new IllegalArgumentException("Invalid input: appUuid must not be empty");
		}
		LOG.debug(String.format("RetrieveRecommendedDataModelFn start for Retrieval ID: %s, App UUID: %s",
				lmResponseRetrievalId, appUuid));

		DataModelRetrieveResponseDto dto = null;
		String errorDesc = "";
		// Any failure during retrieval leaves dto null, and the dictionary is then built with
		// status PENDING, complete false, empty lists and the error text set here. For example, an
		// IllegalStateException with message "x" yields errorDesc "Illegal state encountered: x".
		try {
			dto = retrieveRecommendedDataModels(lmResponseRetrievalId, appUuid);
		}
		catch (IllegalStateException e) {
			errorDesc = String.format("Illegal state encountered: %s", e.getMessage());
			LOG.error(errorDesc, e);
		}
		catch (Exception e) {
			errorDesc = String.format("Unknown error when loading recommended data model for Retrieval ID: %s", lmResponseRetrievalId);
			LOG.error(errorDesc, e);
		}
		Value<ImmutableDictionary> responseDict = buildResponseDictionary(dto, errorDesc);

		LOG.debug(String.format("RetrieveRecommendedDataModelFn end for Retrieval ID: %s", lmResponseRetrievalId));
		return responseDict;
	}

	/**
	 * Starts from default values and overwrites them from the DTO, so when dto is null only
	 * fallbackErrorDesc survives. Once a DTO is present, its own error description replaces the
	 * fallback, with null mapped to an empty string.
	 */
	private Value<ImmutableDictionary> buildResponseDictionary(DataModelRetrieveResponseDto dto, String fallbackErrorDesc) {
		ResponseStatus status = ResponseStatus.PENDING;
		boolean complete = false;
		ImmutableDictionary[] entitiesDict = new ImmutableDictionary[0];
		ImmutableDictionary[] entityAndSuggestedChangesDict = new ImmutableDictionary[0];
		boolean changesApplied = false;
		String errorTitle = "";
		String errorDesc = fallbackErrorDesc;
		String promptOutput = "";

		if (dto != null) {
			try {
				// Always attempt to set these fields
				changesApplied = dto.getChangesApplied();
				errorTitle = dto.getErrorTitle() == null ? "" : dto.getErrorTitle();
				errorDesc = dto.getErrorDesc()  == null ? "" : dto.getErrorDesc();
				promptOutput = dto.getPromptOutput();
				status = dto.getStatus();
				complete = dto.isComplete();

				// Handle entities if they are present
				if (dto.getEntities() != null && dto.getEntities().size() > 0) {
					EntityTransformer entityTransformer = new EntityTransformer();
					var entitiesValue = entityTransformer.transformEntitiesToDictionaries(dto.getEntities());
					entitiesDict = entitiesValue.getValue();
				}

				// Handle entityAndSuggestedChanges if they are present and differ
				if (dto.getEntityAndSuggestedChanges() != null && !dto.getEntityAndSuggestedChanges().isEmpty()) {
					ReqCaptureEntityDtoComparisonService ecs = new ReqCaptureEntityDtoComparisonService();

					if (!areEntityListsEqual(dto.getEntities(), dto.getEntityAndSuggestedChanges())) {
						entityAndSuggestedChangesDict = ecs.compareEntityLists(
								dto.getEntities(),
								dto.getEntityAndSuggestedChanges());
					}
				}
			}
			// Set the status to FAIL and set error_title to the thrown exception's message if we
			// encounter an exception while building the dictionary
			catch (Exception e) {
				// Any exception here sets the status to FAIL, but fields copied before the throw
				// keep their values.
				status = ResponseStatus.FAIL;
				errorTitle = e.getMessage();
			}
		}

		return buildDictionary(status, complete, entitiesDict, entityAndSuggestedChangesDict,
				promptOutput, changesApplied, errorTitle, errorDesc);
	}

	// Compare two entity lists to determine if their data portions are the same, ignoring UUIDs
	private boolean areEntityListsEqual(List<ReqCaptureEntityDto> list1, List<ReqCaptureEntityDto> list2) {
		// Lists are equal when they have the same size and every entity on each side matches some
		// entity on the other by name and attribute names. Repeat counts are not compared, so [A,
		// A, B] and [A, B, B] count as equal.
		if (list1.size() != list2.size()) {
			return false;
		}

		return list1.stream().allMatch(entity1 ->
				list2.stream().anyMatch(entity2 ->
				compareEntitiesIgnoringUUID(entity1, entity2)
				)) && list2.stream().allMatch(entity2 ->
				list1.stream().anyMatch(entity1 -> compareEntitiesIgnoringUUID(entity1, entity2)));
	}

	// Returns true if two ReqCaptureEntityDto objects are equal when ignoring UUIDs
	private boolean compareEntitiesIgnoringUUID(ReqCaptureEntityDto entity1, ReqCaptureEntityDto entity2) {
		return Objects.equals(entity1.name(), entity2.name()) &&
				areAttributesEqual(entity1.attributes(), entity2.attributes());
	}

	// Returns true if two sets of ReqCaptureEntityAttributeDto objects have the same attribute names
	private boolean areAttributesEqual(Set<ReqCaptureEntityAttributeDto> attrs1,
									   Set<ReqCaptureEntityAttributeDto> attrs2) {
		// Two null sets are equal and a single null set is not. Otherwise only attribute names are
		// compared, so {id, name} matches {name, id} even if other attribute fields differ, and
		// duplicate names collapse.
		if (attrs1 == null || attrs2 == null) {
			return Objects.equals(attrs1, attrs2);
		}

		// Extract attribute names from each set
		Set<String> names1 = attrs1.stream()
				.map(ReqCaptureEntityAttributeDto::name).collect(Collectors.toSet());
		Set<String> names2 = attrs2.stream()
				.map(ReqCaptureEntityAttributeDto::name).collect(Collectors.toSet());

		return names1.equals(names2);
	}

	// Builds a dictionary using provided params.
	private Value<ImmutableDictionary> buildDictionary(
			ResponseStatus status,
			boolean complete,
			ImmutableDictionary[] entitiesDict,
			ImmutableDictionary[] entityAndSuggestedChangesDict,
			String updatePrompt,
			boolean changesApplied,
			String errorTitle,
			String errorDesc
	) {
		// LinkedHashMap keeps insertion order, so the parallel key and value arrays below, and the
		// returned dictionary, list the eight keys in the order written here.
		Map<String, Value<?>> map = new LinkedHashMap();
		map.put("status", Type.STRING.valueOf(status.toString()));
		map.put("complete", Type.BOOLEAN.valueOf(complete ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
		map.put("entities", Type.LIST_OF_MAP.valueOf(entitiesDict));
		map.put("entityAndSuggestedChanges", Type.LIST_OF_MAP.valueOf(entityAndSuggestedChangesDict));
		map.put("updatePrompt", Type.STRING.valueOf(updatePrompt.toString()));
		map.put("changesApplied", Type.BOOLEAN.valueOf(changesApplied ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
		map.put("errorTitle", Type.STRING.valueOf(errorTitle));
		map.put("errorDesc", Type.STRING.valueOf(errorDesc));

		String[] keysArray = new String[map.size()];
		Value<?>[] valuesArray = new Value[map.size()];
		int i = 0;

		for (Map.Entry<String, Value<?>> entry : map.entrySet()) {
			keysArray[i] = entry.getKey();
			valuesArray[i] = entry.getValue();
			i++;
		}

		return Type.MAP.valueOf(new ImmutableDictionary(keysArray, valuesArray));
	}

	/**
	 * Helper method to call retrieveRecommendedDataModels with either an appUuid and LmResponseRetrievalId or just an appUuid
	 *
	 * @param lmResponseRetrievalId LMResponseRetrievalId
	 * @param appUuid AppUuid
	 * @return DataModelRetrieveResponseDto Data Model retrieveResponse DTO containing requested details
	 */
	private DataModelRetrieveResponseDto retrieveRecommendedDataModels(String lmResponseRetrievalId, String appUuid) {
		// An empty retrieval id, or the feature toggle being off, selects the overload keyed only
		// by app UUID. Otherwise the id must parse as a UUID.
		if (lmResponseRetrievalId.isEmpty() || !(featureToggleClient.isFeatureEnabled("ae.aic-rc.ai-copilot"))) {
			return this.dms.retrieveRecommendedDataModels(appUuid);
		}
		return this.dms.retrieveRecommendedDataModels(UUID.fromString(lmResponseRetrievalId), appUuid);
	}
}
