package com.torneno.requirementscapture.contracts.ix;

import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.RequirementsCaptureService;
import com.torneno.requirementscapture.contracts.datamodel.EntityUpdateHelper;
import com.google.common.base.Charsets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Base64;
import java.util.HashSet;

/**
 * This class is used by IX to read and write Requirement Capture data
 * Adding new public methods should be done carefully since they create a contract for IX
 * That said, adding methods for new IX configurations can be done in a similar manner to {@link RequirementsCaptureIxHelper#getExportRcString(String)}
 */
public class RequirementsCaptureIxHelper {
  RequirementsCaptureService rcs;

  @SuppressFBWarnings("EI_EXPOSE_REP2")
  public RequirementsCaptureIxHelper(RequirementsCaptureService rcs) {
    this.rcs = rcs;
  }

  /**
   * Returns the RC (by appUuid) to be exported as a base64-encoded JSON string,
   * or an empty string if there is no RC for the application.
   */
  public String getExportRcString(String appUuid) {
    // If the application has no RC, the export is the empty string rather than an encoded payload.
    final RequirementsCapture rc = rcs.getByApplicationUuid(appUuid);

    if (rc == null) {
      return "";
    }

    // Serialize to JSON
    final String rcAsJson = RequirementsCaptureSerializer.toJson(rc);

    // Base64 encode it
    return Base64.getEncoder().encodeToString(rcAsJson.getBytes(Charsets.UTF_8));
  }

  /**
   * An invalid Base64 payload makes the decoder throw IllegalArgumentException. This happens
   * before anything is read or written.
   */
  public void importToApp(String appUuid, String requirementsCaptureB64) {
    // Decode the base64 encoding
    final String decodedRcJson = new String(Base64.getDecoder().decode(requirementsCaptureB64), Charsets.UTF_8);

    // Deserialize the JSON to an object
    final RequirementsCapture deserializedRc = RequirementsCaptureSerializer.fromJson(decodedRcJson);

    // The result is null for a malformed wrapper or an unknown version, and the import then
    // changes nothing.
    if (deserializedRc == null) {
      return;
    }

    // Default or override some values that aren't imported
    overrideNonImportableValues(deserializedRc);

    // An existing RC is updated in place so it keeps its identity. Otherwise a new RC is created.
    RequirementsCapture existingRc = rcs.getByApplicationUuid(appUuid);
    if (existingRc != null) {
      updateRcWithImport(existingRc, deserializedRc);
      rcs.updateRequirementsCaptureForImport(existingRc);
    }
    else {
      final RequirementsCapture newRc = new RequirementsCapture();
      // The new RC starts with a non-null, empty entity set before the imported entities are
      // applied.
      newRc.setEntities(new HashSet<>());
      // The new RC belongs to the target application, not to the one named in the payload.
      newRc.setApplicationUuid(appUuid);
      updateRcWithImport(newRc, deserializedRc);
      rcs.createForImport(newRc);
    }
  }

  private void overrideNonImportableValues(RequirementsCapture deserializedRc) {
    // Only v5 content can arrive with a null status. The older readers always set one.
    if (deserializedRc.getStatus() == null) {
      deserializedRc.setStatus(RequirementsCapture.Status.EDITING);
    }

    // One shared value, so both timestamps match. This replaces whatever the reader stamped.
    long currentTime = System.currentTimeMillis();
    deserializedRc.setReqCaptureLastModifiedTs(currentTime);
    deserializedRc.setDataModelLastModifiedTs(currentTime);
  }

  private void updateRcWithImport(RequirementsCapture rcToUpdate, RequirementsCapture importRc) {
    rcToUpdate.setRequirementsCaptureString(importRc.getRequirementsCaptureString());
    rcToUpdate.setStatus(importRc.getStatus());
    rcToUpdate.setReqCaptureLastModifiedTs(importRc.getReqCaptureLastModifiedTs());
    rcToUpdate.setDataModelLastModifiedTs(importRc.getDataModelLastModifiedTs());
    rcToUpdate.setPersonas(importRc.getPersonas());
    // Entities are applied only for v5 payloads. Older versions leave the target's existing
    // entities as they are.
    if (importRc instanceof RequirementsCaptureIx) {
      RequirementsCaptureIx rcIx = (RequirementsCaptureIx)importRc;
      EntityUpdateHelper.updateEntitiesAndRelationships(rcToUpdate, rcIx.getEntityDtos(), true);
    }
  }
}
