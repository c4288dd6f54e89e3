/*
 * A mutable holder for three values used across record type generation: a codeless data modeling
 * DTO, a requirements-capture data model entity, and the record type definition that was
 * generated. Each setter stores its argument and returns the same instance, so calls chain, for
 * example new RecordTypeData().setCdmDto(dto).setDataModelEntity(entity). Every field stays null
 * until it is set.
 */
package com.torneno.requirementscapture.contracts.objectgeneration;

import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.type.cdt.value.CodelessDataModelingDto;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Holds data used in multiple parts of the record type generation process
 */
@SuppressFBWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
public class RecordTypeData {

  private CodelessDataModelingDto cdmDto;

  private ReqCaptureEntityDto dataModelEntity;

  private RecordTypeDefinition generatedRecordTypeDefinition;

  public RecordTypeData() {}

  // References are kept as given, so getters hand back the very objects the setters received; this
  // is what the exposure warnings suppressed on the class are about.
  public CodelessDataModelingDto getCdmDto() {
    return cdmDto;
  }

  public RecordTypeData setCdmDto(CodelessDataModelingDto codelessDataModelingDto) {
    this.cdmDto = codelessDataModelingDto;
    return this;
  }

  public ReqCaptureEntityDto getDataModelEntity() {
    return dataModelEntity;
  }

  public RecordTypeData setDataModelEntity(ReqCaptureEntityDto dataModelEntity) {
    this.dataModelEntity = dataModelEntity;
    return this;
  }

  public RecordTypeDefinition getGeneratedRecordTypeDefinition() {
    return generatedRecordTypeDefinition;
  }

  public RecordTypeData setGeneratedRecordTypeDefinition(
      RecordTypeDefinition generatedRecordTypeDefinition) {
    this.generatedRecordTypeDefinition = generatedRecordTypeDefinition;
    return this;
  }
}
