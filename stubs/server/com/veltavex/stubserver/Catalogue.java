/*
 * Part of the stand-in server (see StubServer): the music catalogue, loaded from the seed file
 * (catalogue.json beside this folder), with the counters that plays, likes, follows and shares
 * change, and the JSON shapes in which the app reads songs, artists and collections.
 */
package com.veltavex.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Catalogue {

    static final class Song {
        long id, album, duration, skiza, playCount, likeCount, shareCount;
        String title;
        List<Long> artists;
    }

    static final class Artist {
        long id, genre, playCount, shareCount, followCount;
        String title, dob, description;
        boolean verified;
    }

    /** An album, playlist, chart, concert, radio station or genre. */
    static final class Coll {
        long id, artist, playCount, shareCount;
        String kind, title, description, released;
        List<Long> songs;
    }

    static final class Seed {
        List<Coll> genres, albums, playlists, charts, concerts, radios;
        List<Artist> artists;
        List<Song> songs;
        List<JsonObject> home;
    }

    final Map<Long, Song> songs = new LinkedHashMap<>();
    final Map<Long, Artist> artists = new LinkedHashMap<>();
    final Map<Long, Coll> colls = new LinkedHashMap<>();
    final List<JsonObject> home;

    Catalogue(String path) throws IOException {
        Seed seed;
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        }
        for (Artist a : seed.artists) artists.put(a.id, a);
        for (Song s : seed.songs) songs.put(s.id, s);
        add("genre", seed.genres);
        add("album", seed.albums);
        add("playlist", seed.playlists);
        add("chart", seed.charts);
        add("concert", seed.concerts);
        add("radio", seed.radios);
        home = seed.home;
    }

    private void add(String kind, List<Coll> list) {
        for (Coll c : list) {
            c.kind = kind;
            if (c.description == null && c.artist != 0) c.description = artists.get(c.artist).title;
            colls.put(c.id, c);
        }
    }

    static String resourceCode(Song s) {
        return String.format("BTZ%06d", s.id);
    }

    Song songByCode(String code) {
        for (Song s : songs.values()) if (resourceCode(s).equalsIgnoreCase(code)) return s;
        return null;
    }

    long genreOf(Song s) {
        return artists.get(s.artists.get(0)).genre;
    }

    String released(Song s) {
        return colls.get(s.album).released;
    }

    List<Coll> colls(String kind) {
        List<Coll> out = new ArrayList<>();
        for (Coll c : colls.values()) if (c.kind.equals(kind)) out.add(c);
        return out;
    }

    List<Song> songsOf(Coll c) {
        List<Song> out = new ArrayList<>();
        if (c.songs != null) {
            for (long id : c.songs) out.add(songs.get(id));
        } else {
            for (Song s : songs.values())
                if (c.kind.equals("album") ? s.album == c.id : genreOf(s) == c.id) out.add(s);
        }
        return out;
    }

    Set<Long> artistsOf(Coll c) {
        Set<Long> out = new LinkedHashSet<>();
        if (c.kind.equals("album")) out.add(c.artist);
        else for (Song s : songsOf(c)) out.addAll(s.artists);
        return out;
    }

    List<Song> songsBy(long artistId) {
        List<Song> out = new ArrayList<>();
        for (Song s : songs.values()) if (s.artists.contains(artistId)) out.add(s);
        return out;
    }

    /** Newest release first, then by id. */
    List<Song> newest(List<Song> list) {
        List<Song> out = new ArrayList<>(list);
        Collections.sort(out, new Comparator<Song>() {
            @Override
            public int compare(Song a, Song b) {
                int c = released(b).compareTo(released(a));
                return c != 0 ? c : Long.compare(a.id, b.id);
            }
        });
        return out;
    }

    /** Titles of songs, artists and collections (genres and radios aside) that contain the term. */
    List<Object> search(String term) {
        String t = term.toLowerCase();
        List<Object> out = new ArrayList<>();
        for (Song s : songs.values())
            if (s.title.toLowerCase().contains(t) || names(s.artists).toLowerCase().contains(t)) out.add(s);
        for (Artist a : artists.values()) if (a.title.toLowerCase().contains(t)) out.add(a);
        for (Coll c : colls.values())
            if (!c.kind.equals("genre") && !c.kind.equals("radio") && c.title.toLowerCase().contains(t)) out.add(c);
        return out;
    }

    String names(List<Long> ids) {
        StringBuilder b = new StringBuilder();
        for (long id : ids) b.append(b.length() > 0 ? ", " : "").append(artists.get(id).title);
        return b.toString();
    }

    // ---- JSON shapes (net/dto/model Song, Artist, Album) ----

    JsonObject json(Object item, User user, String base) {
        if (item instanceof Song) return song((Song) item, user, base);
        if (item instanceof Artist) return artist((Artist) item, user, base);
        return coll((Coll) item, base);
    }

    JsonObject song(Song s, User user, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("kind", "audio");
        o.addProperty("title", s.title);
        o.addProperty("resourceCode", resourceCode(s));
        o.addProperty("description", s.title + " by " + names(s.artists));
        o.addProperty("duration", s.duration);
        images(o, base, "audio", s.id);
        JsonArray ids = new JsonArray(), names = new JsonArray();
        for (long a : s.artists) {
            ids.add(String.valueOf(a));
            names.add(artists.get(a).title);
        }
        o.add("artistIdList", ids);
        o.add("artists", names);
        o.addProperty("artistDescription", artists.get(s.artists.get(0)).description);
        JsonArray albumIds = new JsonArray(), albums = new JsonArray();
        albumIds.add(String.valueOf(s.album));
        albums.add(colls.get(s.album).title);
        o.add("albumIdList", albumIds);
        o.add("albums", albums);
        o.addProperty("playCount", s.playCount);
        o.addProperty("likeCount", s.likeCount);
        o.addProperty("shareCount", s.shareCount);
        o.addProperty("skizaId", s.skiza);
        o.addProperty("isLiked", user != null && user.likes.containsKey(s.id));
        o.addProperty("isSubscribed", user != null && (user.subscribed || user.owned.contains(resourceCode(s))));
        o.addProperty("shareUrl", base + "share/audio/" + s.id);
        return o;
    }

    JsonObject artist(Artist a, User user, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("kind", "artist");
        o.addProperty("title", a.title);
        o.addProperty("description", a.description);
        images(o, base, "artist", a.id);
        o.addProperty("genre", colls.get(a.genre).title);
        o.addProperty("dob", a.dob);
        o.addProperty("isVerified", a.verified);
        o.addProperty("isSubscribed", user != null && user.follows.containsKey(a.id));
        o.addProperty("followCount", a.followCount);
        o.addProperty("playCount", a.playCount);
        o.addProperty("shareCount", a.shareCount);
        int likes = 0;
        for (Song s : songsBy(a.id)) likes += s.likeCount;
        o.addProperty("likeCount", likes);
        o.addProperty("shareUrl", base + "share/artist/" + a.id);
        return o;
    }

    JsonObject coll(Coll c, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("kind", c.kind);
        o.addProperty("title", c.title);
        o.addProperty("description", c.description);
        images(o, base, c.kind, c.id);
        o.addProperty("playCount", c.playCount);
        o.addProperty("shareCount", c.shareCount);
        int likes = 0;
        for (Song s : songsOf(c)) likes += s.likeCount;
        o.addProperty("likeCount", likes);
        o.addProperty("isSubscribed", false);
        if (!c.kind.equals("genre")) {
            Song first = songsOf(c).isEmpty() ? null : songsOf(c).get(0);
            if (first != null) o.addProperty("genre", colls.get(genreOf(first)).title);
        }
        if (c.kind.equals("playlist")) o.addProperty("playlistType", "editorial");
        o.addProperty("shareUrl", base + "share/" + c.kind + "/" + c.id);
        return o;
    }

    /** The Song-shaped header of albumDetails / radioDetails. */
    JsonObject header(Coll c, String base) {
        JsonObject o = coll(c, base);
        JsonArray names = new JsonArray();
        for (long a : artistsOf(c)) names.add(artists.get(a).title);
        o.add("artists", names);
        return o;
    }

    private static void images(JsonObject o, String base, String kind, long id) {
        o.addProperty("imageUrl", base + "img/" + kind + "/" + id + ".png");
        o.addProperty("carouselImageUrl", base + "img/" + kind + "/" + id + "-wide.png");
    }
}
