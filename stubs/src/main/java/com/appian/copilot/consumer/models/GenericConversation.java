// Stand-in for the host platform's plain copilot conversation: a list of messages and a context map.
package com.appian.copilot.consumer.models;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericConversation implements Conversation {
  private final List<ChatMessage> messages;
  private final Map<String, String> context;

  public GenericConversation(List<ChatMessage> messages, Map<String, String> context) {
    this.messages = List.copyOf(messages);
    this.context = new LinkedHashMap<>(context);
  }

  @Override
  public List<ChatMessage> getMessages() {
    return messages;
  }

  @Override
  public Map<String, String> getContext() {
    return context;
  }
}
