// Stand-in for the host platform's record type store: record types kept in memory, each read and write a copy.
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.KnownRecordType;
import com.torneno.record.domain.RecordTypeDefinition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class RecordTypeDefinitionService {
  private final Map<String, RecordTypeDefinition> byUuid = new LinkedHashMap<>();
  private long lastId;

  /** Stores a copy with a new id (and a new uuid if it has none) and returns the id. */
  public synchronized Long create(RecordTypeDefinition definition) {
    checkName(definition);
    RecordTypeDefinition stored = SerializationUtils.clone(definition);
    if (stored.getUuid() == null) {
      stored.setUuid(UUID.randomUUID().toString());
    } else if (byUuid.containsKey(stored.getUuid())) {
      throw new IllegalArgumentException("A record type with uuid " + stored.getUuid() + " already exists");
    }
    stored.setId(++lastId);
    byUuid.put(stored.getUuid(), stored);
    return stored.getId();
  }

  public synchronized RecordTypeDefinition get(Long id) throws ObjectNotFoundException {
    return byUuid.values().stream().filter(rt -> rt.getId().equals(id)).findFirst()
        .map(SerializationUtils::clone)
        .orElseThrow(() -> new ObjectNotFoundException("No record type with id " + id));
  }

  /** The system record types exist but cannot be opened as design objects. */
  public synchronized RecordTypeDefinition getByUuid(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    if (KnownRecordType.isKnown(uuid)) {
      throw new InsufficientPrivilegesException("The system record type " + uuid + " cannot be opened");
    }
    RecordTypeDefinition stored = byUuid.get(uuid);
    if (stored == null) {
      throw new ObjectNotFoundException("No record type with uuid " + uuid);
    }
    return SerializationUtils.clone(stored);
  }

  /** Replaces the stored record type of the same uuid with a copy of the given one; the id stays. */
  public synchronized void update(RecordTypeDefinition definition) throws ObjectNotFoundException {
    checkName(definition);
    RecordTypeDefinition stored = byUuid.get(definition.getUuid());
    if (stored == null) {
      throw new ObjectNotFoundException("No record type with uuid " + definition.getUuid());
    }
    RecordTypeDefinition updated = SerializationUtils.clone(definition);
    updated.setId(stored.getId());
    byUuid.put(updated.getUuid(), updated);
  }

  /** The record type whose source is the given "table@datasource", if any. */
  public synchronized Optional<RecordTypeDefinition> getBySourceUuid(String sourceUuid) {
    return byUuid.values().stream()
        .filter(rt -> rt.getSourceConfiguration() != null && sourceUuid.equals(rt.getSourceConfiguration().getSourceUuid()))
        .findFirst()
        .map(SerializationUtils::clone);
  }

  private static void checkName(RecordTypeDefinition definition) {
    if (StringUtils.isBlank(definition.getName())) {
      throw new IllegalArgumentException("A record type needs a name");
    }
  }
}
