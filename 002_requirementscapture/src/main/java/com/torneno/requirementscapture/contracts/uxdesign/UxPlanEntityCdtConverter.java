/*
 * Static helpers that parse the JSON stored on screen and style entities into typed values. Each
 * type is resolved by the simple class name of UXPlanScreen or UXPlanStyle within a fixed type
 * namespace.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.value.UXPlanScreen;
import com.torneno.type.cdt.value.UXPlanStyle;

import javax.xml.namespace.QName;

public final class UxPlanEntityCdtConverter {
    private UxPlanEntityCdtConverter() {}

    public static Value screenEntityToCdt(ReqCaptureUxPlanScreen screenEntity) {
        return Value.valueOf(
            Type.getType(new QName("http://www.appian.com/ae/types/2009", UXPlanScreen.class.getSimpleName()))
                .fromJson(screenEntity.getScreenValueJson())
        );
    }

    public static Value styleEntityToCdt(ReqCaptureUxPlanStyle styleEntity) {
        return Value.valueOf(
                Type.getType(new QName("http://www.appian.com/ae/types/2009", UXPlanStyle.class.getSimpleName()))
                        .fromJson(styleEntity.getStyleValueJson())
        );
    }
}
