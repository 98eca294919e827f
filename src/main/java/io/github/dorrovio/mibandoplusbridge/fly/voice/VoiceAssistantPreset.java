/*
 * Lists the selectable assistant service presets, each with a stable id, a display label, an API
 * base URL, a default chat model and an optional transcription model and path. Empty strings mark
 * values that a preset does not supply. fromId maps a stored id back to a preset: it trims the
 * input, matches ids case-insensitively, accepts a few alias ids and falls back to OPENAI.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

public enum VoiceAssistantPreset {
    /**
     * The only preset with both a transcription model and a transcription path.
     */
    OPENAI(
            "openai",
            "OpenAI",
            "https://api.openai.com/v1",
            "gpt-4.1-mini",
            "whisper-1",
            "audio/transcriptions"
    ),
    /**
     * Supplies a transcription path but leaves the transcription model empty.
     */
    DEEPSEEK(
            "deepseek",
            "DeepSeek",
            "https://api.deepseek.com/v1",
            "deepseek-flash",
            "",
            "tools/asr"
    ),
    KIMI(
            "kimi",
            "Kimi（Moonshot）",
            "https://api.moonshot.cn/v1",
            "kimi-latest",
            "",
            ""
    ),
    QWEN(
            "qwen",
            "通义千问（Qwen）",
            "https://dashscope.aliyuncs.com/compatible-mode/v1",
            "qwen-plus",
            "",
            ""
    ),
    OPENROUTER(
            "openrouter",
            "OpenRouter",
            "https://openrouter.ai/api/v1",
            "openai/gpt-4.1-mini",
            "",
            ""
    ),
    /**
     * Every field except the id and display label is empty.
     */
    OTHER(
            "other",
            "其他 / 自定义",
            "",
            "",
            "",
            ""
    );

    public final String id;
    public final String displayName;
    public final String baseUrl;
    public final String chatModel;
    public final String transcriptionModel;
    public final String transcriptionPath;

    VoiceAssistantPreset(
            String id,
            String displayName,
            String baseUrl,
            String chatModel,
            String transcriptionModel,
            String transcriptionPath
    ) {
        this.id = id;
        this.displayName = displayName;
        this.baseUrl = baseUrl;
        this.chatModel = chatModel;
        this.transcriptionModel = transcriptionModel;
        this.transcriptionPath = transcriptionPath;
    }

    /**
     * Exact ids are tried before aliases. For example, " CUSTOM " trims to "CUSTOM", matches no id
     * and then resolves to OTHER through the alias check.
     */
    public static VoiceAssistantPreset fromId(String value) {
        if (value != null) {
            String id = value.trim();
            for (VoiceAssistantPreset preset : values()) {
                if (preset.id.equalsIgnoreCase(id)) {
                    return preset;
                }
            }
            if ("moonshot".equalsIgnoreCase(id)) {
                return KIMI;
            }
            if ("dashscope".equalsIgnoreCase(id)) {
                return QWEN;
            }
            if ("custom".equalsIgnoreCase(id)) {
                return OTHER;
            }
        }
        // null, blank and unrecognised ids all fall back to OPENAI rather than OTHER.
        return OPENAI;
    }
}
