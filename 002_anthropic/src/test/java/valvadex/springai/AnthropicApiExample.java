package valvadex.springai;

import static valvadex.springai.SpringAiExample.ANTHROPIC_MODEL;
import static valvadex.springai.SpringAiExample.answer;
import static valvadex.springai.SpringAiExample.chunks;
import static valvadex.springai.SpringAiExample.reply;
import static valvadex.springai.SpringAiExample.run;
import static valvadex.springai.SpringAiExample.woven;
import static valvadex.springai.SpringAiExample.words;

import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.anthropic.api.AnthropicApi;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.http.ResponseEntity;

import valvadex.agent.trace.TraceContextManager;

/**
 * Does the agent's part for part 002: one transaction, and for each message given as an argument an
 * Anthropic chat call and stream through the woven AnthropicApi. The original bodies handed to
 * OriginMethod stand in for Spring AI and the provider (part 001's example).
 */
public class AnthropicApiExample {

    public static void main(String[] args) throws Exception {
        TraceContextManager.start();
        AnthropicApi api = new AnthropicApi();
        AnthropicChatModel anthropic = new AnthropicChatModel();
        for (String message : args) {
            Prompt prompt = new Prompt(message);
            run(() -> anthropic.call(prompt), () -> answer(message, ANTHROPIC_MODEL,
                    (String) woven(() -> ResponseEntity.ok(reply(message)), () -> api.chatCompletionEntity(null, null)).getBody()));
            run(() -> anthropic.stream(prompt).blockLast(), () -> chunks(message, ANTHROPIC_MODEL,
                    woven(() -> words(message), () -> api.chatCompletionStream(null, null))));
        }
        TraceContextManager.end();
        // One counter cycle of the agent's collector sends the stat packs and the transaction summary.
        Thread.sleep(6000);
    }
}
