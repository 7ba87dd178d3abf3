/*
 * Runs the host's shared call-step and stream-step checks against the woven AnthropicApi, each
 * expecting the messages URL on the step.
 */
package valvadex.springai;

import org.junit.jupiter.api.Test;
import org.springframework.ai.anthropic.api.AnthropicApi;

class AnthropicApiTest extends Host {

    private static final String URL = "api.anthropic.com/v1/messages";
    private static final AnthropicApi API = new AnthropicApi();

    @Test
    void callStepEndsWith200OrWith0AndTheErrorWhileTheCallIsMarked() throws Exception {
        checkCallStep(URL, () -> API.chatCompletionEntity(null, null));
    }

    @Test
    void streamStepOpensWhenTheFluxIsSubscribed() throws Exception {
        checkStreamStep(URL, () -> API.chatCompletionStream(null, null));
    }
}
