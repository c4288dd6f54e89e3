// Stand-in for the host platform's copilot chat message: who sends it, to whom, and its text.
package com.appian.copilot.consumer.models;

public class ChatMessage {
  private final ChatParticipant from;
  private final ChatParticipant to;
  private final String text;

  public ChatMessage(ChatParticipant from, ChatParticipant to, String text) {
    this.from = from;
    this.to = to;
    this.text = text;
  }

  public ChatParticipant getFrom() {
    return from;
  }

  public ChatParticipant getTo() {
    return to;
  }

  public String getText() {
    return text;
  }
}
