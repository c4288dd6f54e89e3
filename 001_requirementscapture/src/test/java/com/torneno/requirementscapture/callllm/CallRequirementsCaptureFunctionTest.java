/*
 * Drives the chat function through the host. A reply file for the copilot key comes back verbatim,
 * a blank message is refused, and once the reply is removed the call ends in an error line.
 */
package com.torneno.requirementscapture.callllm;

import static com.torneno.requirementscapture.HostSupport.call;
import static com.torneno.requirementscapture.HostSupport.json;
import static com.torneno.requirementscapture.HostSupport.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CallRequirementsCaptureFunctionTest {
  private static final String FN = "requirements_capture_callRequirementsCapture_internal";

  @Test
  void chatCallGivesTheRequirementsCopilotsReply() {
    reply("captureRequirementsUuid", "```json\n{\"message\": \"ok\", \"updates\": []}\n```");
    assertEquals("```json\n{\"message\": \"ok\", \"updates\": []}\n```",
        json(FN, " Add an activity ", Map.of("plan", "{}")).getAsString());
    assertEquals("ERROR: Invalid input: message must not be empty", call(FN, "  ", null));
    reply("captureRequirementsUuid", null);
    assertTrue(call(FN, "Add an activity", null).startsWith("ERROR: No reply from copilot captureRequirementsUuid"));
  }
}
