/*
 * Provides a practice screen that records the microphone to a temporary file and, after a clean
 * stop, moves it over the single kept recording, which can then be played back. The record button
 * toggles between asking for permission, starting and stopping. Starting a recording releases any
 * playback and disables the listen button. Opening the screen sends a pause command to the
 * recitation service, and onStop ends both recording and playback.
 */
package com.garnolin.rebuilt;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/** Local-only recording. Audio never leaves the device and is assessed by the user. */
public final class RecordActivity extends Activity {
    TextView status; Button record, listen;
    /**
     * file is the kept recording. temp receives the live take, so a failed or too-short take never
     * replaces the kept one.
     */
    MediaRecorder recorder; MediaPlayer player; File file; File temp;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        file = new File(getFilesDir(), "last-practice.m4a");
        temp = new File(getFilesDir(), "practice-in-progress.m4a");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(30,50,30,30);
        root.setBackgroundColor(MainActivity.BACKGROUND); root.setFitsSystemWindows(true);
        TextView title = new TextView(this); title.setText("Recitation practice");
        title.setTextSize(28); title.setTextColor(MainActivity.TEXT); root.addView(title);
        status = new TextView(this); status.setText("Record your recitation, then listen and assess it yourself. Audio stays on this device. A new successful recording replaces the previous one.");
        status.setTextColor(MainActivity.SECONDARY); status.setTextSize(18); root.addView(status);
        record = new Button(this); record.setText("Start recording");
        // A non-null recorder means a take is running, so the same button stops it. Without
        // permission, the take starts from onRequestPermissionsResult once permission is granted.
        record.setOnClickListener(v -> { if (recorder != null) stopRecording(); else if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 1); else startRecording(); });
        root.addView(record);
        listen = new Button(this); listen.setText("Listen to last recording"); listen.setEnabled(file.exists());
        listen.setOnClickListener(v -> listen()); root.addView(listen);
        Button back = new Button(this); back.setText("Back to practice"); back.setOnClickListener(v -> finish()); root.addView(back);
        setContentView(root);
        // Pause shared recitation while on this screen.
        startService(new Intent(this, RecitationService.class).setAction("pause"));
    }
    void startRecording() {
        releasePlayback();
        try {
            recorder = new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000); recorder.setAudioSamplingRate(44100);
            recorder.setMaxDuration(10 * 60 * 1000); // give the user ten minutes
            recorder.setOutputFile(temp.getAbsolutePath());
            // Hitting the limit stops and saves exactly as a manual stop does.
            recorder.setOnInfoListener((mediaRecorder, what, extra) -> { if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopRecording(); });
            recorder.prepare(); recorder.start(); record.setText("Stop and save"); listen.setEnabled(false);
            status.setText("Recording… up to 10 minutes. Tap Stop and save when finished.");
        } catch (Exception e) { if (recorder != null) { recorder.release(); recorder = null; } status.setText("Microphone unavailable. Close other recording apps and try again."); }
    }
    void stopRecording() {
        if (recorder == null) return;
        boolean saved = false;
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured. The
        // recorder is released either way.
        try { recorder.stop(); saved = true; } catch (RuntimeException e) { status.setText("Recording was too short. Try again."); }
        finally { recorder.release(); recorder = null; }
        if (saved) {
            // The old file is deleted first, because renameTo can fail when the target exists. If
            // the rename then fails, no kept recording remains and listening stays disabled.
            if (file.exists()) file.delete();
            if (temp.renameTo(file)) status.setText("Saved on this device. Listen and assess your recitation.");
            else status.setText("Unable to save recording. Check device storage.");
        } else if (temp.exists()) temp.delete();
        record.setText("Start recording"); listen.setEnabled(file.exists());
    }
    void listen() {
        // The listen button toggles: a second tap while a player exists stops playback.
        if (player != null) { releasePlayback(); return; }
        // prepare() runs synchronously on the local file. Completion releases the player and
        // resets the button label.
        try { player = new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); player.setDataSource(file.getAbsolutePath()); player.setOnCompletionListener(mp -> releasePlayback()); player.prepare(); player.start(); listen.setText("Stop listening"); }
        catch (Exception e) { releasePlayback(); status.setText("Unable to play this recording. Try recording again."); }
    }
    void releasePlayback() { if (player != null) { player.release(); player = null; } listen.setText("Listen to last recording"); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Request code 1 matches the requestPermissions call in the record handler. Any other
        // result, or an empty grant array, shows the denial message.
        if (requestCode == 1 && grants.length > 0 && grants[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) startRecording();
        else status.setText("Microphone permission was denied. You can still read and listen to Quran recitations.");
    }
    /**
     * Leaving the screen mid-take saves a take that stop() accepts, through the same path as a
     * manual stop.
     */
    @Override protected void onStop() { stopRecording(); releasePlayback(); super.onStop(); }
}
