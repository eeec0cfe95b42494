/*
 * Runs a spoken conversation on top of a chat thread: on-device recognition hands over a question,
 * the server answers it, and the returned speech audio is played before the mic listens again.
 * connect opens a Room on the control executor, heard sends each question on the turns executor,
 * and results are posted back to the main looper, where most callbacks first check that their Room
 * is still current. The attempt counter and Room.ended make late results from cancelled connects
 * or finished calls drop out. end tears down the mic, player, panel and server-side call. A bar at
 * the top of the parent layout and an optional dialog panel show status, budget use and controls.
 */
package app.dalvinia.privateapp;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class VoiceCall {
    /**
     * request returns the server's JSON reply, question reports whether the checked answer
     * finished, and audio returns the answer as playable bytes.
     */
    interface Transport {
        JSONObject request(JSONObject body, String bearer) throws Exception;

        boolean question(JSONObject body, String bearer, String requestId) throws Exception;

        byte[] audio(JSONObject body, String bearer) throws Exception;
    }

    private final MainActivity activity;
    private final Transport transport;
    private final NativeDictation mic;
    /**
     * Each executor runs one task at a time: turns carries question and audio requests, control
     * carries open, budget and close requests, so a voiceEnd queued after a voiceOpen is sent
     * after it.
     */
    private final ExecutorService turns = Executors.newSingleThreadExecutor();
    private final ExecutorService control = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Room room;
    private MediaPlayer player;
    private boolean connecting;
    /**
     * Bumped by both connect and end; a connect result whose captured value no longer matches is
     * treated as stale.
     */
    private int attempt;
    private LinearLayout bar, panelBody;
    private AlertDialog panel;
    /**
     * status feeds both the bar and the panel; usage holds the budget line and is cleared on each
     * successful connect.
     */
    private String status = "", usage = "";

    VoiceCall(MainActivity activity, Transport transport) {
        this.activity = activity;
        this.transport = transport;
        mic = new NativeDictation(activity, this::micStatus, this::heard);
    }

    /**
     * Counts a pending connect as active, so start cannot open a second call while the first is
     * still being set up.
     */
    boolean active() {
        return room != null || connecting;
    }

    void attach(LinearLayout parent) {
        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        // Index 0 places the call bar above the parent's existing children.
        parent.addView(bar, 0);
        drawBar();
    }

    private boolean current(Room session) {
        return session == room && !session.ended;
    }

    /**
     * While a call is connected this only reopens the panel; while it is still connecting it does
     * nothing.
     */
    void start(String conversationId, String bearer) {
        if (active()) {
            if (room != null) expand();
            return;
        }
        if (!mic.available()) {
            new AlertDialog.Builder(activity).setTitle("Voice unavailable")
                    .setMessage("This device needs Android 12 or later with an installed on-device recognizer. You can still type.")
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Voice call")
                .setMessage("Your device recognizes speech. dalviNia receives the transcript and reads its checked answers in an AI-generated voice. Speech and answers use your daily AI budget. Idle time is free.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Start call", (dialog, which) ->
                        activity.allowCallMic(() -> connect(conversationId, bearer))).show();
    }

    private void connect(String conversationId, String bearer) {
        if (active() || activity.isDestroyed()) return;
        // Example: connect makes attempt 1, the user presses Cancel and end makes it 2, so when
        // voiceOpen returns, 1 != 2 and the opened call is closed on the server.
        int sequence = ++attempt;
        connecting = true;
        status = "Connecting…";
        drawBar();
        control.submit(() -> {
            try {
                Room opened = new Room(transport.request(action("voiceOpen")
                        .put("conversationId", conversationId), bearer), conversationId, bearer);
                main.post(() -> {
                    // A newer attempt or a closed activity makes this call stale; release it on the server.
                    if (sequence != attempt || activity.isDestroyed()) {
                        closeRemote(opened);
                        return;
                    }
                    connecting = false;
                    room = opened;
                    usage = "";
                    status = "Connected";
                    expand();
                    // expiresAt is compared with System.currentTimeMillis, so it is an epoch time
                    // in milliseconds; an already-passed expiry gives a delay of 0. The current
                    // check keeps this timer from ending a later call.
                    main.postDelayed(() -> {
                        if (current(opened)) end("The ten-minute call ended.");
                    }, Math.max(0, opened.expiry - System.currentTimeMillis()));
                    updateUsage(opened);
                    listen(opened);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (sequence == attempt && !activity.isDestroyed()) end(errorMessage(error));
                });
            }
        });
    }

    /**
     * Example: personalLimitCents 500 and accountedUsd 0.01234 give "$0.0123 of $5.00". Failures
     * are dropped, so the previous line simply stays on screen.
     */
    private void updateUsage(Room session) {
        control.submit(() -> {
            try {
                JSONObject budget = transport.request(action("budget"), session.bearer);
                String line = String.format(Locale.US, "Daily AI budget used: $%.4f of $%.2f",
                        budget.getDouble("accountedUsd"),
                        budget.getInt("personalLimitCents") / 100.0);
                main.post(() -> {
                    if (current(session)) {
                        usage = line;
                        draw();
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Skipped while an answer is in progress; the completion listener in play calls this again
     * once the speech has finished.
     */
    private void listen(Room session) {
        if (!current(session) || session.answering) return;
        if (session.muted) {
            setStatus("Mic muted");
            return;
        }
        mic.start();
    }

    /**
     * Reacts to NativeDictation's message text. It reads room directly, so messages arriving with
     * no call are ignored. A captured-speech notice restarts listening after 300 ms, and
     * recognizer failures end the call.
     */
    private void micStatus(String message) {
        Room session = room;
        if (session == null || session.answering || message.isEmpty()) return;
        if (message.contains("speech was captured")) {
            main.postDelayed(() -> listen(session), 300);
            return;
        }
        if (message.contains("Could not") || message.contains("Check the on-device")) {
            end("Could not use the microphone. You can still type.");
            return;
        }
        if (message.contains("added to your draft")) return;
        setStatus(message);
    }

    /**
     * answering is set before the request is queued, so further recognized speech is ignored until
     * playback completes or the call ends.
     */
    private void heard(String question) {
        Room session = room;
        if (session == null || session.ended || session.answering || session.muted) return;
        // Questions longer than 5000 characters end the call rather than being sent.
        if (question.length() > 5000) {
            end("The question was too long. You can send it in chat.");
            return;
        }
        session.answering = true;
        setStatus("Checking your answer…");
        turns.submit(() -> {
            try {
                // The same requestId ties the chat request to the later voiceAudio request for its
                // spoken answer.
                String requestId = UUID.randomUUID().toString();
                JSONObject chat = action("chat")
                        .put("conversationId", session.conversation)
                        .put("callId", session.id)
                        .put("requestId", requestId)
                        .put("message", question);
                // ended is volatile and read here on the turns thread, so a call hung up meanwhile
                // skips the network requests.
                if (session.ended) return;
                boolean complete = transport.question(chat, session.bearer, requestId);
                if (session.ended) return;
                // The chat is refreshed before the completeness check, so the question shows in
                // chat even when the answer did not finish.
                main.post(() -> {
                    if (current(session)) activity.refreshCallChat(session.conversation);
                });
                // errorMessage recognizes this exact message and shows it to the user instead of
                // the generic text.
                if (!complete) throw new IllegalStateException(
                        "The checked answer did not finish. Your question is in the chat.");
                byte[] audio = transport.audio(action("voiceAudio")
                        .put("conversationId", session.conversation)
                        .put("callId", session.id)
                        .put("requestId", requestId), session.bearer);
                main.post(() -> {
                    if (current(session)) play(session, audio);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (current(session)) end(errorMessage(error));
                });
            }
        });
    }

    /**
     * Plays the answer straight from memory by wrapping the byte array in a MediaDataSource.
     */
    private void play(Room session, byte[] speech) {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(new MediaDataSource() {
                @Override public int readAt(long position, byte[] buffer, int offset, int size) {
                    // Returning -1 at or past the end signals end of stream. Example: 1000 bytes,
                    // position 900, size 4096 copies 100 bytes.
                    if (position >= speech.length) return -1;
                    int count = Math.min(size, speech.length - (int) position);
                    System.arraycopy(speech, (int) position, buffer, offset, count);
                    return count;
                }
                @Override public long getSize() { return speech.length; }
                @Override public void close() {}
            });
            // Preparation is asynchronous, so the call may have ended before this fires; a stale
            // session does not start playback.
            player.setOnPreparedListener(prepared -> {
                if (!current(session)) return;
                prepared.start();
                setStatus("Speaking…");
            });
            // Releasing the player, clearing answering and calling listen close the loop and start
            // the next turn.
            player.setOnCompletionListener(done -> {
                if (!current(session)) return;
                stopPlayer();
                session.answering = false;
                listen(session);
            });
            player.setOnErrorListener((played, what, extra) -> {
                if (current(session)) end("Audio could not play. Your answer is in chat.");
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                return true;
            });
            player.prepareAsync();
            // Refreshes the budget line after each answer, since speech uses the daily budget.
            updateUsage(session);
        } catch (Exception error) {
            end("Audio could not play. Your answer is in chat.");
        }
    }

    private void stopPlayer() {
        if (player == null) return;
        player.release();
        player = null;
    }

    /**
     * Bumping attempt makes any pending connect stale. ended is set before closeRemote so that
     * worker threads holding the old Room stop.
     */
    void end(String message) {
        ++attempt;
        connecting = false;
        Room old = room;
        room = null;
        if (old != null) {
            old.ended = true;
            closeRemote(old);
        }
        mic.cancel();
        stopPlayer();
        if (panel != null) {
            panel.dismiss();
            panel = null;
        }
        status = message;
        drawBar();
    }

    /**
     * end("") leaves an empty status, which hides the bar. control gets a plain shutdown so the
     * voiceEnd queued by end still runs, while turns is interrupted. Removing all main-looper
     * callbacks cancels the expiry timer and pending posts.
     */
    void destroy() {
        end("");
        control.shutdown();
        turns.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * After control is shut down submit would be rejected, so the close is skipped.
     */
    private void closeRemote(Room session) {
        if (control.isShutdown()) return;
        control.submit(() -> {
            try {
                transport.request(action("voiceEnd").put("callId", session.id), session.bearer);
            } catch (Exception ignored) {}
        });
    }

    private void setStatus(String value) {
        status = value;
        draw();
    }

    private void draw() {
        if (panel != null && panel.isShowing()) drawPanel();
        drawBar();
    }

    /**
     * Rebuilt from scratch on each call. The bar is hidden only when there is no call and no
     * status; Dismiss clears the status to hide it.
     */
    private void drawBar() {
        if (bar == null) return;
        bar.removeAllViews();
        bar.setVisibility(active() || !status.isEmpty() ? View.VISIBLE : View.GONE);
        if (bar.getVisibility() != View.VISIBLE) return;
        bar.addView(activity.label(active() ? "dalviNia · Voice call · " + status : status, 16));
        if (room != null) {
            LinearLayout controls = new LinearLayout(activity);
            activity.chatButton(controls, "Expand", this::expand);
            activity.chatButton(controls, "Hang up", () -> end("Call ended."));
            bar.addView(controls);
        } else if (connecting) activity.chatButton(bar, "Cancel", () -> end("Call ended."));
        else activity.chatButton(bar, "Dismiss", () -> {
            status = "";
            drawBar();
        });
    }

    /**
     * Only one panel exists at a time; a showing panel is left as is.
     */
    private void expand() {
        if (room == null || activity.isDestroyed()) return;
        if (panel != null && panel.isShowing()) return;
        panelBody = new LinearLayout(activity);
        panelBody.setOrientation(LinearLayout.VERTICAL);
        panelBody.setPadding(24, 12, 24, 12);
        panel = new AlertDialog.Builder(activity).setTitle("dalviNia · Voice call")
                .setView(panelBody).create();
        // Clearing both references stops draw from redrawing a dismissed panel.
        panel.setOnDismissListener(dialog -> {
            panel = null;
            panelBody = null;
            drawBar();
        });
        drawPanel();
        panel.show();
    }

    private void drawPanel() {
        if (panelBody == null) return;
        panelBody.removeAllViews();
        TextView state = activity.label(status, 20);
        state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panelBody.addView(state);
        if (!usage.isEmpty()) panelBody.addView(activity.label(usage, 16));
        // Captures the Room, so the toggle always acts on the call the panel was drawn for.
        Room session = room;
        if (session != null) activity.chatButton(panelBody, session.muted
                ? "Unmute mic" : "Mute mic", () -> {
            session.muted = !session.muted;
            // While an answer is in progress the status, for example "Speaking…", is kept and only
            // the button label changes. Unmuting then calls listen, which waits for playback to
            // finish before starting the mic.
            if (session.muted) {
                mic.cancel();
                if (!session.answering) setStatus("Mic muted");
                else draw();
            } else {
                listen(session);
                draw();
            }
        });
        activity.chatButton(panelBody, "Minimise", () -> {
            if (panel != null) panel.dismiss();
        });
        activity.chatButton(panelBody, "Hang up", () -> end("Call ended."))
                .setBackgroundTintList(ColorStateList.valueOf(0xff862c3b));
    }

    private static JSONObject action(String name) throws Exception {
        return new JSONObject().put("action", name);
    }

    /**
     * Maps HTTP 429 and 422 and the unfinished-answer message to specific texts; any other failure
     * gets the generic text.
     */
    private static String errorMessage(Exception error) {
        if (error instanceof MainActivity.NativeHttpError) {
            MainActivity.NativeHttpError http = (MainActivity.NativeHttpError) error;
            if (http.code == 429) return "Daily spending or rate limit reached. The call "
                    + "ended. Daily limits reset at 00:00 UTC.";
            if (http.code == 422) return "This complete reply is available in the chat. "
                    + "The call ended.";
        }
        if (error instanceof IllegalStateException && "The checked answer did not finish. Your question is in the chat.".equals(error.getMessage()))
            return error.getMessage();
        return "The call could not continue. You can still use text.";
    }

    /**
     * Per-call state; ended is volatile because the turns thread reads it while the main thread
     * sets it.
     */
    private static final class Room {
        final String id, conversation, bearer;
        final long expiry;
        boolean answering, muted;
        volatile boolean ended;

        /**
         * Takes callId and expiresAt from the voiceOpen reply; a missing key throws, which connect
         * reports as a failed call.
         */
        Room(JSONObject opened, String conversation, String bearer) throws Exception {
            id = opened.getString("callId");
            expiry = opened.getLong("expiresAt");
            this.conversation = conversation;
            this.bearer = bearer;
        }
    }
}
