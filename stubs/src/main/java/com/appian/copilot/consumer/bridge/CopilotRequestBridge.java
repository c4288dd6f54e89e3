// Stand-in for the host platform's copilot service bridge: replies come from a folder of reply files, one per copilot key.
package com.appian.copilot.consumer.bridge;

import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;

public class CopilotRequestBridge {
  private static final Logger LOG = Logger.getLogger(CopilotRequestBridge.class);

  private final Path repliesFolder;

  public CopilotRequestBridge(Path repliesFolder) {
    this.repliesFolder = repliesFolder;
  }

  /**
   * Sends the request and waits for the reply: the text of the file {@code <copilot key>.txt} in
   * the replies folder. A conversation that does not end with a user's message to the model, or a copilot with no reply file, fails.
   */
  public String sendRequest(CopilotSendRequest request) {
    List<ChatMessage> messages = request.getConversation().getMessages();
    ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
    if (last == null || last.getFrom() != ChatParticipant.USER || last.getTo() != ChatParticipant.LLM
        || last.getText() == null || last.getText().isBlank()) {
      throw new IllegalArgumentException("The conversation for copilot " + request.getCopilot() + " ends with no user message to the model");
    }
    Path replyFile = repliesFolder.resolve(request.getCopilot() + ".txt");
    LOG.debug("Copilot " + request.getCopilot() + " asked with context " + request.getConversation().getContext().keySet()
        + "; reply from " + replyFile);
    if (!Files.isRegularFile(replyFile)) {
      throw new IllegalStateException("No reply from copilot " + request.getCopilot() + ": " + replyFile + " does not exist");
    }
    try {
      return Files.readString(replyFile, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException("No reply from copilot " + request.getCopilot() + ": " + e.getMessage(), e);
    }
  }
}
