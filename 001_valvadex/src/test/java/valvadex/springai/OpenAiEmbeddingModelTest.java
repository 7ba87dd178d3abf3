/*
 * Checks what the woven OpenAI embedding model logs for one request of two texts, with the woven
 * embeddings API step run inside it. The test builds the response itself, with two three-float
 * vectors and usage of 3 input tokens and none out.
 */
package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertSame;
import static valvadex.springai.SpringAiExample.woven;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.metadata.DefaultUsage;
import org.springframework.ai.embedding.Embedding;
import org.springframework.ai.embedding.EmbeddingRequest;
import org.springframework.ai.embedding.EmbeddingResponse;
import org.springframework.ai.embedding.EmbeddingResponseMetadata;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.http.ResponseEntity;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class OpenAiEmbeddingModelTest extends Host {

    @Test
    void embeddingLogsInputsDimensionsUsageAndModelOnTheApiStep() throws Exception {
        TraceContext ctx = TraceContextManager.start();
        EmbeddingResponse vectors = new EmbeddingResponse(
                List.of(new Embedding(new float[3], 0), new Embedding(new float[3], 1)),
                new EmbeddingResponseMetadata("text-embedding-3-small", new DefaultUsage(3, 0)));
        int from = size();

        assertSame(vectors, woven(() -> {
            woven(() -> ResponseEntity.ok(""), () -> OPENAI_API.embeddings(null));
            return vectors;
        }, () -> new OpenAiEmbeddingModel().call(new EmbeddingRequest(List.of("one two", "three"), null))));

        await(from, "[HttpCall] driver=LLM API", "step_id=" + ctx.httpc_stepId + " status=200");
        String tag = logTag(ctx, 0);
        // The dimensions field comes from the vector length of 3, and the embedding count from the
        // two embeddings. The total equals the input tokens because none are output.
        await(from, tag + "llm_step_status", "model=text-embedding-3-small, operation_type=embedding",
                "fields={input_tokens.n=3, total_tokens_count.n=3,", "dimensions.n=3, embedding_count.n=2}");
        // The two inputs are logged as one content, joined by an escaped line break.
        await(from, tag + "input_message", "content=one two\\nthree");
        TraceContextManager.end();
    }
}
