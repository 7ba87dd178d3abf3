/*
 * Turns a Spring AI Prompt and the ChatResponse returned for it into fields of an LlmCallLogPack
 * for call logging. buildPack runs first: it stamps provider, operation type and host, binds the
 * pack to the current trace through LlmTxTracker, then joins system and user texts, collects tool
 * results and renders the tool definitions offered in the options. For a blocking call,
 * fillFromResponse then copies token usage, model, output text and tool calls. For streaming,
 * accumulateChunk runs once per chunk and appends text, while hasContent tells callers whether a
 * chunk carries text. Both phases add tags to one comma-separated features string.
 */
package valvadex.springai;

import java.net.InetAddress;
import java.util.List;

import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.MessageType;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.metadata.Usage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;

public class LlmFeatureUtil {

	/**
	 * Resolved once at class load and reused for every pack; falls back to "unknown" if the lookup
	 * throws.
	 */
	private static String localHost;

	static {
		String h = "";
		try {
			h = InetAddress.getLocalHost().getHostName();
		} catch (Throwable t) {
			h = "unknown";
		}
		localHost = h;
	}

	/**
	 * Prompt에서 systemMessage, inputMessage, toolPrompt 추출 + features(vision) 감지
	 */
	public static LlmCallLogPack buildPack(String provider, String operationType, Prompt prompt) {
		LlmCallLogPack pack = new LlmCallLogPack();
		pack.provider = provider;
		pack.operationType = operationType;
		pack.host = localHost;

		// Runs before the null-prompt return, so even a pack with no prompt still gets txId,
		// stepId and index.
		LlmTxTracker.bindTraceContext(pack);

		if (prompt == null)
			return pack;

		StringBuilder sys = new StringBuilder();
		StringBuilder user = new StringBuilder();
		StringBuilder toolResult = new StringBuilder();

		List<Message> messages = prompt.getInstructions();
		if (messages != null) {
			for (Message msg : messages) {
				if (msg == null)
					continue;

				if (msg.getMessageType() == MessageType.SYSTEM) {
					String text = safeText(msg);
					// Several system messages are joined by newlines, e.g. "A" then "B" gives
					// "A\nB", with no leading newline.
					if (sys.length() > 0)
						sys.append("\n");
					sys.append(text);
				} else if (msg.getMessageType() == MessageType.USER) {
					String text = safeText(msg);
					if (user.length() > 0)
						user.append("\n");
					user.append(text);

					// features: UserMessage에 media 있으면 vision
					if (msg instanceof UserMessage) {
						List<?> medias = ((UserMessage) msg).getMedia();
						if (medias != null && !medias.isEmpty()) {
							// Several user messages with media still yield a single "vision" tag,
							// because appendFeatureStr skips tags already present.
							pack.features = appendFeatureStr(pack.features, "vision");
						}
					}
				} else if (msg.getMessageType() == MessageType.TOOL) {
					// 2차 호출 input에 tool_result 포함
					if (msg instanceof ToolResponseMessage) {
						// Tool responses go to toolResultText rather than inputMessage, so they
						// are not counted in inputChars.
						extractToolResult((ToolResponseMessage) msg, toolResult);
					}
				}
			}
		}

		pack.systemMessage = sys.toString();
		pack.inputMessage = user.toString();
		// Counts only system plus user characters, including their inner newline joins, e.g.
		// system "ab" and user "cde" give 5.
		pack.inputChars = pack.systemMessage.length() + pack.inputMessage.length();

		pack.toolResultText = toolResult.toString();

		// toolPrompt 추출
		pack.toolPrompt = extractToolDefinitions(prompt);

		return pack;
	}

	/**
	 * ChatResponse에서 토큰/모델/outputText + features(tool_use) 채움
	 */
	public static void fillFromResponse(LlmCallLogPack pack, ChatResponse response) {
		if (response == null)
			return;

		// 토큰/모델
		try {
			Usage usage = response.getMetadata().getUsage();
			if (usage != null) {
				// Missing counts become 0 through toLong instead of leaving earlier values.
				pack.inputTokens = toLong(usage.getPromptTokens());
				pack.outputTokens = toLong(usage.getCompletionTokens());
				pack.totalTokensCount = toLong(usage.getTotalTokens());
			}
		} catch (Throwable ignored) {
		}

		try {
			String m = response.getMetadata().getModel();
			// The model is overwritten only by a non-empty name not starting with "/"; otherwise
			// any value set earlier is kept.
			if (m != null && m.length() > 0 && !m.startsWith("/"))
				pack.model = m;
		} catch (Throwable ignored) {
		}

		// outputText + tool_calls
		try {
			if (response.getResult() != null && response.getResult().getOutput() != null) {
				AssistantMessage assistant = response.getResult().getOutput();

				String out = assistant.getText();
				pack.outputMessage = (out == null) ? "" : out;
				// Replaces rather than adds, unlike accumulateChunk, so this suits a single
				// complete response.
				pack.outputChars = pack.outputMessage.length();

				// tool_calls 추출
				List<AssistantMessage.ToolCall> toolCalls = assistant.getToolCalls();
				if (toolCalls != null && !toolCalls.isEmpty()) {
					pack.features = appendFeatureStr(pack.features, "tool_use");
					pack.toolCallCount = toolCalls.size();
					// Names and arguments are parallel arrays in the same order as toolCalls; a
					// null name or argument becomes "".
					pack.toolCallNames = new String[toolCalls.size()];
					pack.toolCallArgs = new String[toolCalls.size()];
					for (int i = 0; i < toolCalls.size(); i++) {
						AssistantMessage.ToolCall tc = toolCalls.get(i);
						pack.toolCallNames[i] = tc.name() == null ? "" : tc.name();
						pack.toolCallArgs[i] = tc.arguments() == null ? "" : tc.arguments();
					}
				}
			}
		} catch (Throwable ignored) {
		}
	}

	/*
	 * [스트리밍 모드 전용] 스트리밍 청크에서 outputMessage 누적 수집
	 */
	public static void accumulateChunk(LlmCallLogPack pack, ChatResponse response) {
		if (response == null)
			return;

		try {
			if (response.getResult() != null && response.getResult().getOutput() != null) {
				String chunkText = response.getResult().getOutput().getText();
				if (chunkText != null && chunkText.length() > 0) {
					// Chunk text is appended in arrival order, and outputChars grows by the same
					// length.
					pack.outputMessage = pack.outputMessage + chunkText;
					pack.outputChars += chunkText.length();
				}

				List<AssistantMessage.ToolCall> toolCalls = response.getResult().getOutput().getToolCalls();
				if (toolCalls != null && !toolCalls.isEmpty()) {
					pack.features = appendFeatureStr(pack.features, "tool_use");
				}
			}
			// 토큰 메타데이터가 포함된 청크가 오면 업데이트
			try {
				Usage usage = response.getMetadata().getUsage();
				// Counts are replaced only when the total is positive, so chunks that carry no
				// usage do not wipe counts from an earlier chunk.
				if (usage != null && usage.getTotalTokens() != null && usage.getTotalTokens() > 0) {
					pack.inputTokens = toLong(usage.getPromptTokens());
					pack.outputTokens = toLong(usage.getCompletionTokens());
					pack.totalTokensCount = toLong(usage.getTotalTokens());
				}
			} catch (Throwable ignored) {
			}
		} catch (Throwable ignored) {
		}
	}

	/*
	 *	[복합 판별] 스트리밍 청크에 실제 콘텐츠가 있는지 확인
	 */
	public static boolean hasContent(ChatResponse response) {
		try {
			if (response == null)
				return false;
			if (response.getResult() == null)
				return false;
			if (response.getResult().getOutput() == null)
				return false;
			String text = response.getResult().getOutput().getText();
			// A chunk holding only tool calls or only metadata returns false.
			return (text != null && text.length() > 0);
		} catch (Throwable t) {
			return false;
		}
	}

	// Private methods


	/**
	 * ChatOptions에서 toolPrompt 추출 (내부 헬퍼)
	 */
	private static String extractToolDefinitions(Prompt prompt) {
		try {
			ChatOptions chatOptions = prompt.getOptions();
			// Options that don't support tool calling, or have no callbacks, give an empty
			// toolPrompt.
			if (!(chatOptions instanceof ToolCallingChatOptions))
				return "";

			ToolCallingChatOptions toolOptions = (ToolCallingChatOptions) chatOptions;
			List<ToolCallback> callbacks = toolOptions.getToolCallbacks();
			if (callbacks == null || callbacks.isEmpty())
				return "";

			StringBuilder sb = new StringBuilder();
			for (ToolCallback cb : callbacks) {
				try {
					ToolDefinition td = cb.getToolDefinition();
					if (td == null)
						continue;

					// Entries render as "Function: a\nDescription: d\n---\nFunction: b";
					// description and schema lines are left out when empty.
					if (sb.length() > 0)
						sb.append("\n---\n");
					sb.append("Function: ").append(td.name() == null ? "" : td.name());
					String desc = td.description();
					if (desc != null && desc.length() > 0)
						sb.append("\nDescription: ").append(desc);
					String schema = td.inputSchema();
					if (schema != null && schema.length() > 0)
						sb.append("\nInput Schema: ").append(schema);
				} catch (Throwable ignored) {
				}
			}
			return sb.toString();
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * ToolResponseMessage에서 toolResultText 추출 (내부 헬퍼)
	 */
	private static void extractToolResult(ToolResponseMessage toolResponseMsg, StringBuilder sb) {
		try {
			List<ToolResponseMessage.ToolResponse> responses = toolResponseMsg.getResponses();
			if (responses == null)
				return;

			for (ToolResponseMessage.ToolResponse tr : responses) {
				// The separator depends on the builder's length, so responses from several tool
				// messages form one list, e.g. "[weather]\n{...}\n---\n[time]\n...".
				if (sb.length() > 0)
					sb.append("\n---\n");
				String name = tr.name();
				if (name != null && name.length() > 0)
					sb.append("[").append(name).append("]\n");
				String data = tr.responseData();
				if (data != null)
					sb.append(data);
			}
		} catch (Throwable ignored) {
		}
	}

	private static String safeText(Message msg) {
		try {
			String t = msg.getText();
			return (t == null) ? "" : t;
		} catch (Throwable t) {
			return "";
		}
	}

	private static long toLong(Integer v) {
		// A null count maps to 0.
		return v == null ? 0L : v.intValue();
	}

	/**
	 * 쉼표 구분 문자열 features에 feature가 포함 안 되어 있으면 추가
	 */
	private static String appendFeatureStr(String features, String newTag) {
		if (features == null || features.isEmpty())
			return newTag;
		// Substring check over the whole string, e.g. "vision" plus "tool_use" gives
		// "vision,tool_use", and adding "tool_use" again leaves it unchanged.
		if (features.contains(newTag))
			return features;
		return features + "," + newTag;
	}
}
