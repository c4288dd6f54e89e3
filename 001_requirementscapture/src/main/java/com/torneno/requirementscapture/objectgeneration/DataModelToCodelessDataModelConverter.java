package com.torneno.requirementscapture.objectgeneration;

import com.torneno.codelessdatamodeling.entities.DatabaseColumnNameValidation;
import com.torneno.codelessdatamodeling.services.CodelessDataModelingDdlService;
import com.torneno.common.util.ToCamelCaseUtil;
import com.torneno.common.util.ToSnakeCaseUtil;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.cdt.CodelessDataModelingFieldType;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityAttributeDto;
import com.torneno.requirementscapture.contracts.datamodel.ReqCaptureEntityDto;
import com.torneno.requirementscapture.utils.TextUtils;
import com.torneno.type.cdt.value.CodelessDataModelingColumn;
import com.torneno.type.cdt.value.CodelessDataModelingDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Converts a requirements capture entity into a Codeless Data Model DTO.
 */
public class DataModelToCodelessDataModelConverter {

    private static final Logger LOG = Logger.getLogger(DataModelToCodelessDataModelConverter.class);
    private final CodelessDataModelingDdlService<ImmutableDictionary> codelessDataModelingDdlService;
    private final DataSourceHelperService dataSourceHelperService;

    public DataModelToCodelessDataModelConverter(CodelessDataModelingDdlService<ImmutableDictionary> codelessDataModelingDdlService,
                                                 DataSourceHelperService dataSourceHelperService) {
        this.codelessDataModelingDdlService = codelessDataModelingDdlService;
        this.dataSourceHelperService = dataSourceHelperService;
    }

    /**
     * Converts from ReqCaptureEntityDto to CodelessDataModelingDto. Uses entity name for table name and record type name.
     * Validates the new CodelessDataModelingDto.
     * 
     * @param entity the new Entity to convert from
     * @param dataSourceUuid the UUID of the data source the Entity should be in
     * @return the new CodelessDataModelingDto
     */
    public CodelessDataModelingDto convert(ReqCaptureEntityDto entity, String dataSourceUuid) {

        CodelessDataModelingDto cdm = new CodelessDataModelingDto();
        cdm.setDatasourceUuid(dataSourceUuid);

        String formattedTableName;
        try {
            // The table name is the snake-cased entity name, fitted to the data source's maximum
            // SQL name length. Lookup failures become IllegalStateException.
            formattedTableName = formatTableName(entity.name(), dataSourceHelperService.getMaxSqlNameLength(dataSourceUuid));
        } catch (DataSourceHelperException e) {
            throw new IllegalStateException(String.format("Error setting table name for table %s", entity.name()), e);
        }
        cdm.setTableName(formattedTableName);
        // The record type name keeps the entity name unchanged.
        cdm.setRecordTypeName(entity.name());

        Pair<List<CodelessDataModelingColumn>, String> cdmColumnsInfo = buildCdmColumns(entity.attributes());
        cdm.setColumns(cdmColumnsInfo.getLeft());
        cdm.setPkColumnUuid(cdmColumnsInfo.getRight());

        validateCdmDto(cdm);

        return cdm;
    }

    /**
     * For each Entity Attribute, creates a new CodelessDataModelingColumn.
     * Places all primary key columns first followed by the columns ordered by the sort order.
     * 
     * @param attributes the entity attributes to convert
     * @return the CodelessDataModelingColumns and the PK column UUID
     */
    private Pair<List<CodelessDataModelingColumn>, String> buildCdmColumns(Set<ReqCaptureEntityAttributeDto> attributes) {

        // The PK UUID is captured as a side effect of the stream mapping. With several primary-key
        // attributes, the last one in sort order wins. With none, the UUID stays null.
        AtomicReference<String> pkColumnUuidRef = new AtomicReference<>();
        // reverseOrder on the Boolean puts true first, so primary keys come first. Within each
        // group, attributes follow ascending sortOrder.
        List<CodelessDataModelingColumn> columns = attributes.stream()
                .sorted(Comparator.comparing(ReqCaptureEntityAttributeDto::isPrimaryKey, Comparator.reverseOrder())
                        .thenComparingInt(ReqCaptureEntityAttributeDto::sortOrder))
                .map(attr -> buildCdmColumn(attr, pkColumnUuidRef))
                .toList();

        return Pair.of(columns, pkColumnUuidRef.get());
    }

    private CodelessDataModelingColumn buildCdmColumn(ReqCaptureEntityAttributeDto attr, AtomicReference<String> pkColumnUuidRef) {

        CodelessDataModelingColumn column = new CodelessDataModelingColumn();
        column.setUuid(attr.uuid().toString());
        // The attribute type's enum name must match a CodelessDataModelingFieldType constant, or
        // valueOf throws IllegalArgumentException.
        column.setFieldType(CodelessDataModelingFieldType.valueOf(attr.type().name()));
        column.setRecordFieldName(ToCamelCaseUtil.toCamelCase(attr.name()));
        column.setColumnName(ToSnakeCaseUtil.toSnakeCase(attr.name()));
        column.setIsUnique(attr.isUnique());
        column.setIsExisting(false);

        // Length is set only for types that have a default. Other types leave it unset.
        if (attr.type().getDefaultLength() != null) {
            column.setLength(attr.type().getDefaultLength());
        }

        if (attr.isPrimaryKey()) {
            pkColumnUuidRef.set(column.getUuid());
        }

        return column;
    }

    private void validateCdmDto(CodelessDataModelingDto cdm) {
        boolean cdmHasAnyInvalidFields = false;

        // We do two rounds of column name validation. First round strips any remaining special characters
        // from the columns that are not valid and updates the cdm accordingly. The sanitized CDM gets revalidated.
        // If it is still detected as invalid then we bail out and throw an IllegalStateException.
        List<DatabaseColumnNameValidation> validations = codelessDataModelingDdlService.validateRecordTypeFields(cdm, Collections.emptyList());
        // Validations are read by index, so the i-th validation must correspond to the i-th column
        // in cdm.getColumns().
        List<CodelessDataModelingColumn> updatedColumns = new ArrayList<>(validations.size());
        for (int i = 0; i < validations.size(); i++) {
            DatabaseColumnNameValidation validation = validations.get(i);
            CodelessDataModelingColumn col = cdm.getColumns().get(i);

            if (!validation.isValid()) {
                String colNameWithoutSpecialChars = TextUtils.stripSpecialCharacters(col.getColumnName());

                String fieldNameWithoutSpecialChars = TextUtils.stripSpecialCharacters(col.getRecordFieldName());

                // Only invalid columns are changed, and they are changed in place. Valid columns
                // keep their generated names.
                col.setColumnName(colNameWithoutSpecialChars);
                col.setRecordFieldName(fieldNameWithoutSpecialChars);
            }

            updatedColumns.add(col);
        }

        cdm.setColumns(updatedColumns);

        // The second pass checks the stripped names. It does not modify them again.
        validations = codelessDataModelingDdlService.validateRecordTypeFields(cdm, Collections.emptyList());
        for (int i = 0; i < validations.size(); i++) {
            DatabaseColumnNameValidation validation = validations.get(i);

            if (!validation.isValid()) {
                // Every still-invalid column is logged before the single exception is thrown.
                LOG.error(String.format("Validation error(s) for column \"%s\"", cdm.getColumns().get(i).getColumnName()));
                cdmHasAnyInvalidFields = true;
            }
        }

        if (cdmHasAnyInvalidFields) {
            throw new IllegalStateException("CDM has invalid column(s)");
        }
    }

    private String formatTableName(String name, int maxSqlNameLength) throws DataSourceHelperException {
        // Only the formatted name from the returned pair is used.
        return dataSourceHelperService.formatTableName(ToSnakeCaseUtil.toSnakeCase(name), maxSqlNameLength).getLeft();
    }

}
