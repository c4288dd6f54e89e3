// Stand-in for the host platform's copilot conversation: its messages and its context entries.
package com.appian.copilot.consumer.models;

import java.util.List;
import java.util.Map;

public interface Conversation {
  List<ChatMessage> getMessages();

  Map<String, String> getContext();
}
