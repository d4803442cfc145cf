/*
 * Lists music genres as tiles and opens a genre's song list when one is tapped. TilesListFragment
 * supplies the shared state (items, adapter, offset) and the progress and retry views. This class
 * fills in initViews, which builds a GenreListAdapter with itself as click listener. It also fills
 * in loadData, which requests one page of 12 genres from the current offset and passes it to
 * appendItems. Every error path ends in refresh, either directly or when its dialog is dismissed.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Genre;
import com.veltavex.beatz.net.dto.request.GenreListRequest;
import com.veltavex.beatz.net.dto.response.GenreListResponse;
import com.veltavex.beatz.ui.adapter.GenreListAdapter;
import com.veltavex.beatz.ui.adapter.MediaAdapter;
import com.veltavex.beatz.util.ApiFactory;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GenreListFragment extends TilesListFragment implements MediaAdapter.OnItemClickListener {

    public static GenreListFragment newInstance() {
        return new GenreListFragment();
    }

    /**
     * A tapped item that is not a Genre would throw ClassCastException here. The genre's title and
     * id build the song list screen, which showFragment receives with true.
     */
    @Override
    public void onItemClick(int position, Object item, ArrayList items) {
        Genre genre = (Genre) item;
        showFragment(SongListFragment2.newInstanceForGenre(genre.title, genre.id), true);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.screen_title_genres);
    }

    @Override
    public void initViews() {
        // A new list is created on each call and handed to the adapter, so the adapter and the
        // fragment share this one list object.
        items = new ArrayList<>();
        adapter = new GenreListAdapter(getActivity(), items);
        adapter.setListener(this);
    }

    @Override
    public void loadData() {
        GenreListRequest request = new GenreListRequest();
        // Page size is fixed at 12. offset is the parent's field, read as it stands when this call
        // runs.
        request.max = 12L;
        request.offset = offset;
        // Retry stays disabled while the request runs. Either callback re-enables it if the
        // activity is still attached.
        retryButton.setEnabled(false);
        ApiFactory.createApi(getActivity()).genreList(request).enqueue(new Callback<GenreListResponse>() {
            @Override
            public void onResponse(Call<GenreListResponse> call, Response<GenreListResponse> response) {
                // Any exception in the handler is printed and dropped, so it does not escape the
                // callback.
                try {
                    if (getActivity() != null) {
                        GenreListResponse genreListResponse = response.body();
                        // A non-success status or an empty body hides the progress and shows the
                        // generic message.
                        if (!response.isSuccessful() || genreListResponse == null) {
                            progressLayout.setVisibility(View.GONE);
                            showDialog(getString(R.string.message_something_went_wrong), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismissing this dialog calls refresh rather than
                                    // leaving the screen.
                                    refresh();
                                }
                            });
                        } else if (genreListResponse.code == 1) {
                            // On code 1, a missing data block goes to refresh. Otherwise the
                            // page is appended together with the server's totalCount.
                            if (genreListResponse.data != null)
                                appendItems(genreListResponse.data.contentList, genreListResponse.data.totalCount);
                            else {
                                refresh();
                            }
                        } else {
                            // Any other code shows the error text from the server's data block,
                            // with the same refresh on dismiss.
                            progressLayout.setVisibility(View.GONE);
                            showDialog(genreListResponse.data.error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refresh();
                                }
                            });
                        }
                        // Reached after all three branches, including the one where refresh was
                        // already called.
                        retryButton.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<GenreListResponse> call, Throwable t) {
                try {
                    if (getActivity() != null) {
                        progressLayout.setVisibility(View.GONE);
                        retryButton.setEnabled(true);
                        // On network failure, refresh is called directly and no dialog is
                        // shown.
                        refresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setBackEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The main menu replaces whatever items the menu already had.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is logged on every resume, not only the first time it is created.
        AnalyticsTracker.logScreen(getActivity(), "GenreScreen");
    }
}
