// Stand-in for the host platform's mapping from a generated table's field type to the id of the record field's type.
package com.torneno.codelessdatamodeling.services;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.CodelessDataModelingFieldType;

public final class CodelessDataModelingXsdService {
  private CodelessDataModelingXsdService() {
  }

  public static long getDatatypeTypeFromRecordFieldType(CodelessDataModelingFieldType fieldType) {
    return switch (fieldType) {
      case TEXT, LONG_TEXT, XL_TEXT -> Type.STRING.getTypeId();
      case INTEGER -> Type.INTEGER.getTypeId();
      case DECIMAL -> Type.DECIMAL.getTypeId();
      case DATE -> Type.DATE.getTypeId();
      case DATETIME -> Type.DATETIME.getTypeId();
      case BOOLEAN -> Type.BOOLEAN.getTypeId();
      case USERNAME -> Type.USERNAME.getTypeId();
      case GROUP -> Type.GROUP.getTypeId();
      case DOCUMENT -> Type.DOCUMENT.getTypeId();
    };
  }
}
