/*
 * A RequirementsCapture subtype that carries entity DTOs in place of the base class's JPA-mapped
 * entity set and id. The version-five reader in RequirementsCaptureSerializer builds it, and the
 * import helper reads the DTOs back through getEntityDtos. Calling any of the entity or id
 * accessors throws UnsupportedOperationException.
 */
package com.torneno.requirementscapture.contracts.ix;

import com.torneno.requirementscapture.contracts.RequirementsCapture;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntity;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;

import java.util.Set;

/**
 * Represents the export/import information (used by IX) to provide requirement capture information.
 * Holds entity DTOs instead of JPA mapped entities.
 * See {@link RequirementsCapture} {@link ReqCaptureEntityDto}
 */
class RequirementsCaptureIx extends RequirementsCapture {
  private static final long serialVersionUID = 1L;
  /**
   * Transient, so Java serialization leaves the DTO set out. It stays null until setEntityDtos is
   * called.
   */
  private transient Set<ReqCaptureEntityDto> entityDtos;

  @Override
  public Set<ReqCaptureEntity> getEntities() {
    throw new UnsupportedOperationException("JPA mapped entities are not supported in this class");
  }

  @Override
  public void setEntities(Set<ReqCaptureEntity> entities) {
    throw new UnsupportedOperationException("JPA mapped entities are not supported in this class");
  }

  public Set<ReqCaptureEntityDto> getEntityDtos() {
    return entityDtos;
  }

  public void setEntityDtos(Set<ReqCaptureEntityDto> entityDtos) {
    this.entityDtos = entityDtos;
  }

  @Override
  public void setId(Long id) {
    throw new UnsupportedOperationException("JPA mapped entities are not supported in this class");
  }

  @Override
  public Long getId() {
    throw new UnsupportedOperationException("JPA mapped entities are not supported in this class");
  }
}
