package org.springframework.ai.openai.api;

/**
 * Stand-in for Spring AI's OpenAiApi.ChatCompletionRequest, which the woven OpenAiApi names by its
 * simple name. The plug-in never reads it.
 */
public class ChatCompletionRequest {
}
