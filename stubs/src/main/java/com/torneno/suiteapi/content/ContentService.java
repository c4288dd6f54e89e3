// Stand-in for the host platform's content service: records, in memory, the fields written for each object.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ContentService {
  private static final Logger LOG = Logger.getLogger(ContentService.class);

  /** The stored attributes of each object by uuid: who last modified it, and when. */
  private final Map<String, String> storedAttributes = new ConcurrentHashMap<>();

  /** Writes the given columns of the object; only the attributes column is known here. */
  public void updateFields(Application content, Integer[] columns, Integer uniqueness)
      throws InvalidContentException, IllegalRecursionException, PrivilegeException, InsufficientNameUniquenessException,
      DuplicateUuidException {
    if (content == null || content.getUuid() == null) {
      throw new InvalidContentException("No content object to update");
    }
    for (Integer column : columns) {
      if (!ContentConstants.COLUMN_ATTRIBUTES.equals(column)) {
        throw new InvalidContentException("Unknown content column: " + column);
      }
      String attributes = "lastModifiedBy=" + content.getLastModifiedBy() + ", lastModifiedAt=" + Instant.now();
      storedAttributes.put(content.getUuid(), attributes);
      LOG.debug(String.format("Content %s updated: %s", content.getUuid(), attributes));
    }
  }
}
