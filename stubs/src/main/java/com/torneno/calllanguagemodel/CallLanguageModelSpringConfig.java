// Stand-in for the host platform's language-model configuration: the copilot bridge (reply files from the setting rc.copilot.replies) and the asynchronous query with its cache.
package com.torneno.calllanguagemodel;

import com.appian.copilot.consumer.bridge.CopilotRequestBridge;
import com.torneno.calllanguagemodel.functions.LmAsyncResponseCache;
import com.torneno.calllanguagemodel.functions.QueryLmAsync;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CallLanguageModelSpringConfig {
  @Bean
  public CopilotRequestBridge copilotRequestBridge(@Value("${rc.copilot.replies:replies}") String repliesFolder) {
    return new CopilotRequestBridge(Paths.get(repliesFolder));
  }

  @Bean
  public LmAsyncResponseCache lmAsyncResponseCache() {
    return new LmAsyncResponseCache();
  }

  @Bean
  public QueryLmAsync queryLmAsync(LmAsyncResponseCache lmAsyncResponseCache) {
    return new QueryLmAsync(lmAsyncResponseCache);
  }
}
