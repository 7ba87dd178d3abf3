/*
 * Checks that a counter cycle sends a transaction's summary of its LLM calls only after the
 * transaction has ended, and only once.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.springai.SpringAiExample.OPENAI_MODEL;
import static valvadex.springai.SpringAiExample.answer;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.prompt.Prompt;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class LlmTxTrackerTest extends Host {

    @Test
    void summaryIsSentOnceAfterTheTransactionEndsAndNotWhileItLives() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();
        openAiCall(new Prompt("one"), () -> answer("one", OPENAI_MODEL, "first"));
        openAiCall(new Prompt("two"), () -> answer("two", OPENAI_MODEL, "second"));
        await(from, tx(ctx), "index=1, llm_log_type=output_message");

        // A whole cycle passes while the transaction is still open, so its summary must not appear
        // yet.
        int lived = cycle();
        String summary = "llm_tx_status, " + tx(ctx);
        assertTrue(find(from, summary).isEmpty());
        TraceContextManager.end();
        // Each call has one input word and one output word, so the two calls give two, two and
        // four tokens.
        await(lived, summary, "model=" + OPENAI_MODEL,
                "fields={call_count.n=2, error_count.n=0, input_tokens.n=2, output_tokens.n=2, total_tokens_count.n=4,");
        cycle();
        assertEquals(1, find(from, summary).size());
    }
}
