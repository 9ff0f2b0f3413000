/*
 * Tests AudioCacheMap on its own, with no service involved. It covers merging two maps entry by
 * entry, evicting past capacity through the delete listener, and choosing a new cache file name
 * from a URL.
 */
package com.rennonor.lagudjremix.lengkap;

import static com.rennonor.lagudjremix.lengkap.CacheItem.CacheState.DOWNLOADED;
import static com.rennonor.lagudjremix.lengkap.CacheItem.CacheState.PLAYING;
import static com.rennonor.lagudjremix.lengkap.CacheItem.CacheState.QUEUED;
import static com.rennonor.lagudjremix.lengkap.CacheItem.CacheState.STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeTakesMissingAndNewerEntriesOnly() {
        // The order of the setState calls decides which side is newer: a is set last in mine, and
        // b last in theirs. So a stays PLAYING, b becomes DOWNLOADED, c is added, and theirs keeps
        // STOPPED.
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setState("a", STOPPED);
        mine.setState("a", PLAYING);
        mine.setState("b", QUEUED);
        theirs.setState("b", DOWNLOADED);
        theirs.setDownloaded("c", true);

        mine.mergeFrom(theirs);
        assertEquals(PLAYING, mine.getState("a"));
        assertEquals(DOWNLOADED, mine.getState("b"));
        assertTrue(mine.isCached("c"));
        assertEquals(STOPPED, theirs.getState("a"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        map.setFilePath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setState("b", QUEUED);
        // Reading a makes b the least recently used entry. Adding c then drops b, which has no
        // file, and nothing is logged. Adding d then drops a, whose file is deleted and logged
        // with success true.
        map.getItem("a");
        map.setState("c", QUEUED);
        assertFalse(map.isTracked("b"));
        assertTrue(map.isTracked("a"));
        assertTrue(deleted.isEmpty());

        map.setState("d", QUEUED);
        assertFalse(map.isTracked("a"));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("a " + file.getPath() + " true"), deleted);
    }

    @Test
    public void newFilePathIsUnusedAndInTheCacheFolder() {
        NetworkState.setContext(RuntimeEnvironment.getApplication());
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.newFilePath("http://www.example.com/a/song%20one.mp3?x=1");
        assertEquals(new File(map.getCachePath(), "song_one.mp3").getPath(), first);
        map.setFilePath("http://www.example.com/a/song%20one.mp3?x=1", first);
        // The name is the last path segment, decoded and without the query, so song%20one.mp3
        // becomes song_one.mp3. Once that path is recorded for the first URL, the same name from
        // another URL gets -1 before the extension.
        assertEquals(new File(map.getCachePath(), "song_one-1.mp3").getPath(), map.newFilePath("http://www.example.com/b/song%20one.mp3"));
    }
}
