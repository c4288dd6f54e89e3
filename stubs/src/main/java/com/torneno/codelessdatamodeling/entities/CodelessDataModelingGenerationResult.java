// Stand-in for the host platform's result of generating a table script: the document id and its description.
package com.torneno.codelessdatamodeling.entities;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

public class CodelessDataModelingGenerationResult {
  private final Long sqlDocumentId;
  /** A dictionary whose "value" is a map of documentId, tableName, isEmpty and sql. */
  private final Value<ImmutableDictionary> returnDictionary;

  public CodelessDataModelingGenerationResult(Long sqlDocumentId, Value<ImmutableDictionary> returnDictionary) {
    this.sqlDocumentId = sqlDocumentId;
    this.returnDictionary = returnDictionary;
  }

  public Long getSqlDocumentId() {
    return sqlDocumentId;
  }

  public Value<ImmutableDictionary> getReturnDictionary() {
    return returnDictionary;
  }
}
