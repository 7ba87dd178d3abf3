package valvadex.springai;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.ai.anthropic.AnthropicChatModel;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.metadata.ChatResponseMetadata;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.Generation;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.embedding.Embedding;
import org.springframework.ai.embedding.EmbeddingRequest;
import org.springframework.ai.embedding.EmbeddingResponse;
import org.springframework.ai.embedding.EmbeddingResponseMetadata;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContextManager;

/**
 * Does the agent's part for part 001: one transaction, and for each message given as an argument an
 * OpenAI chat call and stream and an Anthropic call and stream, then one OpenAI embedding of all the
 * messages. The original bodies handed to OriginMethod stand in for Spring AI and the provider.
 */
public class SpringAiExample {

    public static final String OPENAI_MODEL = "gpt-4o-mini";
    public static final String ANTHROPIC_MODEL = "claude-3-5-haiku-20241022";

    public static void main(String[] args) throws Exception {
        TraceContextManager.start();
        OpenAiApi api = new OpenAiApi();
        OpenAiChatModel openAi = new OpenAiChatModel();
        AnthropicChatModel anthropic = new AnthropicChatModel();
        for (String message : args) {
            Prompt prompt = new Prompt(message);
            run(() -> openAi.call(prompt), () -> answer(message, OPENAI_MODEL,
                    (String) woven(() -> ResponseEntity.ok(reply(message)), () -> api.chatCompletionEntity(null, null)).getBody()));
            run(() -> openAi.stream(prompt).blockLast(), () -> chunks(message, OPENAI_MODEL,
                    woven(() -> words(message), () -> api.chatCompletionStream(null, null))));
            run(() -> anthropic.call(prompt), () -> answer(message, ANTHROPIC_MODEL, reply(message)));
            run(() -> anthropic.stream(prompt).blockLast(), () -> chunks(message, ANTHROPIC_MODEL, words(message)));
        }
        List<String> inputs = List.of(args);
        run(() -> new OpenAiEmbeddingModel().call(new EmbeddingRequest(inputs, null)), () -> {
            woven(() -> ResponseEntity.ok(inputs.stream().map(SpringAiExample::reply).toList()), () -> api.embeddings(null));
            List<Embedding> vectors = new ArrayList<Embedding>();
            for (String input : inputs) {
                vectors.add(new Embedding(vector(input), vectors.size()));
            }
            int tokens = inputs.stream().mapToInt(SpringAiExample::count).sum();
            return new EmbeddingResponse(vectors, new EmbeddingResponseMetadata("text-embedding-3-small", new DefaultUsage(tokens, 0)));
        });
        TraceContextManager.end();
        // One counter cycle of the agent's collector sends the stat packs and the transaction summary.
        Thread.sleep(6000);
    }

    /** Calls a woven method whose original body is the given one, as the agent's merge does. */
    public static <T> T woven(Callable<?> original, Callable<T> method) throws Exception {
        OriginMethod.set(original);
        return method.call();
    }

    /** Calls a woven method as Spring AI would, and prints what it throws. */
    public static void run(Callable<?> method, Callable<?> original) {
        try {
            woven(original, method);
        } catch (Exception e) {
            System.out.println("[Example] " + e);
        }
    }

    /** The provider: answers a message, and refuses an empty one as the real service does. */
    public static String reply(String message) {
        if (message.isBlank()) {
            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "empty message");
        }
        return "You said: " + message;
    }

    /** The provider's streamed answer, word by word, sent once subscribed. */
    public static Flux<String> words(String message) {
        return Flux.defer(() -> Flux.fromArray(reply(message).split("(?<= )")));
    }

    public static int count(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    /** Spring AI's answer: the text, the model, and token counts from word counts. */
    public static ChatResponse answer(String message, String model, String text) {
        return response(text, model, count(message), count(text));
    }

    /** Spring AI's stream: a chunk per word, then one that carries the usage. */
    public static Flux<ChatResponse> chunks(String message, String model, Flux<String> words) {
        return words.map(w -> response(w, model, 0, 0))
                .concatWith(Mono.fromCallable(() -> response("", model, count(message), count(reply(message)))));
    }

    public static ChatResponse response(String text, String model, int in, int out) {
        return new ChatResponse(List.of(new Generation(new AssistantMessage(text))),
                ChatResponseMetadata.builder().model(model).usage(new DefaultUsage(in, out)).build());
    }

    private static float[] vector(String text) {
        float[] v = new float[8];
        for (char c : text.toCharArray()) {
            v[c % 8]++;
        }
        return v;
    }
}
