/*
 * Runs one background recitation session that plays one ayah clip at a time through a single
 * MediaPlayer and advances through ayahs and surahs as each clip completes. Calls from bound
 * screens, notification buttons, the media session and audio-focus changes all lead into load,
 * pause, resume, seek and stopPlayback on the main thread. Files are fetched on a two-thread
 * worker pool. Each load bumps a generation counter, and callbacks from an older fetch or player
 * see a mismatched token and do nothing. Every state change passes through changed(), which
 * notifies listeners, refreshes the media session and notification, and saves the position that
 * onCreate restores.
 */
package com.garnolin.rebuilt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared background recitation session. One MediaPlayer is the only transport. */
public final class RecitationService extends Service {
    private static final String CHANNEL = "recitation";
    /**
     * These are the transport actions advertised in every PlaybackState, and the session callback
     * in onCreate handles each one.
     */
    private static final long COMMANDS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
        | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO;
    private final LocalBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Listeners come from bound screens. notifyListeners iterates over a copy, so a listener may
     * add or remove itself while being called.
     */
    private final Set<Listener> listeners = new HashSet<>();
    /**
     * Fetches of the current clip and background prefetches of the following clip share these two
     * threads.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private QuranRepository quran;
    private AudioRepository audio;
    public Reciters.Reciter reciter = Reciters.ALL.get(0);
    private AudioManager manager;
    private AudioFocusRequest focus;
    private MediaPlayer player;
    private MediaSession session;
    /**
     * Incremented by load, fail, stopPlayback, selectReciter and onDestroy. Each async callback
     * captures the value as a token and returns early once it no longer matches.
     */
    private int generation = 0;
    /**
     * This is the millisecond offset to seek to once the next clip is prepared, and zero means
     * start at the beginning. It is restored from preferences, and position() reports it while no
     * player is prepared.
     */
    private int pendingSeek = 0;
    /**
     * Set only in the prepared callback and cleared by releasePlayer. Every call that needs a
     * prepared MediaPlayer checks it first.
     */
    private boolean prepared = false;
    /**
     * wantPlay records whether playback is intended, separately from state. resumeAfterFocus marks
     * a transient focus loss that should be undone on regain. seeking holds startPrepared back
     * until the seek completes.
     */
    private boolean wantPlay = false, resumeAfterFocus = false, seeking = false;
    /** True only while the opening basmala clip owns the player. */
    public boolean playingBismillah;
    public int surah = 1, ayah = 1;
    public State state = State.IDLE;
    public String error = "";
    /** Implemented by explicitly looping the current ayah when a clip completes. */
    public boolean repeat = false;

    /** 1.0f, 1.5f, or 2.0f; persisted and applied to the current player. */
    public float playbackSpeed = 1f;
    public interface Listener { void changed(); }
    public enum State { IDLE, LOADING, PLAYING, PAUSED, COMPLETE, ERROR }

    public final class LocalBinder extends Binder {
        public RecitationService service() { return RecitationService.this; }
    }

    public void addListener(Listener l) { listeners.add(l); l.changed(); }
    public void removeListener(Listener l) { listeners.remove(l); }

    @Override public void onCreate() {
        super.onCreate();
        playbackSpeed = getSharedPreferences("settings", MODE_PRIVATE).getFloat("playbackSpeed", 1f);
        // If setup fails, quran stays null. play and next then return early, and previous falls
        // back to seek.
        try {
            quran = new QuranRepository(this);
            reciter = Reciters.selected(this);
            audio = new AudioRepository(this, quran, reciter);
        } catch (Exception e) { state = State.ERROR; error = e.getMessage(); }
        manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(change -> {
                if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    if (resumeAfterFocus) { resumeAfterFocus = false; resume(); }
                } else if (change < 0) {
                    // Negative focus changes other than AUDIOFOCUS_LOSS are transient, so playback
                    // resumes on regain if it was wanted. A permanent loss only pauses. The flag
                    // is assigned after pause() because pause clears it.
                    boolean shouldResume = wantPlay && change != AudioManager.AUDIOFOCUS_LOSS;
                    pause(); resumeAfterFocus = shouldResume;
                }
            }).build();
        // Output becoming noisy, such as headphones being unplugged, pauses playback.
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
            .createNotificationChannel(new NotificationChannel(CHANNEL, "Quran recitation",
                NotificationManager.IMPORTANCE_LOW));
        session = new MediaSession(this, "Hifz recitation");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); }
            @Override public void onSkipToPrevious() { previous(); }
            @Override public void onSeekTo(long p) { seek((int) p); }
            @Override public void onStop() { stopPlayback(); }
        });
        session.setActive(true);
        // Only the saved surah, ayah, offset and basmala flag are restored here, and no audio is
        // loaded. The first resume loads this ayah and seeks to pendingSeek.
        SharedPreferences prefs = getSharedPreferences("playback", MODE_PRIVATE);
        surah = prefs.getInt("surah", 1); ayah = prefs.getInt("ayah", 1);
        pendingSeek = prefs.getInt("position", 0); playingBismillah = prefs.getBoolean("bismillah", false);
        // Starts the 250 ms tick loop, which reposts itself until onDestroy removes all callbacks
        // from this handler.
        main.post(tick);
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Each start command re-posts the foreground notification first, then dispatches the
        // action string sent by notification buttons or other screens.
        foreground();
        if (intent != null) {
            String action = intent.getAction();
            if ("pause".equals(action)) pause();
            else if ("play".equals(action)) resume();
            else if ("next".equals(action)) next();
            else if ("stop".equals(action)) stopPlayback();
        }
        return START_NOT_STICKY;
    }

    public void play(int s, int a) {
        if (quran == null) return;
        // Rejects surahs outside 1..114 and ayahs outside 1..count. An explicit play always starts
        // the clip at zero.
        if (s < 1 || s > 114 || a < 1 || a > quran.surah(s).count) return;
        pendingSeek = 0; load(s, a, true);
    }

    /** First ayahs other than Al-Fatihah and At-Tawbah open with the basmala, except for the Urdu narration. */
    static boolean needsBismillah(int s, int a, Reciters.Reciter r) {
        // Example: (2, 1) needs it, while (1, 1), (9, 1), (2, 5) and any ayah for the Urdu entry
        // do not.
        return a == 1 && s != 1 && s != 9 && !r.id.equals("urdu");
    }
    private void load(int s, int a, boolean immediate) {
        // With a saved offset, the basmala is replayed only if it was the saved clip. Example:
        // saved at 2:1 with pendingSeek 4000 and playingBismillah false loads the ayah itself and
        // seeks to 4000 ms.
        load(s, a, immediate, needsBismillah(s, a, reciter) && (pendingSeek == 0 || playingBismillah));
    }
    private void load(int s, int a, boolean immediate, boolean intro) {
        // The repository is captured now, so the worker reads from the source chosen at load time.
        AudioRepository source = audio; foreground();
        // The generation is bumped before the release so that callbacks of the old player and any
        // fetch still running are discarded.
        int token = ++generation; releasePlayer();
        playingBismillah = intro; surah = s; ayah = a; wantPlay = immediate;
        state = State.LOADING; error = ""; changed();
        worker.execute(() -> {
            try {
                // The basmala clip is fetched as ayah 1:1 from the current reciter's repository.
                File file = intro ? source.get(1, 1) : source.get(s, a);
                // The player is built on the main thread, and only if no newer load, failure or
                // stop happened during the fetch.
                main.post(() -> {
                    if (token != generation) return;
                    try {
                        player = new MediaPlayer();
                        player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                        player.setWakeMode(RecitationService.this, PowerManager.PARTIAL_WAKE_LOCK);
                        player.setDataSource(file.getAbsolutePath());
                        player.setOnPreparedListener(mp -> {
                            if (token != generation || mp != player) return; prepared = true;
                            if (pendingSeek > 0) {
                                // Clamps the offset inside the clip. Example: with duration 5000
                                // and pendingSeek 8000, the seek goes to 4999. A saved offset goes
                                // through the seek-complete listener before starting.
                                int position = Math.min(pendingSeek, Math.max(0, mp.getDuration() - 1));
                                pendingSeek = 0; seeking = true; mp.seekTo(position, MediaPlayer.SEEK_CLOSEST);
                            } else startPrepared();
                            // During the basmala this prefetches the ayah itself, and otherwise it
                            // prefetches the following ayah. Prefetching is skipped on a surah's
                            // last ayah and in repeat mode, and a failure is ignored because the
                            // real load reports its own error.
                            if (a < quran.surah(s).count && !repeat) worker.execute(() -> { try { source.get(s, intro ? a : a + 1); } catch (Exception ignored) { } });
                        });
                        player.setOnSeekCompleteListener(mp -> {
                            if (token != generation || mp != player) return;
                            seeking = false; startPrepared();
                        });
                        player.setOnCompletionListener(mp -> {
                            if (token != generation || mp != player) return;
                            // Completion order: after the basmala, the same ayah loads without it.
                            // Repeat reloads the same ayah, also without the basmala. Otherwise
                            // playback moves to the next ayah, or to ayah 1 of the next surah,
                            // which may add its basmala. After the last ayah of surah 114, the
                            // session ends as COMPLETE.
                            if (!wantPlay) {
                                // A pause racing completion must not advance.
                            } else if (intro) { pendingSeek = 0; load(s, a, true, false); }
                            else if (repeat) { pendingSeek = 0; load(s, a, true, false); }
                            else if (a < quran.surah(s).count) { pendingSeek = 0; load(s, a + 1, true); }
                            else if (s < 114) { pendingSeek = 0; load(s + 1, 1, true); }
                            else { wantPlay = false; state = State.COMPLETE; changed(); manager.abandonAudioFocusRequest(focus); }
                        });
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        player.setOnErrorListener((mp, w, e) -> { if (token == generation) fail("This audio could not be played. Tap Retry."); return true; });
                        player.prepareAsync();
                    } catch (Exception e) { fail("Unable to prepare audio. Tap Retry."); }
                });
            } catch (Exception e) {
                // The exception message is appended after the user-facing text.
                main.post(() -> { if (token == generation) fail("Audio unavailable. Check your connection or storage, then Retry. " + e.getMessage()); });
            }
        });
    }

    /**
     * Called after prepare without a saved offset, after a seek completes, and from resume. It
     * does nothing until the player is prepared and no seek is pending.
     */
    private void startPrepared() {
        if (!prepared || player == null || seeking) return;
        if (wantPlay) {
            // Speed is applied right after start, with pitch fixed at 1. If focus is refused, the
            // intent is cleared so the state shows PAUSED with a message.
            if (manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { player.start();
                player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed).setPitch(1f)); state = State.PLAYING; }
            else { wantPlay = false; state = State.PAUSED; error = "Another app has audio focus. Tap Play to resume."; }
        } else state = State.PAUSED;
        changed();
    }

    public void pause() {
        resumeAfterFocus = false; wantPlay = false;
        // Before preparation only the intent is cleared, so the prepared callback later leaves the
        // player paused through startPrepared.
        if (prepared && player != null) { if (player.isPlaying()) player.pause(); state = State.PAUSED; }
        changed(); save();
    }

    /** Allows only 1x, 1.5x and 2x playback speeds. */
    public void setPlaybackSpeed(float speed) {
        if (speed != 1f && speed != 1.5f && speed != 2f) return;
        playbackSpeed = speed;
        getSharedPreferences("settings", MODE_PRIVATE).edit().putFloat("playbackSpeed", speed).apply();
        // Only a playing player that is not seeking gets the new parameters now. Otherwise
        // startPrepared applies playbackSpeed on the next start.
        if (prepared && player != null && player.isPlaying() && !seeking)
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(1f));
        changed();
    }
    public void resume() {
        resumeAfterFocus = false;
        if (state == State.PLAYING) return;
        foreground(); wantPlay = true;
        // While LOADING only the intent is set, so the pending prepare starts playback. A COMPLETE
        // session or an unprepared player reloads the current ayah, from zero when COMPLETE.
        if (state == State.LOADING) { changed(); return; }
        if (prepared && state != State.COMPLETE) startPrepared();
        else { if (state == State.COMPLETE) pendingSeek = 0; load(surah, ayah, true); }
    }
    public void toggle() { if (wantPlay) pause(); else resume(); }
    public boolean intendsPlayback() { return wantPlay; }

    public void next() {
        // Nothing follows the last ayah of surah 114. The current wantPlay is passed on, so a
        // paused session stays paused on the new ayah.
        if (quran == null || (ayah >= quran.surah(surah).count && surah >= 114)) return;
        pendingSeek = 0;
        if (ayah < quran.surah(surah).count) load(surah, ayah + 1, wantPlay); else load(surah + 1, 1, wantPlay);
    }

    public void previous() {
        // Past ayah 1 of a surah, playback steps back to the previous surah's last ayah. At 1:1
        // the current clip is rewound instead.
        if (quran != null && ayah > 1) { pendingSeek = 0; load(surah, ayah - 1, wantPlay); }
        else if (quran != null && surah > 1) { pendingSeek = 0; load(surah - 1, quran.surah(surah - 1).count, wantPlay); }
        else seek(0);
    }

    public void seek(int milliseconds) {
        if (!prepared || player == null || state == State.ERROR) return;
        // Example: with duration 3000, seek(-50) goes to 0 and seek(9000) goes to 2999.
        int position = Math.max(0, Math.min(milliseconds, Math.max(0, player.getDuration() - 1)));
        // The player pauses before seeking. The seek-complete listener then calls startPrepared,
        // which restarts only if wantPlay is still set.
        if (player.isPlaying()) player.pause(); seeking = true; player.seekTo(position, MediaPlayer.SEEK_CLOSEST); changed();
    }

    /**
     * While nothing is prepared, this reports pendingSeek so the saved offset is still shown and
     * saved. An IllegalStateException from the player yields 0.
     */
    public int position() { try { return prepared && player != null ? player.getCurrentPosition() : pendingSeek; } catch (IllegalStateException e) { return 0; } }
    public int duration() { try { return prepared && player != null ? player.getDuration() : 0; } catch (IllegalStateException e) { return 0; } }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Listeners refresh four times a second only during playback, so progress moves. Other
            // states notify through changed().
            if (state == State.PLAYING) notifyListeners();
            main.postDelayed(this, 250);
        }
    };

    private void fail(String message) {
        // The generation is bumped so a late prepared or completion callback from the failed
        // attempt cannot override the error.
        generation++; releasePlayer(); wantPlay = false; state = State.ERROR; error = message;
        manager.abandonAudioFocusRequest(focus); changed();
    }
    private void releasePlayer() {
        prepared = false; seeking = false;
        if (player != null) { player.release(); player = null; }
    }

    /**
     * position() is read before releasePlayer clears prepared. Reading it afterwards would give
     * the old pendingSeek instead of the live offset.
     */
    public void stopPlayback() {
        // Kept as pendingSeek, so changed() saves it again and a later resume starts there.
        pendingSeek = position(); save(); generation++; releasePlayer(); wantPlay = false; state = State.IDLE;
        manager.abandonAudioFocusRequest(focus); changed();
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    private final BroadcastReceiver noisy = new BroadcastReceiver() { public void onReceive(Context c, Intent i) { pause(); } };
    /**
     * Called from changed() on every state change, so the stored offset follows playback closely.
     */
    private void save() {
        getSharedPreferences("playback", MODE_PRIVATE).edit()
            .putInt("surah", surah).putInt("ayah", ayah).putInt("position", position())
            .putBoolean("bismillah", playingBismillah).apply();
    }
    private void notifyListeners() { for (Listener l : new ArrayList<>(listeners)) l.changed(); }
    private void changed() {
        notifyListeners();
        if (session != null) {
            // IDLE, PAUSED and COMPLETE all map to STATE_PAUSED. The reported speed is zero unless
            // playing.
            int media = state == State.PLAYING ? PlaybackState.STATE_PLAYING
                : state == State.LOADING ? PlaybackState.STATE_BUFFERING
                : state == State.ERROR ? PlaybackState.STATE_ERROR : PlaybackState.STATE_PAUSED;
            session.setPlaybackState(new PlaybackState.Builder().setActions(COMMANDS)
                .setState(media, position(), state == State.PLAYING ? playbackSpeed : 0f).build());
            session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Quran " + surah + ":" + ayah)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, reciter.name)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration()).build());
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(7, notification());
        }
        save();
    }
    private PendingIntent command(String action) {
        // Each action gets its own request code and Intent action, which onStartCommand
        // dispatches.
        return PendingIntent.getService(this, action.hashCode(), new Intent(this, RecitationService.class)
            .setAction(action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
            .putExtra("openPlayer", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification is ongoing only while playback is wanted, so it can be dismissed when
        // paused. The compact view shows all three actions in the order they are added.
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_book)
            .setContentTitle("Quran " + surah + ":" + ayah)
            .setContentText(state == State.ERROR ? "Audio unavailable — open to retry" : reciter.name + " · " + state.name().toLowerCase(Locale.US))
            .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(wantPlay)
            .addAction(new Notification.Action.Builder(null, wantPlay ? "Pause" : "Play", command(wantPlay ? "pause" : "play")).build())
            .addAction(new Notification.Action.Builder(null, "Next", command("next")).build())
            .addAction(new Notification.Action.Builder(null, "Stop", command("stop")).build())
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0,1,2))
            .build();
    }
    private void foreground() {
        startForeground(7, notification());
    }

    public void selectReciter(Reciters.Reciter selected) {
        if (selected.id.equals(reciter.id)) return;
        // Records whether a session was active and whether playback was wanted before tearing
        // down. The same ayah then reloads from its start with the new source, while an idle
        // service only records the choice.
        boolean active = state != State.IDLE, playing = wantPlay; generation++; releasePlayer();
        pendingSeek = 0; reciter = selected; error = ""; audio = new AudioRepository(this, quran, selected);
        getSharedPreferences("settings", MODE_PRIVATE).edit().putString("reciter", selected.id).apply();
        if (active) load(surah, ayah, playing); else { state = State.IDLE; changed(); }
    }

    @Override public void onDestroy() {
        // The generation bump, the handler clear and shutdownNow stop queued fetch callbacks and
        // the tick loop before the player is released.
        save(); generation++; main.removeCallbacksAndMessages(null); worker.shutdownNow();
        releasePlayer(); unregisterReceiver(noisy); manager.abandonAudioFocusRequest(focus);
        session.release(); super.onDestroy();
    }
}
