/*
 * Checks what the woven OpenAI chat model logs for a call and a stream, and what it does when a
 * stream fails or is cancelled. Each case goes through Host's openAiCall or openAiStream, so the
 * woven OpenAiApi step opens inside the chat call and the logs carry that step's id. The test
 * builds the answers itself, so the token counts, texts and features in the logs follow from them.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.springai.SpringAiExample.words;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.client.HttpClientErrorException;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.springai.counter.LlmCounterAccumulator;

class OpenAiChatModelTest extends Host {

    @Test
    void callLogsPromptAnswerAndToolsInOrderOnTheApiStep() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        ToolCallback weather = new ToolCallback() {
            public ToolDefinition getToolDefinition() {
                return ToolDefinition.builder().name("weather").description("Weather of a city").inputSchema("{}").build();
            }

            public String call(String input) {
                return "sunny";
            }
        };
        // The image and the tool are what the features tag lists as vision and tool_use. The tool
        // response message becomes the tool_result log.
        Prompt prompt = new Prompt(List.of(new SystemMessage("Be brief."),
                UserMessage.builder().text("Weather here?").media(new Media(MimeTypeUtils.IMAGE_PNG, URI.create("http://h/a.png"))).build(),
                new ToolResponseMessage(List.of(new ToolResponseMessage.ToolResponse("1", "weather", "sunny")))),
                ToolCallingChatOptions.builder().toolCallbacks(weather).build());
        // Usage of 12 input and 5 output tokens is logged with a total of 17. The tool call
        // supplies the tool log's function and arguments.
        ChatResponse answer = new ChatResponse(List.of(new Generation(new AssistantMessage("Let me look.", Map.of(),
                List.of(new AssistantMessage.ToolCall("1", "function", "weather", "{\"city\":\"Seoul\"}"))))),
                ChatResponseMetadata.builder().model("gpt-4o-mini").usage(new DefaultUsage(12, 5)).build());
        int from = size();

        assertSame(answer, openAiCall(prompt, () -> {
            // While the original body runs, one call is counted as active under openai-model,
            // openai and chat.
            assertEquals(1, LlmActiveStat.getCount("openai-model", "openai", "chat"));
            Thread.sleep(5);
            return answer;
        }));

        assertEquals(0, LlmActiveStat.getCount("openai-model", "openai", "chat"));
        // The API URL set by the inner step is no longer on the context once the chat call
        // returns.
        assertNull(ctx.llm_api_url);
        await(from, "[HttpCall] driver=LLM API url=api.openai.com/v1/chat/completions step_id=" + ctx.httpc_stepId + " status=200");
        String tag = logTag(ctx, 0);
        // tool_result is the last of the six logs, so waiting for it lets the count below see them
        // all.
        await(from, tag + "tool_result");
        // Where the Java text has a doubled backslash before n, the log holds a backslash and an
        // n, so line breaks in content are sent escaped.
        String[] expected = {
            "llm_step_status, provider=openai, is-llm=1, model=gpt-4o-mini, operation_type=chat, stream=false, success=true, "
                    + "features=vision,tool_use} fields={input_tokens.n=12, output_tokens.n=5, total_tokens_count.n=17, latency.n=",
            "system_message, provider=openai, is-llm=1} fields={} content=Be brief.",
            "input_message, provider=openai, is-llm=1} fields={} content=Weather here?",
            "output_message, provider=openai, is-llm=1} fields={} content=Let me look.",
            "tool, provider=openai, is-llm=1} fields={function=weather, arguments={\"city\":\"Seoul\"}} "
                    + "content=Function: weather\\nDescription: Weather of a city\\nInput Schema: {}",
            "tool_result, provider=openai, is-llm=1} fields={} content=[weather]\\nsunny"};
        List<String> logs = find(from, tx(ctx));
        assertEquals(expected.length, logs.size(), logs.toString());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(logs.get(i).contains(tag + expected[i]), logs.get(i));
        }
        TraceContextManager.end();
    }

    @Test
    void streamJoinsTheAnswerTakesUsageFromItsLastChunkAndTheApiUrl() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();

        // The reply "You said: hi there" splits into four word chunks, plus the final chunk that
        // carries usage, which makes five.
        assertEquals(5, openAiStream("hi there", words("hi there")).collectList().block().size());

        assertNull(ctx.llm_api_url);
        String tag = logTag(ctx, 0);
        // The usage chunk gives 2 input words and 4 output words, 6 in all.
        await(from, tag + "llm_step_status", "model=openai-model", "stream=true, success=true",
                "fields={input_tokens.n=2, output_tokens.n=4, total_tokens_count.n=6,");
        await(from, tag + "output_message", "content=You said: hi there");
        assertEquals("api.openai.com/v1/chat/completions", LlmCounterAccumulator.buckets.get("openai-model:openai:chat").url);
        TraceContextManager.end();
    }

    @Test
    void streamErrorIsLoggedAndPassedOnAndCancelIsLoggedAsSuccess() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();

        // The provider refuses a blank message with a 400 once the Flux is subscribed, and the
        // error reaches blockLast as thrown.
        assertThrows(HttpClientErrorException.class, openAiStream(" ", words(" "))::blockLast);
        await(from, tx(ctx), "index=0, llm_log_type=llm_step_status", "stream=true, success=false",
                "error=400 empty message, error_type=api_error");
        // take(1) cancels the stream after its first chunk. The cancel is still logged as a
        // success, with "You " as the only output.
        openAiStream("hi there", words("hi there")).take(1).blockLast();
        await(from, tx(ctx), "index=1, llm_log_type=llm_step_status", "stream=true, success=true");
        assertTrue(await(from, tx(ctx), "index=1, llm_log_type=output_message").endsWith("content=You "));
        TraceContextManager.end();
    }
}
