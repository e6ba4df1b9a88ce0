/*
 * Checks how a three-track Playlist moves its current index: next() with a MANUAL or COMPLETED
 * reason and previous() under each repeat mode, plus a full round in shuffle mode. Each case also
 * uses hasSameOrder to check that moving never reorders the stored rows.
 */
package frog.makcrit.mak.plekenture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds the Audio46800 tracks with the given modes and no folder.
	 */
	private static Playlist audio46800(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
		Context context = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio46800_track_files,
				R.array.Audio46800_track_titles, R.array.Audio46800_track_descriptions, R.array.Audio46800_track_types);
		expander.repeatMode = repeat;
		expander.shuffleMode = shuffle;
		return expander.build();
	}

	@Test
	public void theEndsOfThePlaylistFollowTheRepeatMode() {
		Playlist off = audio46800(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		off.setCurrentIndex(2);
		// Under OFF, a manual next at the last track stays at 2, a completed one ends play with
		// -1, and previous at the first track stays at 0.
		off.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, off.getCurrentIndex());
		off.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, off.getCurrentIndex());
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		Playlist one = audio46800(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats only on completion; a manual next still moves from 1 to 2.
		one.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(1, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		Playlist all = audio46800(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		// Under ALL_TRACKS, previous from a new playlist wraps to the last track, 2, and
		// completing there wraps to 0.
		all.previous();
		assertEquals(2, all.getCurrentIndex());
		all.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.hasSameOrder(audio46800(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
	}

	@Test
	public void aShufflingPlaylistGoesRoundEachTrackOnceAndBackTheSameWayWithItsRowsInPlace() {
		// Built in the shuffle mode without a shuffle() call, as a loaded playlist is.
		Playlist shuffled = audio46800(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
		shuffled.setCurrentIndex(1);
		// round[0] is the starting track; two manual nexts fill the rest, and together the three
		// entries must name all three tracks.
		int[] round = {1, 0, 0};
		for (int i = 1; i < 3; i++) {
			shuffled.next(Playlist.AdvanceReason.MANUAL);
			round[i] = shuffled.getCurrentIndex();
		}
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(Arrays.asList(round[0], round[1], round[2])));
		shuffled.setCurrentIndex(round[1]);
		// previous retraces the same order: from round[1] back to round[0], then wrapping to
		// round[2].
		shuffled.previous();
		assertEquals(round[0], shuffled.getCurrentIndex());
		shuffled.previous();
		assertEquals(round[2], shuffled.getCurrentIndex());
		Set<Integer> next = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			shuffled.next(Playlist.AdvanceReason.COMPLETED);
			next.add(shuffled.getCurrentIndex());
		}
		// Three completions under ALL_TRACKS visit each track once more.
		assertEquals(3, next.size());
		assertTrue(shuffled.hasSameOrder(audio46800(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL)));
	}
}
