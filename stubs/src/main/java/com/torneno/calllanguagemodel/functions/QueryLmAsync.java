// Stand-in for the host platform's asynchronous language-model query: runs the request through the bridge on a background thread.
package com.torneno.calllanguagemodel.functions;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.appian.copilot.consumer.bridge.CopilotSendRequest;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache.LmAsyncResponse;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class QueryLmAsync {
  private static final Logger LOG = Logger.getLogger(QueryLmAsync.class);

  private final LmAsyncResponseCache cache;
  private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "lm-async-query");
    thread.setDaemon(true);
    return thread;
  });

  public QueryLmAsync(LmAsyncResponseCache cache) {
    this.cache = cache;
  }

  /**
   * Records the request as pending under a new id and sends it through the bridge in the
   * background. When it ends, the id holds SUCCESS with the reply text, or ERROR with the failure's
   * message (a reply later than the timeout is a failure); a failure also goes to {@code onError}.
   */
  public UUID queryAsyncCopilotCompletionRequest(String username, int timeoutMins, CopilotSendRequest request,
      CopilotRequestBridge bridge, Consumer<Exception> onError) {
    UUID id = UUID.randomUUID();
    cache.put(id, new LmAsyncResponse(LmAsyncResponse.Status.PENDING, null, null));
    LOG.debug("Query " + id + " for " + username + " to copilot " + request.getCopilot());
    CompletableFuture.supplyAsync(() -> bridge.sendRequest(request), executor)
        .orTimeout(timeoutMins, TimeUnit.MINUTES)
        .whenComplete((text, failure) -> {
          if (failure == null) {
            cache.put(id, new LmAsyncResponse(LmAsyncResponse.Status.SUCCESS, text, null));
            return;
          }
          Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
          Exception e = cause instanceof Exception ex ? ex : new RuntimeException(cause);
          cache.put(id, new LmAsyncResponse(LmAsyncResponse.Status.ERROR, null, String.valueOf(e.getMessage())));
          onError.accept(e);
        });
    return id;
  }
}
