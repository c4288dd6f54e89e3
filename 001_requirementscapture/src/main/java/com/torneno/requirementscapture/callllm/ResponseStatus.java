package com.torneno.requirementscapture.callllm;

/**
 * The state of a language-model answer as the data model retrieval reports it: still waiting,
 * answered, or failed.
 */
public enum ResponseStatus {
  PENDING,
  SUCCESS,
  FAIL
}
