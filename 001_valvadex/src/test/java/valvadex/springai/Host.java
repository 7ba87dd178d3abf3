package valvadex.springai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static valvadex.springai.SpringAiExample.OPENAI_MODEL;
import static valvadex.springai.SpringAiExample.chunks;
import static valvadex.springai.SpringAiExample.woven;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Flux;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * The agent's side for the tests: keeps every line that the stand-ins print, writes the agent's
 * config, and loads WeaveConf as the first woven call would.
 */
public abstract class Host {

    static final OpenAiApi OPENAI_API = new OpenAiApi();
    static final OpenAiChatModel OPENAI = new OpenAiChatModel();
    static final String INITIAL = "llm_max_content_bytes=4096";

    private static final List<String> lines = new ArrayList<String>();
    private static final File conf = new File("target/valvadex-test.conf");
    private static String settings;

    static {
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            public void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                synchronized (lines) {
                    lines.add(line.toString(StandardCharsets.UTF_8));
                }
                line.reset();
            }
        }, true, StandardCharsets.UTF_8));
        System.setProperty("valvadex.conf", conf.getPath());
        write(INITIAL);
        // Reading a setting loads WeaveConf, as the first woven call does.
        boolean loaded = WeaveConf.llm_enabled;
    }

    private static void write(String text) {
        try {
            // Moved into place at once, so that the agent never reads a half-written file.
            Path next = Files.writeString(Path.of(conf.getPath() + ".next"), text);
            Files.move(next, conf.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        settings = text;
    }

    /** An OpenAI chat call as Spring AI makes it: the woven OpenAiApi asks the provider, then the answer. */
    static ChatResponse openAiCall(Prompt prompt, Callable<ChatResponse> answer) throws Exception {
        return woven(() -> {
            woven(() -> ResponseEntity.ok(""), () -> OPENAI_API.chatCompletionEntity(null, null));
            return answer.call();
        }, () -> OPENAI.call(prompt));
    }

    /** An OpenAI chat stream as Spring AI makes it: the provider's words through the woven OpenAiApi. */
    static Flux<ChatResponse> openAiStream(String message, Flux<String> words) throws Exception {
        return woven(() -> chunks(message, OPENAI_MODEL, woven(() -> words, () -> OPENAI_API.chatCompletionStream(null, null))),
                () -> OPENAI.stream(new Prompt(message)));
    }

    /** A woven API's call step: marked while it runs, ended with 200, or with 0 and the error passed on. */
    static void checkCallStep(String url, Callable<?> call) throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();
        String step = "[HttpCall] driver=LLM API url=" + url + " step_id=";
        ResponseEntity<String> ok = ResponseEntity.ok("answer");

        assertSame(ok, woven(() -> {
            assertTrue(ctx.is_llm_call);
            return ok;
        }, call));
        assertFalse(ctx.is_llm_call);
        assertEquals(url, ctx.llm_api_url);
        await(from, step + ctx.httpc_stepId + " status=200");

        IllegalStateException refused = new IllegalStateException("refused");
        assertSame(refused, assertThrows(IllegalStateException.class, () -> woven(() -> {
            throw refused;
        }, call)));
        assertFalse(ctx.is_llm_call);
        await(from, step + ctx.httpc_stepId + " status=0", "error=java.lang.IllegalStateException: refused");
        TraceContextManager.end();
    }

    /** A woven API's stream step: opened when the Flux is subscribed, not when it is made. */
    static void checkStreamStep(String url, Callable<Flux<?>> stream) throws Exception {
        TraceContext ctx = TraceContextManager.start();
        int from = size();
        String step = "[HttpCall] driver=LLM API url=" + url + " step_id=";

        Flux<?> flux = woven(() -> Flux.defer(() -> Flux.just(ctx.is_llm_call)), stream);
        long stepId = ctx.httpc_stepId;
        assertEquals(url, ctx.llm_api_url);
        assertFalse(ctx.is_llm_call);
        Thread.sleep(50);
        assertTrue(find(from, step + stepId).isEmpty());

        assertEquals(Boolean.TRUE, flux.blockLast());
        assertFalse(ctx.is_llm_call);
        assertTrue(Long.parseLong(await(from, step + stepId + " status=200").replaceAll(".*elapsed=(\\d+)ms", "$1")) < 50);
        TraceContextManager.end();
    }

    /** The tag that starts each call log of the transaction. */
    static String tx(TraceContext ctx) {
        return "@txid=" + ctx.txid + ",";
    }

    /** The tags that start the call logs of the transaction's call at index, on its current HTTP step. */
    static String logTag(TraceContext ctx, int index) {
        return tx(ctx) + " @step_id=" + ctx.httpc_stepId + ", index=" + index + ", llm_log_type=";
    }

    /** Writes the agent's config, and waits until WeaveConf has read it again. */
    static void settings(String text) {
        if (!text.equals(settings)) {
            int from = size();
            write(text);
            indexOf(from, "[WeaveConf] config reloaded");
        }
    }

    static int size() {
        synchronized (lines) {
            return lines.size();
        }
    }

    /** The lines from index from up to index to that hold every part. */
    static List<String> find(int from, int to, String... parts) {
        List<String> found = new ArrayList<String>();
        synchronized (lines) {
            for (String line : lines.subList(from, Math.min(to, lines.size()))) {
                if (holds(line, parts)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    static List<String> find(int from, String... parts) {
        return find(from, Integer.MAX_VALUE, parts);
    }

    private static boolean holds(String line, String... parts) {
        return Arrays.stream(parts).allMatch(line::contains);
    }

    /** Waits up to 15 seconds for a line from index from on that holds every part. */
    static int indexOf(int from, String... parts) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    if (holds(lines.get(i), parts)) {
                        return i;
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("no line with " + Arrays.toString(parts));
    }

    static String await(int from, String... parts) {
        int i = indexOf(from, parts);
        synchronized (lines) {
            return lines.get(i);
        }
    }

    /** Waits for the end of the next counter cycle, and returns the index after it. */
    static int cycle() {
        return indexOf(size(), "[CountCollector] cycle done") + 1;
    }
}
