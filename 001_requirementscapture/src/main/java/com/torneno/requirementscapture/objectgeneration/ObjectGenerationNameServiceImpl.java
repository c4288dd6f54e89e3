/*
 * Implements naming and text lookup for object generation. Deconfliction queries existing objects
 * of one type whose names start with the requested name. It then appends increasing numeric
 * suffixes until no existing name matches case-insensitively, falling back to a timestamp suffix.
 * Process model names come from resource-bundle templates chosen by action and joined to the app
 * prefix with a space. Interface names are built in PascalCase and joined with an underscore. Text
 * lookup reads a fixed bundle for the given locale, substitutes a marker for missing keys, and
 * applies MessageFormat only when parameters are given.
 */
package com.torneno.requirementscapture.objectgeneration;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectType;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.type.util.TypedValues;
import com.google.common.base.Strings;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class ObjectGenerationNameServiceImpl implements ObjectGenerationNameService {
    private final AppianObjectService appianObjectService;
    private final SecurityEscalator securityEscalator;
    /**
     * Caps the numeric suffixes: candidates from objectName1 through objectName999 are tested
     * before the timestamp fallback is used.
     */
    private static final int MAX_UNIQUE_NAME = 1000;
    /**
     * For example, a missing key "a.b" is rendered as "???a.b???".
     */
    private static final String MISSING_KEY_FORMAT="???%s???";
    private static final String RESOURCE_BUNDLE = "com.appian.objecttemplates.recipeservicev1.resources";

    public ObjectGenerationNameServiceImpl(AppianObjectService appianObjectService, SecurityEscalator securityEscalator) {
        this.appianObjectService = appianObjectService;
        this.securityEscalator = securityEscalator;
    }

    @Override
    public String deconflictObjectName(String objectName, Type appianType) throws Exception {
        //Select objects starting with desired object name
        Criteria searchCriteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.startsWith(ObjectPropertyName.NAME.getParameterName(), TypedValues.tvString(objectName));

        AppianObjectSelection selectResult = securityEscalator.runAsAdmin(() -> appianObjectService.select(searchCriteria,
                new Select[] {new SelectType(appianType)}));

        Map<Variant, String> idToNameMap = selectResult
                .getAll(ObjectPropertyName.NAME)
                .getListFacade()
                .getPropertyMappedById(ObjectPropertyName.NAME);

        //Store name to see if there are any conflicts
        HashSet<String> conflictingObjectNames = new HashSet<>(idToNameMap.values());
        String deconflictedName = objectName;
        int index = 1;
        // For example, if "Orders" and "orders1" exist, "Orders" conflicts, then "Orders1"
        // conflicts because the comparison ignores case, and "Orders2" is returned.
        while(doesConflict(deconflictedName, conflictingObjectNames)) {
            deconflictedName = objectName + index;
            index++;
            if (index > MAX_UNIQUE_NAME) {
                // The timestamp suffix is tried once only; if it also conflicts, the method
                // throws.
                deconflictedName = objectName + constructTimestamp();
                if (!doesConflict(deconflictedName, conflictingObjectNames)){
                    return deconflictedName;
                }
                throw new Exception(getClass().getSimpleName() + " could not deconflict name: " + objectName);
            }
        }
        return deconflictedName;
    }

    @Override
    public String getRecordActionProcessModelName(String appPrefix, String recordAction, String recordTypeName, Locale locale) {
        // Process model names use a space as the separator between the app prefix and the
        // localized name.
        return addPrefix(appPrefix, false, getTextForActionKey(locale, recordAction, recordTypeName));
    }

    @Override
    public String getRecordActionInterfaceName(String appPrefix, String recordAction, String recordTypeName) {
        // Capitalizes only the first letter of each space-separated word and leaves the rest
        // unchanged, so "purchase order" becomes "PurchaseOrder".
        String pascalCaseRecordTypeName = String.join("", Arrays.stream(recordTypeName.split(" ")).map(StringUtils::capitalize).toList());
        // For example, prefix "APP", action "update" and type "purchase order" give
        // "APP_UpdatePurchaseOrder".
        return addPrefix(appPrefix, true, StringUtils.capitalize(recordAction) + pascalCaseRecordTypeName);
    }

    private String constructTimestamp() {
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        return new SimpleDateFormat("yyyyMMddHHmmss").format(currentTime);
    }

    private boolean doesConflict(String deconflictedName, Collection<String> conflictingObjectNames) {
        return conflictingObjectNames.stream()
                .anyMatch(name -> name.equalsIgnoreCase(deconflictedName));
    }

    private String getTextForActionKey(Locale locale, String actionKey, String recordTypeName) {
        String key;
        // The delete action uses a fixed key. Any other action is inserted into the key, so
        // "create" becomes
        // "recordActionTemplateRecipe.create.object.processModel.name.standardized".
        if ("delete".equals(actionKey)) {
            key = "recordActionTemplateRecipe.object.processModel.name.delete.standardized";
        } else {
            key = String.format("recordActionTemplateRecipe.%s.object.processModel.name.standardized", actionKey);
        }

        // The record type name is passed as the only format parameter, which the template can
        // reference as {0}.
        return getTextWithKey(locale, key, recordTypeName);
    }

    private String addPrefix(String appPrefix, boolean isExpressionFormat, String content) {
        String separationCharacter = isExpressionFormat ? "_" : " ";

        // Removes one trailing separator so that a prefix like "APP_" does not produce a doubled
        // separator. Only a single trailing occurrence is stripped.
        if (appPrefix.endsWith(separationCharacter)) {
            appPrefix = appPrefix.substring(0, appPrefix.length() - separationCharacter.length());
        }
        // With an empty prefix, the content is returned without any separator.
        if (!Strings.isNullOrEmpty(appPrefix)) {
            return appPrefix + separationCharacter + content;
        }
        return content;
    }

    @Override
    public String getTextWithKey(Locale locale, String key, Object... params) {
        String value;
        try {
            value = getResourceBundle(locale).getString(key);
        } catch (MissingResourceException e) {
            // A missing key does not throw. The marker text is still passed through formatting
            // with the given parameters.
            value = getMissingKey(key);
        }
        return formatText(value, params);
    }

    private ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
    }

    private String formatText(String value, Object[] parameters) {
        // Without parameters the raw text is returned, so quotes and braces in it are left as
        // written. With parameters, MessageFormat treats single quotes as escapes and {n} as
        // placeholders.
        if (parameters == null || parameters.length == 0) {
            return value;
        }
        MessageFormat mf = new MessageFormat(value);
        return mf.format(parameters);
    }

    private String getMissingKey(String key) {
        return String.format(MISSING_KEY_FORMAT, key);
    }
}
