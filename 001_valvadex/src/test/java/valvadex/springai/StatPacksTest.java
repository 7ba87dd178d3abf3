/*
 * Checks the stat packs a counter cycle sends for the calls made since the previous cycle, and
 * that none are sent when stats are disabled. The first test lets one cycle send an earlier call's
 * stats. It then makes a vision call, two failing calls and a slow stream, and reads each pack
 * between the indexes of the two cycles.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.springai.SpringAiExample.OPENAI_MODEL;
import static valvadex.springai.SpringAiExample.answer;
import static valvadex.springai.SpringAiExample.response;
import static valvadex.springai.SpringAiExample.words;

import java.net.URI;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.http.HttpStatus;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.client.HttpClientErrorException;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class StatPacksTest extends Host {

    @Test
    void oneCycleSendsEachStatPackForTheCallsSinceTheLast() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        openAiCall(new Prompt("idle"), () -> response("idle", "gpt-4o-mini-idle", 1, 1));
        await(0, tx(ctx), "output_message", "content=idle");
        // The cycle after the idle call sends that call's packs, so its model must not appear
        // between from and to.
        int from = cycle();

        openAiCall(new Prompt(UserMessage.builder().text("look").media(new Media(MimeTypeUtils.IMAGE_PNG, URI.create("http://h/a.png"))).build()),
                () -> answer("look", OPENAI_MODEL, "a cat"));
        HttpClientErrorException refused = new HttpClientErrorException(HttpStatus.TOO_MANY_REQUESTS);
        // A 429 from the provider is logged with the api_error type.
        assertSame(refused, assertThrows(HttpClientErrorException.class, () -> openAiCall(new Prompt("a"), () -> {
            throw refused;
        })));
        IllegalStateException broken = new IllegalStateException("broken");
        // An IllegalStateException is logged with its message and the program_error type.
        assertSame(broken, assertThrows(IllegalStateException.class, () -> openAiCall(new Prompt("b"), () -> {
            throw broken;
        })));
        // Delaying each word by 5 ms lets the stream record a time to first token, which the perf
        // pack counts as ttft_count=1.
        openAiStream("hi there", words("hi there").delayElements(Duration.ofMillis(5))).blockLast();
        // Indexes 0 and 1 are the idle call and the vision call, so the failing calls are 2 and 3
        // and the stream is 4.
        await(from, tx(ctx), "index=2, llm_log_type=llm_step_status", "error=429 TOO_MANY_REQUESTS, error_type=api_error");
        await(from, tx(ctx), "index=3, llm_log_type=llm_step_status", "error=broken, error_type=program_error");
        await(from, tx(ctx), "index=4, llm_log_type=output_message");
        // The cycle that ends after the last call's logs are in sets the end of the range read
        // below.
        int to = cycle();

        String openAi = "model=" + OPENAI_MODEL + ", provider=openai, operation_type=chat, url=api.openai.com/v1/chat/completions, is-llm=1";
        String other = "provider=openai, model=openai-model, operation_type=chat, url=api.openai.com/v1/chat/completions, is-llm=1";
        String[] expected = {
            "llm_token_usage tags={" + openAi + ", !rectype=2} fields={call_count=1, total_tokens=3,",
            "llm_feature_stat tags={" + openAi + ", !rectype=2} fields={call_count=1, @id=[",
            "features=[vision], features_count=[1]}",
            "llm_perf_stat tags={" + other + "} fields={call_count=3,",
            "ttft_count=1,",
            "llm_error_stat tags={" + other + "} fields={api_error_count=1, program_error_count=1, error_count=2,",
            "llm_active_stat tags={" + other.replace("url=api.openai.com/v1/chat/completions", "url=") + "} fields={count=0}",
            "llm_api_status tags={" + other + "} fields={4xx_total_count=1, 5xx_total_count=1}"};
        // Each expected part must be on exactly one line, so a pack that is missing or sent twice
        // in the range fails.
        for (String pack : expected) {
            assertEquals(1, find(from, to, pack).size(), pack);
        }
        assertEquals(2, find(from, to, "[Pack] llm_token_usage").size());
        assertTrue(find(from, to, "gpt-4o-mini-idle").isEmpty());
        TraceContextManager.end();
    }

    @Test
    void statDisabledSendsNoPack() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        // Starting after a full cycle keeps packs from earlier tests out of the range checked.
        int from = cycle();
        try {
            settings(INITIAL + "\nllm_stat_enabled=false");
            openAiCall(new Prompt("hi"), () -> answer("hi", OPENAI_MODEL, "hello"));
            await(from, tx(ctx), "output_message");
            int to = cycle();
            assertTrue(find(from, to, "[Pack]").isEmpty());
        } finally {
            settings(INITIAL);
        }
        TraceContextManager.end();
    }
}
