package com.torneno.requirementscapture.callllm;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.appian.copilot.consumer.models.ChatMessage;
import com.appian.copilot.consumer.models.ChatParticipant;
import com.appian.copilot.consumer.models.Conversation;
import com.appian.copilot.consumer.models.GenericConversation;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The requirements-capture chat call: sends the user's message, with the conversation context, to
 * the requirements copilot and waits for the reply. The reply text is returned as it comes, for
 * requirements_capture_extractImproperJson_internal to read.
 */
public class CallRequirementsCaptureFunction extends Function {
  public static final String FN_NAME = "requirements_capture_callRequirementsCapture_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String COPILOT_REQUIREMENTS_UUID = "captureRequirementsUuid";

  private final transient CopilotRequestBridge handler;

  @SuppressFBWarnings({"EI_EXPOSE_REP2", "SE_NO_SERIALVERSIONID"})
  public CallRequirementsCaptureFunction(CopilotRequestBridge handler) {
    this.handler = handler;
  }

  /**
   * Arguments: the user's message (Text, trimmed, not empty) and the conversation context (a Map
   * whose entries are passed on as text; null for none). Returns the reply text.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);
    String message = Type.STRING.castStorage(value[0], context).trim();
    ImmutableDictionary contextDict = Type.MAP.castStorage(value[1], context);

    if (message.isEmpty()) {
      throw new IllegalArgumentException("Invalid input: message must not be empty");
    }

    Map<String, String> contextForConversation = new HashMap<>();
    if (contextDict != null) {
      for (String key : contextDict.keySet()) {
        contextForConversation.put(key, Type.STRING.castStorage(contextDict.get(key), context));
      }
    }

    List<ChatMessage> chatMessages = new ArrayList<>();
    chatMessages.add(new ChatMessage(ChatParticipant.USER, ChatParticipant.LLM, message));

    Conversation conversation = new GenericConversation(chatMessages, contextForConversation);
    CopilotSendRequest request =
        new CopilotSendRequest.Builder()
            .conversation(conversation)
            .copilot(COPILOT_REQUIREMENTS_UUID)
            .to(ChatParticipant.USER)
            .build();

    return Type.STRING.valueOf(handler.sendRequest(request));
  }
}
