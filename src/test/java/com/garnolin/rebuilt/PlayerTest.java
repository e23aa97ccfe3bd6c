/*
 * Drives the recitation player through MainActivity and RecitationService. It covers playing,
 * pausing that keeps the position, skipping, repeat, speed saved in settings, the reader
 * highlight, reciter choice and its error, pausing for the recording screen, moving from one surah
 * into the next with its bismillah, ignoring an out-of-date fetch, and restoring the position in a
 * new service. Time moves only through App.advance, and the playing helper waits on the service's
 * state.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity app;
    RecitationService service;

    /**
     * Gives every ayah of surah 1 a local 3000 ms file named by three-digit surah and ayah, so
     * each 3000 ms advance below ends one ayah.
     */
    @Before public void fatihahIsPlayable() {
        for (int ayah = 1; ayah <= 7; ayah++) App.playable(new File(context.getFilesDir(), "alafasy/00100" + ayah + ".mp3"), 3000);
    }

    void open(Bundle extras) {
        app = App.launch(extras);
        service = App.service;
    }

    /**
     * Used after every action that starts or changes playback, before state is asserted.
     */
    void playing(int surah, int ayah) throws InterruptedException {
        App.waitFor(() -> service.state == RecitationService.State.PLAYING && service.surah == surah && service.ayah == ayah);
    }

    /**
     * Opened with openPlayer=true, the activity starts on the player. The test checks play, next,
     * pause holding its position, speed 1.5 saved in settings, repeat, reopening the player
     * through a new intent, and stop saving the position.
     */
    @Test public void notificationOpensThePlayerWhichPlaysPausesSkipsRepeatsAndChangesSpeed() throws Exception {
        Bundle open = new Bundle();
        open.putBoolean("openPlayer", true);
        open(open);
        assertEquals("Recitation player", app.heading.getText().toString());
        App.click(app, "Play");
        playing(1, 1);
        assertTrue(app.playerState.getText().toString().contains("playing"));
        assertEquals("Pause", app.playButton.getText().toString());
        App.click(app, "Next");
        playing(1, 2);
        App.advance(1000);
        App.click(app, "Pause");
        int position = service.position();
        App.advance(1000);
        assertEquals(RecitationService.State.PAUSED, service.state);
        // After pausing, a further second must not move the position.
        assertEquals(position, service.position());
        App.click(app, "Play");
        App.click(app, "1.5x");
        assertEquals(1.5f, context.getSharedPreferences("settings", 0).getFloat("playbackSpeed", 0), 0);
        App.click(app, "Repeat");
        assertEquals("Repeat: on", app.repeatButton.getText().toString());
        // With repeat on, 1:2 ends and starts again instead of moving on to 1:3.
        App.advance(3000);
        playing(1, 2);
        // A plain new intent leaves the screen alone; only openPlayer=true switches back to the
        // player heading.
        app.onNewIntent(new Intent(app, MainActivity.class));
        app.show(0);
        app.onNewIntent(new Intent(app, MainActivity.class).putExtra("openPlayer", true));
        assertEquals("Recitation player", app.heading.getText().toString());
        App.advance(1000);
        int stopped = service.position();
        App.click(app, "Stop");
        assertEquals(RecitationService.State.IDLE, service.state);
        // Stop stores the position reached under "position" in the playback preferences.
        assertEquals(stopped, context.getSharedPreferences("playback", 0).getInt("position", 0));
    }

    @Test public void readerHighlightFollowsTheRecitedAyah() throws Exception {
        open(null);
        app.openReader(1, 1);
        App.idle();
        service.play(1, 3);
        playing(1, 3);
        // The 300 ms step lets the reader's highlight catch up with the ayah being played.
        App.advance(300);
        assertEquals("1:3", app.readerScroll.highlighted);
        App.advance(3000);
        playing(1, 4);
        App.advance(300);
        assertEquals("1:4", app.readerScroll.highlighted);
    }

    /**
     * The default reciter has used no storage yet. Choosing the reciter saved as "ghamdi" finds no
     * audio mapping, so the service enters ERROR; the player shows the message with a visible
     * retry button. Choosing the Urdu entry then sets the reciter id to "urdu".
     */
    @Test public void reciterListSelectsAndAReciterWithoutAMappingShowsTheServiceMessage() throws Exception {
        open(null);
        service.play(1, 1);
        playing(1, 1);
        app.showPlayer();
        App.click(app, "Reciters");
        assertTrue(App.find(app.getWindow().getDecorView(), "Storage used by Mishary Rashid Alafasy: 0.0 MB") != null);
        App.click(app, "Saad Al-Ghamdi");
        assertEquals("ghamdi", context.getSharedPreferences("settings", 0).getString("reciter", ""));
        App.waitFor(() -> service.state == RecitationService.State.ERROR);
        assertTrue(service.error.endsWith("No verified audio mapping available for this ayah"));
        App.click(app, "Back to player");
        assertTrue(app.playerState.getText().toString().contains(service.error));
        assertEquals(View.VISIBLE, app.retryButton.getVisibility());
        App.click(app, "Reciters");
        App.click(app, "Urdu · Shamshad Ali Khan");
        assertEquals("urdu", service.reciter.id);
    }

    /**
     * Opening RecordActivity sends the service a "pause" intent. Delivering it by hand pauses
     * playback and clears intendsPlayback.
     */
    @Test public void recordingScreenPausesTheSharedRecitation() throws Exception {
        open(null);
        service.play(1, 1);
        playing(1, 1);
        Robolectric.buildActivity(RecordActivity.class).setup();
        java.util.List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent pause = started.get(started.size() - 1);
        assertEquals("pause", pause.getAction());
        // The recorded intent is handed to onStartCommand directly so the pause takes effect on
        // this service instance.
        service.onStartCommand(pause, 0, 1);
        assertFalse(service.intendsPlayback());
        assertEquals(RecitationService.State.PAUSED, service.state);
    }

    /**
     * 1:6 moves into 1:7 with no bismillah, and 1:7 into 2:1 with it. needsBismillah is false for
     * surah 9, for the Urdu reciter and for any ayah but 1.
     */
    @Test public void completionAdvancesThroughTheSurahIntoTheNextWithItsBismillah() throws Exception {
        open(null);
        service.play(1, 6);
        playing(1, 6);
        App.advance(3000);
        playing(1, 7);
        assertFalse(service.playingBismillah);
        App.advance(3000);
        playing(2, 1);
        assertTrue(service.playingBismillah);
        assertTrue(RecitationService.needsBismillah(2, 1, Reciters.ALL.get(0)));
        assertFalse(RecitationService.needsBismillah(9, 1, Reciters.ALL.get(0)));
        assertFalse(RecitationService.needsBismillah(2, 1, Reciters.URDU));
        assertFalse(RecitationService.needsBismillah(2, 2, Reciters.ALL.get(0)));
    }

    /**
     * play(1, 3) is followed at once by play(1, 5), and the earlier fetch must not take over, so
     * playback reaches 1:5 and then 1:6.
     */
    @Test public void aStaleFetchIsIgnoredAndThePositionIsRestoredFromPrefs() throws Exception {
        open(null);
        service.play(1, 3);
        service.play(1, 5);
        playing(1, 5);
        App.advance(3000);
        playing(1, 6);
        App.advance(1200);
        service.pause();
        int position = service.position();
        // The position is taken before destroying the service so the new instance can be compared
        // against it.
        service.onDestroy();
        // Only onCreate runs here, so ayah and position must come back from saved preferences
        // without any play call.
        service = Robolectric.buildService(RecitationService.class).create().get();
        assertEquals(6, service.ayah);
        assertEquals(position, service.position());
        service.resume();
        playing(1, 6);
        // After resuming, the position may drift by up to 50 ms from the saved one.
        assertEquals(position, service.position(), 50);
    }
}
