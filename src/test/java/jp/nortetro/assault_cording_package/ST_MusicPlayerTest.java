/*
 * Drives the static ST_MusicPlayer against Robolectric's ShadowMediaPlayer. Each track() URI is
 * registered either with a fake duration or with a load failure. setUp records every MediaPlayer
 * in creation order so tests can pick them by index, and idleFor advances the main looper so
 * playback position and completion move on.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The players of ST_MusicPlayer on Robolectric's MediaPlayer: play, pause, the end of a track, onPause/onResume. */
@RunWith(RobolectricTestRunner.class)
public class ST_MusicPlayerTest {
	private final List<MediaPlayer> created = new ArrayList<>();

	@Before
	public void setUp() {
		// Set before any player is initialised, since ST_MusicPlayer is used with this application
		// as its context.
		ST_ResManager.context = RuntimeEnvironment.getApplication();
		// created.get(i) relies on this order: after three setToPlayer calls the size check
		// expects exactly three players, one per slot.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
	}

	@After
	public void tearDown() {
		// ST_MusicPlayer is used only through static methods, so its players are released here so
		// they do not carry over into the next test.
		ST_MusicPlayer.release();
	}

	private static Uri track(String name, int durationMs) {
		Uri uri = Uri.parse("file:///music/" + name);
		DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
		// A positive duration registers playable media of that length, while zero or less
		// registers an IOException, as for track("broken.mp3", 0).
		if (durationMs > 0) ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		else ShadowMediaPlayer.addException(source, new IOException("cannot load"));
		return uri;
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	@Test
	public void playOnAPlayingSlotStartsTheTrackAgain() {
		ST_MusicPlayer.init(1);
		ST_MusicPlayer.setToPlayer(0, track("a.mp3", 60_000));
		MediaPlayer mp = created.get(0);
		shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);   // start without a source fails, as on a device
		ST_MusicPlayer.play(0, false);
		idleFor(5_000);
		// This second play comes 5 s into the track, yet the position is expected back under 1 s,
		// so playing a slot that is already playing restarts it.
		ST_MusicPlayer.play(0, false);
		idleFor(0);
		assertTrue(mp.isPlaying());
		assertTrue(mp.getCurrentPosition() < 1_000);
	}

	@Test
	public void emptySlotsAndUnloadableSourcesAreSkipped() {
		ST_MusicPlayer.init(2);
		// Slot 1 has no source yet, and this call must pass without error.
		ST_MusicPlayer.play(1, false);
		ST_MusicPlayer.setToPlayer(0, track("broken.mp3", 0));
		ST_MusicPlayer.play(0, false);
		ST_MusicPlayer.setToPlayer(1, track("b.mp3", 60_000));
		ST_MusicPlayer.play(1, false);
		assertTrue(created.get(created.size() - 1).isPlaying());
	}

	@Test
	public void onResumeRestartsOnlyTracksStillPlaying() {
		ST_MusicPlayer.init(3);
		ST_MusicPlayer.setToPlayer(0, track("paused.mp3", 60_000));
		// short.mp3 lasts 2 s, so after the 3 s idle below it has completed and is no longer
		// playing.
		ST_MusicPlayer.setToPlayer(1, track("short.mp3", 2_000));
		ST_MusicPlayer.setToPlayer(2, track("long.mp3", 60_000));
		assertEquals(3, created.size());
		for (int i = 0; i < 3; i++) ST_MusicPlayer.play(i, false);
		ST_MusicPlayer.pause(0);
		idleFor(3_000);
		assertFalse(created.get(1).isPlaying());

		// onPause stops slot 2. onResume must restart only that slot, leaving the paused slot 0
		// and the completed slot 1 stopped.
		ST_MusicPlayer.onPause();
		assertFalse(created.get(2).isPlaying());
		ST_MusicPlayer.onResume();
		assertFalse(created.get(0).isPlaying());
		assertFalse(created.get(1).isPlaying());
		assertTrue(created.get(2).isPlaying());
	}
}
