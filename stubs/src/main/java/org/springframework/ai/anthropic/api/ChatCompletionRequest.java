package org.springframework.ai.anthropic.api;

/**
 * Stand-in for Spring AI's AnthropicApi.ChatCompletionRequest, which the woven AnthropicApi names
 * by its simple name. The plug-in never reads it.
 */
public class ChatCompletionRequest {
}
