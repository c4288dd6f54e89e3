// Stand-in for the host platform's checks of the column names of a table to generate.
package com.torneno.codelessdatamodeling.services;

import com.torneno.codelessdatamodeling.entities.DatabaseColumnNameValidation;
import com.torneno.core.data.Dictionary;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.type.cdt.value.CodelessDataModelingColumn;
import com.torneno.type.cdt.value.CodelessDataModelingDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** T: how the fields the table already has are given (a dictionary with "columnName", or the name itself). */
public class CodelessDataModelingDdlService<T> {
  private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

  private final DataSourceHelperService dataSourceHelperService;

  public CodelessDataModelingDdlService(DataSourceHelperService dataSourceHelperService) {
    this.dataSourceHelperService = dataSourceHelperService;
  }

  /**
   * One verdict per column of the DTO, in column order: a name must be a plain SQL identifier (a
   * letter, then letters, digits or "_"), no longer than the data source allows, and used once
   * (ignoring case) among the columns and the existing fields.
   */
  public List<DatabaseColumnNameValidation> validateRecordTypeFields(CodelessDataModelingDto dto, List<T> existingFields) {
    int maxLength;
    try {
      maxLength = dataSourceHelperService.getMaxSqlNameLength(dto.getDatasourceUuid());
    } catch (DataSourceHelperException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    Set<String> usedNames = new HashSet<>();
    for (T field : existingFields) {
      Object name = field instanceof Dictionary dictionary ? dictionary.get("columnName") : field;
      usedNames.add(String.valueOf(name).toLowerCase(Locale.ROOT));
    }
    List<DatabaseColumnNameValidation> validations = new ArrayList<>();
    for (CodelessDataModelingColumn column : dto.getColumns()) {
      String name = column.getColumnName();
      String error = null;
      if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
        error = "must start with a letter and hold only letters, digits and underscores";
      } else if (name.length() > maxLength) {
        error = "is longer than " + maxLength + " characters";
      } else if (!usedNames.add(name.toLowerCase(Locale.ROOT))) {
        error = "is used by another column";
      }
      validations.add(new DatabaseColumnNameValidation(name, error));
    }
    return validations;
  }
}
