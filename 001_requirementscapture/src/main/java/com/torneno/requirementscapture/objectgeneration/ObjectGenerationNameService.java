/*
 * Declares the naming and localized-text operations that the object generation functions use to
 * build unique, prefixed object names.
 */
package com.torneno.requirementscapture.objectgeneration;

import com.torneno.core.expr.portable.Type;

import java.util.Locale;

public interface ObjectGenerationNameService {
    String deconflictObjectName(String name, Type type) throws Exception;

    String getRecordActionProcessModelName(String appPrefix, String recordAction, String recordTypeName, Locale locale);

    String getRecordActionInterfaceName(String appPrefix, String recordAction, String recordTypeName);

    String getTextWithKey(Locale locale, String key, Object... parameters);
}
