package com.rennonor.lagudjremix.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++) {
            playlist.add(new AudioItem("audio/" + i + ".wav", "Track " + i, "", AudioItem.Type.FILE));
        }
        return playlist;
    }

    @Test
    public void indexRulesOfNextPreviousAndShuffle() {
        assertFalse(playlist(0).next(Playlist.AdvanceType.MANUAL));
        assertFalse(playlist(0).previous());

        Playlist playlist = playlist(3);
        assertFalse(playlist.isCurrentIndex(-1));
        // With no current track, next starts at the first and previous at the last.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        // A user's next wraps even with repeat off; the end of the last track does not.
        assertFalse(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // Shuffled, the order starts at the current track and plays every track once, then
        // wraps with repeat all; the sequential copy no longer has the same order (5! orders).
        Playlist shuffled = playlist(6);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.setCurrentIndex(4);
        do {
            shuffled.shuffle();
        } while (shuffled.hasSameOrderAs(playlist(6)));
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            played.add(shuffled.getCurrentIndex());
            assertTrue(shuffled.next(Playlist.AdvanceType.AUTOMATIC));
        }
        assertEquals(6, played.size());
        assertEquals(4, shuffled.getCurrentIndex());
        assertTrue(shuffled.previous());
        shuffled.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        int index = shuffled.getCurrentIndex();
        shuffled.next(Playlist.AdvanceType.MANUAL);
        assertEquals((index + 1) % 6, shuffled.getCurrentIndex());
    }

    @Test
    public void aPlaylistGivenShuffleWithoutShufflingPlaysInShuffledOrder() {
        // As a loaded, built or expanded playlist gets it; 19! orders follow the current track.
        Playlist playlist = playlist(20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            played.add(playlist.getCurrentIndex());
            assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        }
        assertEquals(20, new HashSet<>(played).size());
        List<Integer> listOrder = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            listOrder.add(i);
        }
        assertNotEquals(listOrder, played);
    }
}
