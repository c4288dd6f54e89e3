/*
 * Read-only view of a UX plan screen built from its persisted entity. It holds the uuid, the
 * screen converted from its stored JSON into a UXPlanScreen, and the screen's design object
 * references as DesignObjectRefDto values.
 */
package com.torneno.requirementscapture.contracts.uxdesign;

import com.torneno.type.cdt.value.UXPlanScreen;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@SuppressFBWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public record ReqCaptureUxPlanScreenDto(String uuid, UXPlanScreen uxPlanScreen, List<DesignObjectRefDto> designObjectRefs) {
    public ReqCaptureUxPlanScreenDto(String uuid, UXPlanScreen uxPlanScreen, List<DesignObjectRefDto> designObjectRefs) {
        this.uuid = uuid;
        this.uxPlanScreen = uxPlanScreen;
        // Copying the list keeps later changes to the caller's list out of the record; a null list
        // throws NullPointerException.
        this.designObjectRefs = new ArrayList<>(designObjectRefs);
    }

    public static ReqCaptureUxPlanScreenDto from(ReqCaptureUxPlanScreen screenEntity) {
        return new ReqCaptureUxPlanScreenDto(
                screenEntity.getUuid(),
                new UXPlanScreen(UxPlanEntityCdtConverter.screenEntityToCdt(screenEntity)),
                Optional.ofNullable(screenEntity.getDesignObjectRefs()).orElseGet(List::of).stream()
                        .map(DesignObjectRefDto::from)
                        .toList()
        );
    }
}
