// Stand-in for the host platform's copilot request: a conversation sent to a copilot (by key).
package com.appian.copilot.consumer.bridge;

import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;

/**
 * Bundles a conversation, a copilot key and a recipient through its Builder, whose build throws
 * when the conversation is null or the key is null or blank.
 */
public class CopilotSendRequest {
  private final Conversation conversation;
  private final String copilot;
  private final ChatParticipant to;

  private CopilotSendRequest(Builder builder) {
    this.conversation = builder.conversation;
    this.copilot = builder.copilot;
    this.to = builder.to;
  }

  public Conversation getConversation() {
    return conversation;
  }

  public String getCopilot() {
    return copilot;
  }

  public static class Builder {
    private Conversation conversation;
    private String copilot;
    private ChatParticipant to;

    public Builder conversation(Conversation conversation) {
      this.conversation = conversation;
      return this;
    }

    public Builder copilot(String copilot) {
      this.copilot = copilot;
      return this;
    }

    public Builder to(ChatParticipant to) {
      this.to = to;
      return this;
    }

    public CopilotSendRequest build() {
      if (conversation == null || copilot == null || copilot.isBlank()) {
        throw new IllegalStateException("A copilot request needs a conversation and a copilot key");
      }
      return new CopilotSendRequest(this);
    }
  }
}
