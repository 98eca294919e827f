/*
 * Carries one voice turn through the network and the band on a worker thread. Kind 0 gets a
 * transcript from the finished Ogg capture, or from the controller's lastPartial when final
 * transcription throws, and sends it to the band. It then picks one route: a local time answer, a
 * model chat with weather context when VoiceText.asks matches, an app open on the band, or
 * dispatchWatchCommand for any other command. The other kind runs a parsed WatchCommand through
 * commandExecutor and replies. The two kinds share only the controller, and after each blocking
 * call the task checks turnGeneration so that a replaced turn stops sending.
 */
package io.github.dorrovio.mibandoplusbridge.fly.voice;

import android.content.Context;

import io.github.dorrovio.mibandoplusbridge.fly.data.MacIds;
import io.github.dorrovio.mibandoplusbridge.fly.service.WatchCommandExecutor;

import java.time.LocalTime;
import java.util.Arrays;

/**
 * classId picks the task: 0 transcribes and answers a finished capture, and any other value
 * runs a parsed watch command. settingsOrTranscript and audioOrCommand hold different types for each task.
 */
public final class VoiceTurnTask implements Runnable {
    public final byte classId;
    public VoiceAssistantController controller;
    public Object settingsOrTranscript;
    public Object audioOrCommand;
    /**
     * Session number for this turn; it is passed to every send, sendReply, asr and openApp call
     * and to scheduleFinish.
     */
    public int reply;
    /**
     * Forwarded to compactReply and sendReply; the task itself never branches on it.
     */
    public boolean raw;
    /**
     * The controller generation when the turn was created; a different current value means the
     * turn was aborted or replaced, so its results are dropped.
     */
    public long turnGeneration;

    public VoiceTurnTask(byte classId) {
        this.classId = classId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0: {
                VoiceAssistantController controller = this.controller;
                VoiceAssistantSettings$Values values = (VoiceAssistantSettings$Values) this.settingsOrTranscript;
                // The finally block zeroes this buffer, so it belongs to the task and its contents
                // are gone once run returns.
                byte[] ogg = (byte[]) this.audioOrCommand;
                int reply = this.reply;
                boolean raw = this.raw;
                long turnGeneration = this.turnGeneration;
                try {
                    String transcript;
                    try {
                        MacIds.line(controller.context, "VOICE_API request bytes=" + ogg.length);
                        transcript = controller.client.transcribe(values, ogg).trim();
                    } catch (Exception unused) {
                        synchronized (controller) {
                            if (controller.closed || turnGeneration != controller.generation) {
                                return;
                            }
                            transcript = controller.lastPartial;
                        }
                        MacIds.line(controller.context, "VOICE_ASR final-failed use-partial=" + transcript.length());
                    }
                    // A generation check follows every blocking call, so an aborted or replaced
                    // turn sends nothing more.
                    if (!controller.isCurrent(turnGeneration)) {
                        return;
                    }
                    // An empty transcript asks the user to repeat; onFailure fires only if the
                    // turn is still current after that reply is sent.
                    if (transcript.isEmpty()) {
                        controller.sendReply(reply, "请再说一遍，我重新识别。", raw);
                        if (controller.isCurrent(turnGeneration)) {
                            controller.onFailure.accept("VOICE_TRANSCRIPT_EMPTY");
                            return;
                        }
                        return;
                    }
                    // The final transcript goes out through send rather than sendReply; a failed
                    // send is only logged, and the turn still goes on to answer it.
                    if (!controller.send(reply, VoiceText.asr(reply, transcript, true))) {
                        MacIds.line(controller.context, "VOICE_ASR send-failed");
                    }
                    controller.onTranscript.accept(transcript);
                    // A local time answer takes precedence over watch commands and the model.
                    String answer = LocalTimeQuestion.answer(transcript);
                    // A local answer makes no chat call, so it does not depend on the chat service
                    // responding.
                    if (answer != null) {
                        if (!controller.isCurrent(turnGeneration)) {
                            return;
                        }
                        // The time answer is compacted like a model reply before it is sent and
                        // recorded as LOCAL.
                        String compactReply = controller.compactReply(reply, answer, raw);
                        MacIds.line(controller.context, "VOICE_LOCAL_TIME replyChars=" + compactReply.length());
                        if (!controller.sendReply(reply, compactReply, raw)) {
                            MacIds.line(controller.context, "VOICE_LOCAL_TIME send-failed");
                        }
                        controller.publishAnswer(transcript, compactReply, VoiceConversationHistory$Kind.LOCAL);
                        return;
                    }
                    LocalTime.now();
                    // A null parse means no watch command was recognized, so the transcript goes
                    // to the model.
                    WatchCommand parse = WatchCommandParser.parse(transcript);
                    if (parse == null) {
                        VoiceConversationHistory$Kind kind = VoiceConversationHistory$Kind.MODEL;
                        String modelAnswer;
                        try {
                            if (VoiceText.asks(transcript)) {
                                // kind becomes WEATHER before the call, so a weather answer is
                                // recorded under that kind in history.
                                kind = VoiceConversationHistory$Kind.WEATHER;
                                String weatherContext = "";
                                try {
                                    WatchCommandExecutor weatherContextProvider = controller.weatherContextProvider;
                                    if (weatherContextProvider != null) {
                                        weatherContext = weatherContextProvider.weatherContext(transcript);
                                    }
                                } catch (Exception unused2) {
                                    MacIds.line(controller.context, "VOICE_WEATHER unavailable");
                                }
                                // A missing, failed or blank weather snapshot is replaced by a
                                // fixed fallback text, so the weather path never passes an empty
                                // context.
                                if (weatherContext == null || weatherContext.isBlank()) {
                                    weatherContext = "本轮实时天气快照为空。请告诉用户当前暂无实时天气数据，并只回答已有信息。";
                                }
                                // The weather text reaches the model as a second system message
                                // after the system prompt.
                                modelAnswer = controller.client.chat(values, transcript, weatherContext).trim();
                            } else {
                                // An empty context makes chat send only the system prompt and the
                                // transcript, with no second system message.
                                modelAnswer = controller.client.chat(values, transcript, "").trim();
                            }
                        } catch (Exception e) {
                            String message = e.getMessage();
                            // A message is passed on only if it looks like an error code: 2 to 81
                            // upper case letters, digits or underscores, starting with a letter.
                            // Any other message, such as "read timed out", is replaced by the
                            // exception's simple class name.
                            if (message == null || !message.matches("[A-Z][A-Z0-9_]{1,80}")) {
                                message = e.getClass().getSimpleName();
                            }
                            // A failure for a turn that is no longer current is dropped without a
                            // reply or onFailure.
                            if (controller.isCurrent(turnGeneration)) {
                                controller.sendReply(reply, "AI 服务正在恢复，请稍后再试。", raw);
                                controller.onFailure.accept(message);
                                return;
                            }
                            return;
                        }
                        if (!controller.isCurrent(turnGeneration)) {
                            return;
                        }
                        // Checked after trimming, so a reply made only of whitespace also counts
                        // as empty.
                        if (modelAnswer.isEmpty()) {
                            controller.sendReply(reply, "AI 回复正在准备，请再试一次。", raw);
                            if (controller.isCurrent(turnGeneration)) {
                                controller.onFailure.accept("VOICE_REPLY_EMPTY");
                                return;
                            }
                            return;
                        }
                        // History stores the same compacted text passed to sendReply, whether or
                        // not the send succeeded.
                        String compactReply2 = controller.compactReply(reply, modelAnswer, raw);
                        MacIds.line(controller.context, "VOICE_API complete replyChars=" + compactReply2.length());
                        if (!controller.sendReply(reply, compactReply2, raw)) {
                            MacIds.line(controller.context, "VOICE_ANSWER send-failed");
                        }
                        controller.publishAnswer(transcript, compactReply2, kind);
                        return;
                    }
                    if (parse.kind == WatchCommand.Kind.OPEN_WATCH_APP) {
                        WatchCommand.WatchApp watchApp = parse.app;
                        // The open is sent only for a known app, and finish is scheduled only if
                        // that send succeeded. History records the outcome either way.
                        boolean send = watchApp != null && controller.send(reply, VoiceText.openApp(watchApp.packageName, reply));
                        MacIds.line(controller.context, "VOICE_WATCH app=" + (watchApp == null ? "none" : watchApp.name()) + " pkg=" + (watchApp == null ? "" : watchApp.packageName) + " sent=" + send);
                        if (send) {
                            controller.scheduleFinish(reply);
                        }
                        // This check comes after the send and scheduleFinish, so a turn replaced
                        // in the meantime has still opened the app but records nothing.
                        if (!controller.isCurrent(turnGeneration)) {
                            return;
                        }
                        // Three history texts: with no known app it asks the user to name one,
                        // after a sent open it says the app is opening, and after a failed send it
                        // says the band is disconnected.
                        controller.publishAnswer(transcript, watchApp == null ? "请指定要打开的手环应用。" : send ? "正在打开" + watchApp.label + "。" : "手环当前处于断开状态，请连接后再打开" + watchApp.label + "。", VoiceConversationHistory$Kind.WATCH);
                        return;
                    }
                    // Other commands run on commandWorker, not on this API thread.
                    controller.dispatchWatchCommand(reply, raw, transcript, turnGeneration, parse);
                } catch (Exception e2) {
                    // Catches anything thrown outside the inner handlers; the message is reduced
                    // to an error code or the exception's class name, as in the model path.
                    String message2 = e2.getMessage();
                    if (message2 == null || !message2.matches("[A-Z][A-Z0-9_]{1,80}")) {
                        message2 = e2.getClass().getSimpleName();
                    }
                    MacIds.line(controller.context, "VOICE_API failed " + message2);
                    if (controller.isCurrent(turnGeneration)) {
                        controller.sendReply(reply, "语音助手正在恢复，请稍后再试。", raw);
                        controller.onFailure.accept(message2);
                    }
                } finally {
                    // Zeroes the Ogg buffer on every exit, including the early returns.
                    Arrays.fill(ogg, (byte) 0);
                }
                return;
            }
            default: {
                VoiceAssistantController controller = this.controller;
                int reply = this.reply;
                boolean raw = this.raw;
                // Here settingsOrTranscript holds the transcript String and audioOrCommand the
                // WatchCommand, so a task set up with kind 0 values fails with ClassCastException
                // at these casts.
                String transcript = (String) this.settingsOrTranscript;
                long turnGeneration = this.turnGeneration;
                WatchCommand watchCommand = (WatchCommand) this.audioOrCommand;
                Context context = controller.context;
                // The command runs only while the turn is current, and the reply is sent only if
                // it is still current afterwards.
                if (controller.isCurrent(turnGeneration)) {
                    String answer = "手环指令发送中断，请确认手环已连接后再试一次。";
                    try {
                        // The command kind is logged before execution, so a later failure line in
                        // the log follows its command.
                        MacIds.line(context, "VOICE_WATCH command=" + watchCommand.kind);
                        WatchCommandExecutor watchCommandExecutor = controller.commandExecutor;
                        // Without an executor the answer is empty. A blank reply sends nothing to
                        // the band but is still recorded in history. On an exception, the default
                        // interruption text is kept.
                        answer = watchCommandExecutor == null ? "" : watchCommandExecutor.execute(watchCommand);
                    } catch (Exception e3) {
                        String message3 = e3.getMessage();
                        if (message3 == null || !message3.matches("[A-Z][A-Z0-9_]{1,80}")) {
                            message3 = e3.getClass().getSimpleName();
                        }
                        MacIds.line(context, "VOICE_WATCH failed " + message3);
                    }
                    if (controller.isCurrent(turnGeneration)) {
                        String compactReply3 = controller.compactReply(reply, answer, raw);
                        if (!compactReply3.isBlank()) {
                            controller.sendReply(reply, compactReply3, raw);
                        }
                        controller.publishAnswer(transcript, compactReply3, VoiceConversationHistory$Kind.WATCH);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
