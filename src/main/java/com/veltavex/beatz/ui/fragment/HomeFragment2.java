/*
 * Shows the home screen as a single-column list whose backing list holds one of three things:
 * server sections, an Integer marker for the loading or empty state, or a RefreshListener for
 * retry. After the activity is created, loadHome fetches the home feed through a Gson that uses
 * HomeDeserializer, adds a latest-downloads section when local downloads exist, and replaces the
 * list contents. A broadcast receiver is registered at the same point and unregistered in
 * onDestroy; it edits the liked-songs and followed-artists sections in place as content is added
 * or removed. Taps come back through onItemSelected, which routes each item by its type to player
 * callbacks on the hosting activity or to detail fragments. A PLAY_SONG argument makes onResume
 * fetch that song once and play it after a delay.
 */
package com.veltavex.beatz.ui.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Browse;
import com.veltavex.beatz.net.dto.model.Genre;
import com.veltavex.beatz.net.dto.model.Playlist;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.response.AudioResponse;
import com.veltavex.beatz.net.dto.response.HomeResponse;
import com.veltavex.beatz.ui.activity.PlayerBaseActivity;
import com.veltavex.beatz.ui.adapter.HomeAdapter;
import com.veltavex.beatz.ui.customview.VerticalSpacingDecoration;
import com.veltavex.beatz.ui.listeners.ItemSelectionListener;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.ui.listeners.RefreshListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.NetworkUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the adapter's ItemSelectionListener, since onActivityCreated passes this to HomeAdapter.
 */
public class HomeFragment2 extends BaseFragment implements ItemSelectionListener {

    private RecyclerView recyclerView;
    private HomeAdapter adapter;
    /**
     * The list handed to HomeAdapter. Every state change in this class rewrites it and then
     * notifies the adapter, so it must only be changed together with a notify call.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private GridLayoutManager layoutManager;
    /**
     * Built at field initialisation, so its IntentFilter already holds both actions before
     * registerContentReceiver runs.
     */
    private ContentReceiver contentReceiver = new ContentReceiver();
    /**
     * Becomes false only once a non-empty PLAY_SONG code has started loading. Later resumes of the
     * same instance therefore do not replay the song.
     */
    private boolean playPending = true;
    /**
     * Delay in milliseconds between receiving the PLAY_SONG song info and handing the song to the
     * player.
     */
    private long playDelayMillis = 1000;
    /**
     * Stays null when the activity does not implement MediaItemListener. In that case playSong and
     * playSongInList do nothing.
     */
    private MediaItemListener playerCallback;

    public static HomeFragment2 newInstance() {
        HomeFragment2 fragment = new HomeFragment2();
        return fragment;
    }

    /**
     * Only the key "PLAY_SONG" is read back, in onResume. A value stored under any other key is
     * kept in the arguments but ignored by this class.
     */
    public static HomeFragment2 newInstance(String key, String value) {
        HomeFragment2 fragment = new HomeFragment2();
        Bundle args = new Bundle();
        args.putString(key, value);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * playerCallback is refreshed on every resume, so the delayed play in loadSongInfo uses
     * whatever activity was attached most recently.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MediaItemListener) {
            playerCallback = (MediaItemListener) getActivity();
        }
        // Requires all three conditions: arguments exist, they contain the key, and no play has
        // started yet. An empty code leaves playPending true, so nothing is retried with the same
        // value.
        if (getArguments() != null && getArguments().containsKey("PLAY_SONG") && playPending) {
            String code = getArguments().getString("PLAY_SONG");
            if (!TextUtils.isEmpty(code)) {
                loadSongInfo(code);
                playPending = false;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isConnected();
    }

    /**
     * Runs after onCreateView, which assigns recyclerView. The adapter must exist before loadHome
     * because showLoading calls adapter.notifyDataSetChanged right away.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(true);
        setActionBarTitle("");
        // A span count of 1 gives one full-width row per section.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new VerticalSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.padding_normal), true));
        adapter = new HomeAdapter(items, getActivity(), getView(), this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The first load starts before the receiver is registered, so items already holds at least
        // the loading marker when the first broadcast can arrive.
        loadHome();
        registerContentReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes entries that the activity or earlier fragments put in the menu, so menu_main is
        // not shown twice.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home_new, container, false);
        recyclerView = layout.findViewById(R.id.content_view);
        AnalyticsTracker.logScreen(getActivity(), "HomeScreen");
        return layout;
    }

    /**
     * Pairs with the registration in onActivityCreated. It depends on getActivity still returning
     * the host at this point.
     */
    @Override
    public void onDestroy() {
        unregisterContentReceiver();
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns silently when there is no live activity. Otherwise it shows the loading marker, then
     * either the retry row when offline or the result of the home request.
     */
    private void loadHome() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        // The loading marker goes in first, so the offline branch replaces it with the retry row
        // instead of leaving a spinner.
        showLoading();
        if (!isConnected()) {
            showRetry();
            return;
        }
        // A dedicated Gson is built so that HomeResponse is parsed by HomeDeserializer instead of
        // reflection.
        Gson gson = new GsonBuilder().registerTypeAdapter(HomeResponse.class, new HomeDeserializer()).create();
        Call<HomeResponse> call = ApiFactory.createApi(getActivity(), gson).home();
        call.enqueue(new Callback<HomeResponse>() {
            @Override
            public void onResponse(Call<HomeResponse> call, Response<HomeResponse> response) {
                try {
                    // The response may arrive after the fragment has been detached. Returning here
                    // avoids calls that need a context, such as getString and AppPreferences.
                    if (getActivity() == null)
                        return;
                    HomeResponse homeResponse = response.body();
                    if (response.isSuccessful() && homeResponse != null) {
                        // Only code 1 counts as success. Any other code, including a reply whose
                        // parse failed early, shows the empty marker.
                        if (homeResponse.code == 1) {
                            // Stores the server timestamp from the reply through AppPreferences.
                            AppPreferences.setServerTimestamp(getActivity(), homeResponse.timestamp);
                            ArrayList<HomeResponse.HomeData> sections = homeResponse.data;
                            // The downloads section is appended after all server sections, so it
                            // always renders last. It is skipped when there are no completed
                            // downloads.
                            HomeResponse.HomeData section = buildDownloadsSection();
                            if (section != null)
                                sections.add(section);
                            showSections(sections);
                        } else {
                            showEmpty();
                        }
                    } else {
                        // Covers HTTP errors and empty bodies. The dialog's button calls loadHome
                        // again, which starts over from the loading marker.
                        showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadHome();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<HomeResponse> call, Throwable t) {
                try {
                    if (getActivity() == null)
                        return;
                    // A network failure shows the empty marker under the dialog, and the dialog's
                    // button retries the whole load.
                    showEmpty();
                    showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadHome();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the whole list instead of merging, so markers or retry rows left from an earlier
     * state disappear.
     */
    private void showSections(ArrayList<HomeResponse.HomeData> sections) {
        items.clear();
        items.addAll(sections);
        recyclerView.setLayoutManager(layoutManager);
        adapter.notifyDataSetChanged();
    }

    private boolean isConnected() {
        return NetworkUtils.isConnected(getActivity());
    }

    /**
     * The single row is a RefreshListener whose onRefresh reruns loadHome. For example, offline →
     * retry row → user taps → loadHome checks the connection again.
     */
    private void showRetry() {
        items.clear();
        items.add(new RefreshListener() {
            @Override
            public void onRefresh() {
                loadHome();
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Integer 0 is this class's marker for the empty state, distinct from the 1 used by
     * showLoading.
     */
    private void showEmpty() {
        items.clear();
        items.add(Integer.valueOf(0));
        adapter.notifyDataSetChanged();
    }

    /**
     * Integer 1 is the loading marker. Each new state clears the list first, so at most one marker
     * is present at a time.
     */
    private void showLoading() {
        items.clear();
        items.add(Integer.valueOf(1));
        adapter.notifyDataSetChanged();
    }

    private void registerContentReceiver() {
        // From Android 13 onward a runtime receiver must declare whether it is exported. This one
        // is not exported, so other apps' broadcasts do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(contentReceiver, contentReceiver.filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(contentReceiver, contentReceiver.filter);
        }
    }

    private void unregisterContentReceiver() {
        getActivity().unregisterReceiver(contentReceiver);
    }

    /**
     * Routes by runtime type. Song, Artist and Album items each trigger an action plus an
     * analytics event whose label is the title, "__", and the id or resource code. Objects of any
     * other type are ignored.
     */
    @Override
    public void onItemSelected(Object item, int position, ArrayList items) {
        if (item instanceof Song) {
            // Only Song entries from the tapped section are kept, so the play index counts songs
            // alone. For example, with [Album, SongA, SongB] and a tap on SongB, the list is
            // [SongA, SongB] and the index is 1.
            ArrayList<Song> songs = new ArrayList<>();
            for (Object content : items) {
                if (content instanceof Song)
                    songs.add((Song) content);
            }
            playSongInList(songs, (Song) item);
            AnalyticsTracker.logEvent(getActivity(), "Home", "BannerAudio", ((Song) item).title + "__" + ((Song) item).resourceCode);
        } else if (item instanceof Artist) {
            openArtist((Artist) item);
            AnalyticsTracker.logEvent(getActivity(), "Home", "BannerArtist", ((Artist) item).title + "__" + ((Artist) item).id);
        } else if (item instanceof Album) {
            // The Album branch picks its action from the kind string, not the class. Radio loads
            // in the player, while playlist, genre and any other kind open AlbumDetailFragment.
            if (((Album) item).kind.equalsIgnoreCase("radio")) {
                openAlbum((Album) item);
                AnalyticsTracker.logEvent(getActivity(), "Home", "BannerRadio", ((Album) item).title + "__" + ((Album) item).id);
            } else if (((Album) item).kind.equalsIgnoreCase("playlist")) {
                // This cast relies on items of kind playlist being Playlist instances, which
                // parseHome produces for carousel and tile sections. The genre branch relies on
                // the same rule for Genre.
                showAlbumPage((Playlist) item);
                AnalyticsTracker.logEvent(getActivity(), "Home", "BannerPlaylist", ((Album) item).title + "__" + ((Album) item).id);
            } else if (((Album) item).kind.equalsIgnoreCase("genre")) {
                showAlbumPage((Genre) item);
                AnalyticsTracker.logEvent(getActivity(), "Home", "BannerGenre", ((Album) item).title + "__" + ((Album) item).id);
            } else {
                showAlbumPage((Album) item);
                AnalyticsTracker.logEvent(getActivity(), "Home", "BannerAlbum", ((Album) item).title + "__" + ((Album) item).id);
            }
        }
    }

    private void playSong(Song song) {
        if (playerCallback != null)
            playerCallback.onSongSelected(song);
    }

    /**
     * Casts the host to PlayerBaseActivity, so radio items only work inside that activity type.
     */
    private void openAlbum(Album album) {
        if (getActivity() != null) {
            ((PlayerBaseActivity) getActivity()).loadAlbumRadio(album);
        }
    }

    private void showAlbumPage(Album album) {
        showFragment(AlbumDetailFragment.newInstance(album), true);
    }

    private void openArtist(Artist artist) {
        showFragment(ArtistDetailsFragment.newInstance(artist), true);
    }

    /**
     * The start position comes from indexOf on the filtered list. The tapped song is always in
     * that list because it passed the same instanceof check.
     */
    private void playSongInList(ArrayList songs, Song item) {
        if (playerCallback != null)
            playerCallback.onSongsPositionClicked(songs, songs.indexOf(item));
    }

    /**
     * Returns the first attached section whose type matches, ignoring case. Otherwise it returns a
     * new, unattached section with an empty list and a count of 0. Callers check items.indexOf or
     * items.contains to tell which case they got.
     */
    private HomeResponse.HomeData findOrCreateSection(ArrayList items, String type) {
        for (Object data : items) {
            if (data instanceof HomeResponse.HomeData) {
                HomeResponse.HomeData section = (HomeResponse.HomeData) data;
                if (section.type.equalsIgnoreCase(type))
                    return section;
            }
        }
        //Create new section
        HomeResponse.HomeData data = new HomeResponse.HomeData();
        data.type = type;
        // The title is chosen by type: "likedAudios" gets my_fav_songs, and any other type gets
        // followed_artists.
        data.title = getString(type.equals("likedAudios") ? R.string.my_fav_songs : R.string.followed_artists);
        data.contentList = new ArrayList<Object>();
        data.totalCount = data.contentList.size();
        return data;
    }

    /**
     * Failures are dropped without any user message. This path only starts playback and never
     * touches the list.
     */
    private void loadSongInfo(String code) {
        Call<AudioResponse> call = ApiFactory.createApi(getActivity()).songInfo(code);
        call.enqueue(new Callback<AudioResponse>() {
            @Override
            public void onResponse(Call<AudioResponse> call, final Response<AudioResponse> response) {
                try {
                    final AudioResponse audioResponse = response.body();
                    // The reply is skipped when it is unsuccessful, has no body, or its song has
                    // an empty resource code.
                    if (!response.isSuccessful() || audioResponse == null || TextUtils.isEmpty(audioResponse.data.resourceCode))
                        return;
                    // The Handler binds to the looper of the callback thread, and the song is
                    // played playDelayMillis later through playerCallback as it stands at that
                    // moment.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playSong(audioResponse.data);
                        }
                    }, playDelayMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AudioResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Builds a section from completed downloads (DownloadManager.STATUS_SUCCESSFUL), asking the
     * manager for at most 4. It returns null instead of an empty section, so loadHome adds nothing
     * when there are no downloads.
     */
    private HomeResponse.HomeData buildDownloadsSection() {
        ArrayList<Object> tracks = new ArrayList<>();
        SongDownloadManager.getInstance().loadSongsByStatusWithLimit(DownloadManager.STATUS_SUCCESSFUL, 4);
        // Reads getSongs right after the load call, so the section holds whatever the manager has
        // at that moment.
        tracks.addAll(SongDownloadManager.getInstance().getSongs());
        if (tracks.isEmpty())
            return null;
        HomeResponse.HomeData data = new HomeResponse.HomeData();
        data.type = "latest_downloads";
        data.totalCount = tracks.size();
        data.title = getString(R.string.latest_downloads);
        // contentList gets its own list, built from the collected tracks.
        data.contentList = new ArrayList<>(tracks);
        return data;
    }

    /**
     * Keeps the liked-songs and followed-artists sections in line with app-wide changes.
     * ACTION_CONTENT_UPDATE carries a Song or Artist plus an add flag. ACTION_CONTENT_REMOVE names
     * the section type to drop.
     */
    private class ContentReceiver extends BroadcastReceiver {
        IntentFilter filter = new IntentFilter();

        ContentReceiver() {
            filter.addAction("ACTION_CONTENT_UPDATE");
            filter.addAction("ACTION_CONTENT_REMOVE");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Ignores broadcasts that have no action or arrive while the list is empty.
                if (intent.getAction() == null || items.isEmpty())
                    return;
                // When a section is not attached, findOrCreateSection returns a new object that is
                // not in items. The contains check then fails, so no removal or notify happens.
                if (intent.getAction().equalsIgnoreCase("ACTION_CONTENT_REMOVE") && intent.hasExtra("EXTRA_CONTENT_TYPE")) {
                    String type = intent.getStringExtra("EXTRA_CONTENT_TYPE");
                    if (type.equals("likedAudios")) {
                        HomeResponse.HomeData section = findOrCreateSection(items, "likedAudios");
                        if (items.contains(section)) {
                            int index = items.indexOf(section);
                            items.remove(index);
                            adapter.notifyItemRemoved(index);
                        }
                    } else if (type.equals("followedArtists")) {
                        HomeResponse.HomeData section = findOrCreateSection(items, "followedArtists");
                        if (items.contains(section)) {
                            int index = items.indexOf(section);
                            items.remove(index);
                            adapter.notifyItemRemoved(index);
                        }
                    }
                }
                // Both ifs can run for one intent. In practice only one matches, because the
                // action decides which branch applies.
                if (intent.getAction().equalsIgnoreCase("ACTION_CONTENT_UPDATE") && intent.hasExtra("EXTRA")) {
                    Serializable data = intent.getSerializableExtra("EXTRA");
                    if (data instanceof Artist) {
                        // The add flag is true only when the extra is present and true. A missing
                        // extra is treated as a removal.
                        boolean add = intent.hasExtra("EXTRA_ADD_REMOVE") && intent.getBooleanExtra("EXTRA_ADD_REMOVE", false);
                        // For artists the section is attached even when the update is a removal.
                        // The empty check below then broadcasts its removal at once.
                        HomeResponse.HomeData section = findOrCreateSection(items, "followedArtists");
                        int index = items.indexOf(section);
                        if (index == -1) {
                            items.add(section);
                            index = items.indexOf(section);
                            adapter.notifyItemInserted(index);
                        }
                        // Matches by artist id, not object identity. A found artist is then
                        // removed whatever the flag says, and a missing one is added only when add
                        // is true.
                        int itemIndex = -1;
                        for (Object content : section.contentList) {
                            if (((Artist) data).id == ((Artist) content).id) {
                                itemIndex = section.contentList.indexOf(content);
                                break;
                            }
                        }
                        // notifyItemChanged uses the section's row index, so the whole section row
                        // is rebound rather than a single entry.
                        if (itemIndex == -1 && add) {
                            section.contentList.add(data);
                            adapter.notifyItemChanged(index);
                        } else if (itemIndex != -1 && itemIndex < section.contentList.size()) {
                            section.contentList.remove(itemIndex);
                            adapter.notifyItemChanged(index);
                        }
                        // An emptied section is not removed here. Instead this receiver broadcasts
                        // ACTION_CONTENT_REMOVE and handles it on a later call. For example,
                        // unfollowing the last artist → the list becomes empty → the broadcast
                        // arrives → the followedArtists row is removed.
                        if (section.contentList.isEmpty()) {
                            Intent broadcastIntent = new Intent("ACTION_CONTENT_REMOVE");
                            broadcastIntent.putExtra("EXTRA_CONTENT_TYPE", "followedArtists");
                            getActivity().sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    if (data instanceof Song) {
                        boolean add = intent.hasExtra("EXTRA_ADD_REMOVE") && intent.getBooleanExtra("EXTRA_ADD_REMOVE", false);
                        // Songs are matched by resourceCode with equals. Unlike artists, the liked
                        // section is only attached when the update is an addition.
                        HomeResponse.HomeData section = findOrCreateSection(items, "likedAudios");
                        int index = items.indexOf(section);
                        // After a removal with no attached section, index stays -1, no entry
                        // matches, and the remove broadcast that follows finds nothing to drop.
                        if (index == -1 && add) {
                            items.add(section);
                            index = items.indexOf(section);
                            adapter.notifyItemInserted(index);
                        }
                        int itemIndex = -1;
                        for (Object content : section.contentList) {
                            if (((Song) data).resourceCode.equals(((Song) content).resourceCode)) {
                                itemIndex = section.contentList.indexOf(content);
                                break;
                            }
                        }
                        if (itemIndex == -1 && add) {
                            section.contentList.add(data);
                            adapter.notifyItemChanged(index);
                        } else if (itemIndex != -1 && itemIndex < section.contentList.size()) {
                            section.contentList.remove(itemIndex);
                            adapter.notifyItemChanged(index);
                        }
                        if (section.contentList.isEmpty()) {
                            Intent broadcastIntent = new Intent("ACTION_CONTENT_REMOVE");
                            broadcastIntent.putExtra("EXTRA_CONTENT_TYPE", "likedAudios");
                            getActivity().sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gson calls deserialize with the raw JSON tree, and parsing is delegated to parseHome so that
     * it can also be called on its own.
     */
    public static class HomeDeserializer implements JsonDeserializer<HomeResponse> {
        @Override
        public HomeResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parseHome(json, typeOfT, context);
        }

        /**
         * Re-serialises the tree and reads it with org.json, building one HomeData per entry in
         * "data". Within each section, item "kind" picks the model class.
         */
        public HomeResponse parseHome(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            HomeResponse response = new HomeResponse();
            String raw = json.toString();
            // data is set before the try, so the response always has a list even when parsing
            // fails.
            response.data = new ArrayList();
            try {
                JSONObject obj = new JSONObject(raw);
                // Code and timestamp are read as strings and then parsed, so both JSON numbers and
                // numeric strings are accepted.
                response.code = Integer.parseInt(obj.optString("code"));
                JSONArray sections = obj.optJSONArray("data");
                response.timestamp = Long.parseLong(obj.optString("timestamp"));
                // Sections keep their order from the server, and that order is the order loadHome
                // shows them in.
                for (int i = 0; i < sections.length(); i++) {
                    HomeResponse.HomeData homeData = new HomeResponse.HomeData();
                    JSONObject section = sections.optJSONObject(i);
                    homeData.type = section.optString("type");
                    homeData.totalCount = section.optLong("totalCount");
                    homeData.title = section.optString("title");
                    homeData.nextPageUrl = section.optString("nextPageUrl");
                    JSONArray contents = section.optJSONArray("contentList");
                    String contentStr = contents.toString();
                    // Carousel and horizontal_tiles sections keep only audio, album, artist,
                    // radio, playlist and genre items. Any other kind is dropped.
                    if (homeData.type.equalsIgnoreCase("carousel")) {
                        homeData.contentList = new ArrayList<Object>();
                        for (int j = 0; j < contents.length(); j++) {
                            JSONObject item = contents.optJSONObject(j);
                            String kind = item.optString("kind");
                            String itemString = item.toString();
                            if (kind.equalsIgnoreCase("audio")) {
                                // Each audio item is tagged with the stream source "home" before
                                // it is added.
                                Song song = new Gson().fromJson(itemString, Song.class);
                                AppActions.setStreamSource(song, "home");
                                homeData.contentList.add(song);
                            } else if (kind.equalsIgnoreCase("album")) {
                                Album album = new Gson().fromJson(itemString, Album.class);
                                homeData.contentList.add(album);
                            } else if (kind.equalsIgnoreCase("artist")) {
                                Artist artist = new Gson().fromJson(itemString, Artist.class);
                                homeData.contentList.add(artist);
                            } else if (kind.equalsIgnoreCase("radio")) {
                                // Radio items are parsed as plain Album. onItemSelected later
                                // tells them apart by their kind string.
                                Album radioAlbum = new Gson().fromJson(itemString, Album.class);
                                homeData.contentList.add(radioAlbum);
                            } else if (kind.equalsIgnoreCase("playlist")) {
                                Playlist playlist = new Gson().fromJson(itemString, Playlist.class);
                                homeData.contentList.add(playlist);
                            } else if (kind.equalsIgnoreCase("genre")) {
                                Genre genre = new Gson().fromJson(itemString, Genre.class);
                                homeData.contentList.add(genre);
                            }
                        }
                    } else if (homeData.type.equalsIgnoreCase("horizontal_tiles")) {
                        homeData.contentList = new ArrayList<Object>();
                        for (int j = 0; j < contents.length(); j++) {
                            JSONObject item = contents.optJSONObject(j);
                            String kind = item.optString("kind");
                            String itemString = item.toString();
                            if (kind.equalsIgnoreCase("audio")) {
                                Song song = new Gson().fromJson(itemString, Song.class);
                                AppActions.setStreamSource(song, "home");
                                homeData.contentList.add(song);
                            } else if (kind.equalsIgnoreCase("album")) {
                                Album album = new Gson().fromJson(itemString, Album.class);
                                homeData.contentList.add(album);
                            } else if (kind.equalsIgnoreCase("artist")) {
                                Artist artist = new Gson().fromJson(itemString, Artist.class);
                                homeData.contentList.add(artist);
                            } else if (kind.equalsIgnoreCase("radio")) {
                                Album radioAlbum = new Gson().fromJson(itemString, Album.class);
                                homeData.contentList.add(radioAlbum);
                            } else if (kind.equalsIgnoreCase("playlist")) {
                                Playlist playlist = new Gson().fromJson(itemString, Playlist.class);
                                homeData.contentList.add(playlist);
                            } else if (kind.equalsIgnoreCase("genre")) {
                                Genre genre = new Gson().fromJson(itemString, Genre.class);
                                homeData.contentList.add(genre);
                            }
                        }
                    } else if (homeData.type.equalsIgnoreCase("tiles")) {
                        // Tiles sections accept the same kinds as carousel, but any other kind
                        // becomes a Browse item instead of being dropped.
                        homeData.contentList = new ArrayList<Object>();
                        for (int j = 0; j < contents.length(); j++) {
                            JSONObject item = contents.optJSONObject(j);
                            String kind = item.optString("kind");
                            String itemString = item.toString();
                            if (kind.equalsIgnoreCase("audio")) {
                                Song song = new Gson().fromJson(itemString, Song.class);
                                AppActions.setStreamSource(song, "home");
                                homeData.contentList.add(song);
                            } else if (kind.equalsIgnoreCase("album")) {
                                Album album = new Gson().fromJson(itemString, Album.class);
                                homeData.contentList.add(album);
                            } else if (kind.equalsIgnoreCase("artist")) {
                                Artist artist = new Gson().fromJson(itemString, Artist.class);
                                homeData.contentList.add(artist);
                            } else if (kind.equalsIgnoreCase("radio")) {
                                Album radioAlbum = new Gson().fromJson(itemString, Album.class);
                                homeData.contentList.add(radioAlbum);
                            } else if (kind.equalsIgnoreCase("playlist")) {
                                Playlist playlist = new Gson().fromJson(itemString, Playlist.class);
                                homeData.contentList.add(playlist);
                            } else if (kind.equalsIgnoreCase("genre")) {
                                Genre genre = new Gson().fromJson(itemString, Genre.class);
                                homeData.contentList.add(genre);
                            } else {
                                Browse browse = new Gson().fromJson(itemString, Browse.class);
                                homeData.contentList.add(browse);
                            }
                        }
                    } else if (homeData.type.equalsIgnoreCase("followedArtists")) {
                        // Followed-artists and liked-songs sections are parsed as typed lists in
                        // one call, without per-item kind checks.
                        homeData.contentList = new Gson().fromJson(contentStr, new TypeToken<ArrayList<Artist>>() {
                        }.getType());
                    } else if (homeData.type.equalsIgnoreCase("likedAudios")) {
                        homeData.contentList = new Gson().fromJson(contentStr, new TypeToken<ArrayList<Song>>() {
                        }.getType());
                        // Liked songs get the same "home" stream source as songs in the other
                        // section types.
                        for (Object content : homeData.contentList) {
                            if (content instanceof Song) {
                                AppActions.setStreamSource((Song) content, "home");
                            }
                        }
                    }
                    // Sections of any type not handled above are still added, with contentList
                    // left unset.
                    response.data.add(homeData);
                }
            } catch (Exception e) {
                // Any exception stops parsing. The response then keeps the sections added so far
                // and whatever code and timestamp were already set.
                e.printStackTrace();
            }
            return response;
        }
    }
}
