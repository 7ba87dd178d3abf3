/*
 * Checks how logged call text is split into chunks and when logs are skipped. Each test rewrites
 * the agent's config and afterwards restores the 4096-byte limit. Each case goes through
 * openAiCall, so the woven OpenAI API and chat model both run in the test's transaction.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.springai.SpringAiExample.OPENAI_MODEL;
import static valvadex.springai.SpringAiExample.answer;
import static valvadex.springai.SpringAiExample.response;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.prompt.Prompt;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class LlmCallLogSenderTest extends Host {

    @Test
    void textOverTheLimitIsSentInNumberedChunks() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        try {
            settings("llm_max_content_bytes=10");
            // A Korean character takes 3 bytes, so a chunk ends before one that does not fit.
            String[][] texts = {{"abcdefghijklmnopqrstuvwxy", "abcdefghij", "klmnopqrst", "uvwxy"}, {"가나다라마바사", "가나다", "라마바", "사"}};
            // Twenty-five letters split into 10, 10 and 5. Seven Korean characters are 21 bytes,
            // and a fourth character would make 12, so the chunks hold three, three and one.
            for (String[] text : texts) {
                int from = size();
                openAiCall(new Prompt(text[0]), () -> answer("x", OPENAI_MODEL, "short"));

                // The five-byte answer fits under the limit and is logged whole. Waiting for it
                // gives the call's logs time to arrive before the input chunks are counted.
                await(from, tx(ctx), "output_message", "content=short");
                List<String> chunks = find(from, tx(ctx), "llm_log_type=input_message");
                assertEquals(3, chunks.size());
                for (int i = 0; i < 3; i++) {
                    assertTrue(chunks.get(i).endsWith("fields={chunk_index=" + i + ", chunk_total=3} content=" + text[i + 1]), chunks.get(i));
                }
            }
        } finally {
            settings(INITIAL);
        }
        TraceContextManager.end();
    }

    @Test
    void logDisabledSendsNoLogButStillCounts() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();
        try {
            settings(INITIAL + "\nllm_log_enabled=false");
            openAiCall(new Prompt("hi"), () -> response("unlogged", "gpt-4o-mini-unlogged", 1, 1));

            // Usage of 1 input and 1 output token gives a total of 2. The model name is used only
            // here, so the pack line can only come from this call.
            await(from, "[Pack] llm_token_usage", "model=gpt-4o-mini-unlogged", "call_count=1, total_tokens=2");
            assertTrue(find(from, tx(ctx)).isEmpty());
        } finally {
            settings(INITIAL);
        }
        TraceContextManager.end();
    }
}
