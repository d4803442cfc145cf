/*
 * Gives the player tests a common base. Before each test it empties the static session routing.
 * songs() turns alternating id and title arguments into Song objects, and fills every other field
 * with the same fixed values, so queue and playback code always has a resource code, kind,
 * duration and artist to read.
 */
package com.veltavex.beatz.player;

import com.veltavex.beatz.AppTestBase;
import com.veltavex.beatz.net.dto.model.Song;

import org.junit.Before;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The session routing starts empty for each test; songs are made from the stand-in
 * catalogue's ids and titles.
 */
@Config(shadows = {SessionRouting.Session.class, SessionRouting.Controller.class, SessionRouting.Controls.class})
public abstract class PlayerTestBase extends AppTestBase {

    // This must run before every test, because SessionRouting keeps its callback, controllers,
    // metadata and extras in static fields that would otherwise carry over from the previous test.
    @Before
    public void emptyQueue() {
        SessionRouting.reset();
    }

    /** Songs of the catalogue: id and title pairs, e.g. 1001, "Morning Tide". */
    public static ArrayList<Object> songs(Object... idAndTitle) {
        ArrayList<Object> songs = new ArrayList<>();
        // The loop steps by two, so an odd-length argument list fails with an index error at the
        // title lookup. Ids may be any Number: an int 1001 becomes 1001L.
        for (int i = 0; i < idAndTitle.length; i += 2) {
            Song song = new Song();
            song.id = ((Number) idAndTitle[i]).longValue();
            song.title = (String) idAndTitle[i + 1];
            // The id is zero-padded to six digits, so id 1001 gives BTZ001001.
            song.resourceCode = String.format("BTZ%06d", song.id);
            song.kind = "audio";
            song.duration = 180;
            song.artists = new String[]{"Amani Wave"};
            songs.add(song);
        }
        return songs;
    }
}
