// Stand-in for the host platform's copilot chat participants.
package com.appian.copilot.consumer.models;

public enum ChatParticipant {
  USER,
  LLM
}
