/*
 * Shows radio stations as a paged tile list and starts playback of a chosen station. loadData
 * pages through the station list 12 at a time into the inherited items list and adapter. After
 * each non-empty page, an album id passed in the arguments is matched against the stations loaded
 * so far. Tapping a station, or that match, requests the station's songs and tags each song with
 * the station as its stream source. Album and songs are then handed to the hosting activity when
 * it implements MediaItemListener, which onResume picks up.
 */
package com.veltavex.beatz.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.request.AlbumListRequest;
import com.veltavex.beatz.net.dto.request.AlbumRequest;
import com.veltavex.beatz.net.dto.response.AlbumDetailResponse;
import com.veltavex.beatz.net.dto.response.AlbumListResponse;
import com.veltavex.beatz.ui.activity.BaseActivity;
import com.veltavex.beatz.ui.adapter.MediaAdapter;
import com.veltavex.beatz.ui.adapter.RadioListAdapter;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.NetworkUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RadioFragment extends TilesListFragment
   implements MediaAdapter.OnItemClickListener {
  /**
   * Set from the activity in onResume; it stays null if the activity does not implement
   * MediaItemListener, and showRadioSongs then skips the handoff.
   */
  private MediaItemListener listener;

  /**
   * Arguments carry the title and an optional album id. After each loaded page, a station whose id
   * matches that id is opened, once.
   */
  public static RadioFragment newInstance(final String title,
      final long albumId) {
    final RadioFragment fragment = new RadioFragment();

    final Bundle bundle = new Bundle();
    bundle.putString("title", title);
    bundle.putLong("album_id", albumId);
    fragment.setArguments(bundle);

    return fragment;
  }

  /**
   * Scans every station loaded so far; null arguments, a missing key or an id of zero or below do
   * nothing.
   */
  private void selectAlbumFromArguments(final Bundle arguments) {
    if (arguments != null && arguments.containsKey("album_id")
        && arguments.getLong("album_id") > 0) {
      for (final Object object : items) {
        final Album album = (Album) object;
        if (album.id == getArguments().getLong("album_id")) {
          loadRadioDetails(album);
          // Opened once: later pages and reloads of the list leave it be.
          arguments.remove("album_id");
          break;
        }
      }
    }
  }

  /**
   * Requests the station's first 40 songs. The loading indicator appears
   * only when offset is 0.
   */
  private void loadRadioDetails(final Album album) {
    if (!getActivity().isFinishing()) {
      if (offset == 0) {
        showProgress();
      }

      AlbumRequest request = new AlbumRequest();
      request.max = 40;
      request.offset = 0;
      request.playlistId = album.id;

      // The song request is built fresh each time and does not follow the list's paging offset.
      Call<AlbumDetailResponse> call = ApiFactory.createApi(getActivity()).radioDetails(request);

      call.enqueue(new Callback<AlbumDetailResponse>() {
        @Override
        public void onFailure(Call<AlbumDetailResponse> call, Throwable t) {
          try {
            if (getActivity() != null) {
              dismissDialog();
              progressLayout.setVisibility(View.GONE);
              showMessage(getString(R.string.message_something_went_wrong));
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onResponse(Call<AlbumDetailResponse> call,
            Response<AlbumDetailResponse> response) {
          try {
            dismissDialog();

            final AlbumDetailResponse resp = response.body();
            if (response.isSuccessful() && resp != null) {
              // Code 1 marks success, and only the first entry of data.items is used as the
              // station's song list; other codes show the server's error text.
              if (resp.code == 1) {
                showRadioSongs(resp.data.items.get(0), album);
              } else {
                showMessage(resp.data.error);
                progressLayout.setVisibility(View.GONE);
              }
            } else {
              showMessage(getString(R.string.message_something_went_wrong));
              progressLayout.setVisibility(View.GONE);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Creates the fragment without arguments, so no station is preselected.
   */
  public static RadioFragment newInstance() {
    return new RadioFragment();
  }

  /**
   * Loads the next page starting at the inherited offset, and only when a network is available.
   * The loading view appears only for the first page (offset 0), so later pages append below the
   * list already shown.
   */
  private void loadRadioList() {
    if (!getActivity().isFinishing() && isNetworkAvailable()) {
      if (offset == 0) {
        progressLayout.setVisibility(View.VISIBLE);
      }
      // Kept disabled until a callback re-enables it, so the retry button cannot start another
      // request while this one is pending.
      retryButton.setEnabled(false);

      AlbumListRequest request = new AlbumListRequest();
      request.max = 12;
      request.offset = offset;

      Call<AlbumListResponse> call = ApiFactory.createApi(getActivity()).radioList(request);
    
      call.enqueue(new Callback<AlbumListResponse>() {
        @Override public void onFailure(Call<AlbumListResponse> call, Throwable t) {
        	try {
        		if (getActivity() != null) {
        			progressLayout.setVisibility(View.GONE);
        			emptyLayout.setVisibility(View.VISIBLE);
        			retryButton.setEnabled(true);
        			// The dialog's button leaves the screen by pressing back.
        			showDialog(getString(R.string.message_something_went_wrong),
        					new DialogInterface.OnClickListener() {
        				@Override public void onClick(final DialogInterface dialog,
        						final int which) {
        					getActivity().onBackPressed();
        				}
        			});
        		}
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }

        @Override public void onResponse(Call<AlbumListResponse> call,
            Response<AlbumListResponse> response) {
        	
          try {
            if (getActivity() != null) {
              final AlbumListResponse resp = response.body();
              if (response.isSuccessful() && resp != null && resp.data != null) {
                if (resp.code == 1) {
                  if (resp.data.contentList.size() > 0) {
                    // The page is appended together with the server's total count.
                    appendItems(resp.data.contentList, resp.data.totalCount);

                    contentFrame.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    progressLayout.setVisibility(View.GONE);
                    noNetworkLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);

                    // Runs after every non-empty page, so a preselected station is found even when
                    // it arrives on a later page; once opened, its id is dropped from the arguments.
                    selectAlbumFromArguments(getArguments());
                  } else {
                    progressLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                  }
                } else {
                  showMessage(resp.data.error);
                  progressLayout.setVisibility(View.GONE);
                  emptyLayout.setVisibility(View.VISIBLE);
                }
              } else {
                progressLayout.setVisibility(View.GONE);
                showDialog(getString(R.string.message_something_went_wrong),
                    new DialogInterface.OnClickListener() {
                      @Override public void onClick(final DialogInterface dialog,
                          final int which) {
                        getActivity().onBackPressed();
                      }
                    });
              }

              // Re-enabled after every handled response, whether it carried stations or not.
              retryButton.setEnabled(true);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  @Override
  public void onItemClick(final int position, final Object item,
      final ArrayList items) {
    // When offline, a tap only shows a toast and sends no request.
    if (!NetworkUtils.isConnected(getActivity())) {
      ((BaseActivity) getActivity()).showShortToast(
          getString(R.string.no_internet_connection));
    } else {
      loadRadioDetails((Album) item);
    }
  }

  /**
   * Receives the first detail item. A null or empty song list does nothing beyond dismissing the
   * dialog.
   */
  protected void showRadioSongs(final AlbumDetailResponse.AlbumItems songs, final Album album) {
    dismissDialog();

    if (songs != null && songs.contentList != null
        && songs.contentList.size() != 0) {
      progressLayout.setVisibility(View.GONE);

      if (songs.contentList.size() > 0) {
        final ArrayList<Object> items = new ArrayList<Object>();
        for (final Song song : songs.contentList) {
          // Each song is tagged with this station as its stream source before the list is passed
          // on.
          AppActions.setStreamSource(song,album);
          items.add(song);
        }

        if (listener != null) {
          listener.onAlbumClicked(album, items);
        }

        // The event label joins title and id with no separator: a title of "Jazz" and id 7 give
        // "Jazz7".
        AnalyticsTracker.logEvent(getActivity(),"Radio","Play", album.title + album.id);
        
      } else {
        ((BaseActivity) getActivity()).showShortToast(
            getString(R.string.radio_song_list_error));
      }
    }
  }

  @Override public String getActionBarTitle() {
    return getString(R.string.screen_title_radios);
  }

  @Override public void initViews() {
    // The adapter is built over this same list, and this fragment receives its item clicks.
    items = new ArrayList<Object>();

    adapter = new RadioListAdapter(getActivity(), items);
    adapter.setListener(this);
  }

  @Override public void loadData() {
    loadRadioList();
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setBackEnabled(false);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public void onCreateOptionsMenu(final Menu menu,
      final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Removes items already in the menu before inflating menu_main, so entries are not duplicated.
    menu.clear();
    inflater.inflate(R.menu.menu_main, menu);
  }

  @Override public void onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
  }

  @Override public void onResume() {
    super.onResume();

    if (getActivity() instanceof MediaItemListener) {
      // Read again on each resume, so it follows the current host activity.
      listener = (MediaItemListener) getActivity();
    }
    
    AnalyticsTracker.logScreen(getActivity(),"RadiosScreen");
  }
}
