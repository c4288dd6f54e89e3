package com.torneno.requirementscapture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torneno.host.Host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * One host on the real context for all tests, started as the platform starts it: language-model
 * replies come from a temporary folder that tests fill, and the AI copilot toggle is on.
 */
public final class HostSupport {
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  private static Path replies;
  private static Host host;

  private HostSupport() {
  }

  public static synchronized Host host() {
    if (host == null) {
      try {
        replies = Files.createTempDirectory("replies");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      System.setProperty("rc.copilot.replies", replies.toString());
      System.setProperty("rc.features.enabled", "ae.aic-rc.ai-copilot");
      System.setProperty("rc.designObjects", HostSupport.class.getResource("/designObjects.txt").getPath());
      host = new Host(RequirementsCaptureSpringConfig.class);
    }
    return host;
  }

  /** The host's output line for a call with these arguments (given as Java values, sent as JSON). */
  public static String call(String name, Object... args) {
    return host().call(name + " " + GSON.toJson(args));
  }

  /** The output of a call that must succeed, parsed. */
  public static JsonElement json(String name, Object... args) {
    String out = call(name, args);
    if (out.startsWith("ERROR: ")) {
      throw new AssertionError(name + " failed: " + out);
    }
    return JsonParser.parseString(out);
  }

  /** Sets the language model's reply for a copilot key; null removes it. */
  public static void reply(String copilotKey, String text) {
    host();
    Path file = replies.resolve(copilotKey + ".txt");
    try {
      if (text == null) {
        Files.deleteIfExists(file);
      } else {
        Files.writeString(file, text);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A fresh application uuid, so that tests don't share data. */
  public static String newApp() {
    return "app-" + UUID.randomUUID();
  }
}
