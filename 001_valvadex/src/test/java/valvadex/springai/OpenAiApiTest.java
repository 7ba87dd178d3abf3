/*
 * Runs Host's shared step checks on the woven OpenAiApi chat completion call and stream, both
 * expected to report the chat completions URL.
 */
package valvadex.springai;

import org.junit.jupiter.api.Test;

class OpenAiApiTest extends Host {

    private static final String URL = "api.openai.com/v1/chat/completions";

    @Test
    void callStepEndsWith200OrWith0AndTheErrorWhileTheCallIsMarked() throws Exception {
        checkCallStep(URL, () -> OPENAI_API.chatCompletionEntity(null, null));
    }

    @Test
    void streamStepOpensWhenTheFluxIsSubscribed() throws Exception {
        checkStreamStep(URL, () -> OPENAI_API.chatCompletionStream(null, null));
    }
}
