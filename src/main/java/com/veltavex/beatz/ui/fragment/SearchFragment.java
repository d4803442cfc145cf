/*
 * Drives a search screen built around the action bar's SearchView, showing either autocomplete
 * suggestions or grouped results in one RecyclerView by swapping its adapter. Typing fetches
 * suggestions. Submitting, or picking a suggestion (which submits its title), cancels pending
 * calls and runs a full search. The inner deserializer parses that search's JSON into typed widget
 * lists, which are flattened into rows of titles and items, and each search is also recorded as
 * history. Tapping a result opens an artist, album or playlist screen, or passes a song to the
 * hosting MediaItemListener. For artists and albums the query is remembered and restored when the
 * menu is rebuilt.
 */
package com.veltavex.beatz.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.veltavex.beatz.R;
import com.veltavex.beatz.analytics.AnalyticsTracker;
import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Artist;
import com.veltavex.beatz.net.dto.model.Search;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.net.dto.response.BasicResponse;
import com.veltavex.beatz.net.dto.response.SearchResponse;
import com.veltavex.beatz.net.dto.response.SearchResponse.WidgetData;
import com.veltavex.beatz.net.dto.response.SearchSuggestionResponse;
import com.veltavex.beatz.ui.adapter.SearchResultsAdapter;
import com.veltavex.beatz.ui.adapter.SearchSuggestionsAdapter;
import com.veltavex.beatz.ui.listeners.MediaItemListener;
import com.veltavex.beatz.util.ApiFactory;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.AppPreferences;
import com.veltavex.beatz.util.Logger;
import com.veltavex.beatz.util.NetworkUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends BaseFragment
    implements SearchResultsAdapter.OnItemClickListener,
    SearchSuggestionsAdapter.OnSuggestionClickListener {
  private SearchView searchView;
  private RecyclerView recyclerView;
  private RelativeLayout emptyView, progressView;

  private SearchSuggestionsAdapter suggestionAdapter;
  private SearchResultsAdapter searchResultAdapter;
  /**
   * Both lists are created once in the constructor and afterwards only cleared or refilled, never
   * reassigned, so the adapters built over them keep seeing the current rows.
   */
  private ArrayList<Search> suggestions;
  private ArrayList<Object> searchResults;
  
  /**
   * The latest in-flight calls, kept so a newer request can cancel them.
   */
  private Call<SearchSuggestionResponse> suggestionCall;
  private Call<SearchResponse> searchCall;

  private MediaItemListener listener;
  private Activity activity;
  private final String screenName = "Search";

  /**
   * Written back into the SearchView when the menu is rebuilt after returning from a detail
   * screen.
   */
  private String lastQuery = "";
  /**
   * Set when a result opens another screen. While it is true, text changes fetch no suggestions;
   * the next onCreateOptionsMenu clears it.
   */
  private boolean suppressQueryChange = false;

  public SearchFragment() {
    suggestions = new ArrayList<Search>();
    searchResults = new ArrayList<Object>();
  }

  /**
   * Returns true only when connected. Otherwise it shows the no-connection message as a short toast.
   */
  private boolean checkNetwork() {
    boolean connected = false;
    if (!NetworkUtils.isConnected(activity)) {
      showShortToast(getString(R.string.no_internet_connection));
    } else {
      connected = true;
    }
    return connected;
  }

  /**
   * Returns true only for a query under two characters, where the list is just emptied locally. A
   * longer query, or being offline, returns false.
   */
  private boolean updateSuggestions(final String query) {
    boolean consumed = false;
    if (checkNetwork()) {
      progressView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.GONE);
      
      // When results were showing, switches back to suggestions and empties both lists, so rows
      // from the other mode do not linger.
      if(recyclerView.getAdapter()  instanceof SearchResultsAdapter){
          recyclerView.setAdapter(suggestionAdapter);
          suggestions.clear();
          searchResults.clear();
      }
      
      if (query.length() < 2) {
        suggestions.clear();
        suggestionAdapter.notifyDataSetChanged();
        progressView.setVisibility(View.GONE);
        consumed = true;
      } else {
        // The previous suggestion call is cancelled so that its late response cannot overwrite the
        // newer one. A cancelled call lands in onFailure, which then changes nothing.
        if (suggestionCall != null) {
          suggestionCall.cancel();
        }
        fetchSuggestions(query);
      }
    }

    return consumed;
  }

  /**
   * Always returns false, so SearchView still carries out its own default submit handling.
   */
  private boolean submitSearch(final String query) {
	if (checkNetwork()) {
      progressView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
      
      // When suggestions were showing, switches to the results adapter and empties both lists
      // before the new search fills them.
      if(recyclerView.getAdapter() instanceof SearchSuggestionsAdapter){
          recyclerView.setAdapter(searchResultAdapter);
          suggestions.clear();
          searchResults.clear();
      }

      if (searchCall != null) {
        searchCall.cancel();
      }
      // A pending suggestion answer would otherwise end the search's progress early.
      if (suggestionCall != null) {
        suggestionCall.cancel();
      }
      performSearch(query);
    }

    return false;
  }

  // Builds a SearchResponse, parsing each widget's content list by its type.
  public class SearchResponseDeserializer implements JsonDeserializer<SearchResponse> {
	    
	    /**
	     * Hands all work to parseSearchResponse.
	     */
	    @Override
	    public SearchResponse deserialize(JsonElement json, Type typeOfT,
	            JsonDeserializationContext context) throws JsonParseException {
	        
	    	return parseSearchResponse(json,typeOfT,context);
	    }
	    
	    /**
	     * Re-parses the element's JSON text with org.json instead of walking the Gson tree. Any
	     * exception is caught and printed, and the partly filled response is returned; code stays
	     * 0 when the failure comes before it is read, and performSearch then changes nothing.
	     */
	    public SearchResponse parseSearchResponse(JsonElement json, Type typeOfT,
	            JsonDeserializationContext context) throws JsonParseException {
	    	
	        SearchResponse searchResponse = new SearchResponse();
	        
	        String jsonStr = json.toString();
	        
	        searchResponse.data = new SearchResponse.SearchData(); 
	        
	    	ArrayList<WidgetData> widgetDataList = new ArrayList<SearchResponse.WidgetData>();
	    	try {
				JSONObject jsonObj = new JSONObject(jsonStr);
				// The code arrives as a string and is converted to an int.
				searchResponse.code = Integer.parseInt(jsonObj.optString("code"));				
				JSONArray widgetDataArray = jsonObj.optJSONObject("data").optJSONArray("widgetList");
				for(int i = 0; i < widgetDataArray.length();  i++){
					WidgetData widgetData = new WidgetData();
					JSONObject widgetJson = widgetDataArray.optJSONObject(i);
					widgetData.count = widgetJson.optLong("count");
					widgetData.type = widgetJson.optString("type");
					widgetData.title = widgetJson.optString("title");
					// The content list is turned back into text so Gson can map it into the list
					// type chosen below.
					String contentJson = widgetJson.optJSONArray("contentList").toString(); 
					
					// Types match case-insensitively: concert, album, chart and playlist become
					// Album lists, artist becomes Artist, audio becomes Song. Any other type
					// leaves items null, and performSearch skips such widgets.
					if(widgetData.type.equalsIgnoreCase("concert")){
						ArrayList<Album> albums = new Gson().fromJson(contentJson, new TypeToken<ArrayList<Album>>(){}.getType());
						widgetData.items = albums;
					}else if(widgetData.type.equalsIgnoreCase("album")){
						ArrayList<Album> albums = new Gson().fromJson(contentJson, new TypeToken<ArrayList<Album>>(){}.getType());
						widgetData.items = albums;
					}else if(widgetData.type.equalsIgnoreCase("chart")){
						ArrayList<Album> albums = new Gson().fromJson(contentJson, new TypeToken<ArrayList<Album>>(){}.getType());
						widgetData.items = albums;
					}else if(widgetData.type.equalsIgnoreCase("artist")){
						ArrayList<Artist> artists = new Gson().fromJson(contentJson, new TypeToken<ArrayList<Artist>>(){}.getType());
						widgetData.items = artists;
					}else if(widgetData.type.equalsIgnoreCase("audio")){
						ArrayList<Song> songs = new Gson().fromJson(contentJson, new TypeToken<ArrayList<Song>>(){}.getType());
						widgetData.items = songs;
					}else if(widgetData.type.equalsIgnoreCase("playlist")){
						ArrayList<Album> albums = new Gson().fromJson(contentJson, new TypeToken<ArrayList<Album>>(){}.getType());
						widgetData.items = albums;
					}
					
					// Each widget is kept, including those whose type was not recognised.
					widgetDataList.add(widgetData);
				}
				
				searchResponse.data.widgetList = widgetDataList;			
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	        return searchResponse;
	    }
	    
	}
  
  private void performSearch(String query) {
	  if (!getActivity().isFinishing()) {
		  // The custom deserializer is registered for SearchResponse only, on a Gson instance
		  // built just for this call.
		  Gson gson = new GsonBuilder().registerTypeAdapter(SearchResponse.class, new SearchResponseDeserializer()).create();
		  searchCall = ApiFactory.createApi(getActivity(),"http://api.search.example/rest/50001/",gson).searchAll(query);
		  searchCall.enqueue(new Callback<SearchResponse>() {
			  @Override public void onFailure(Call<SearchResponse> call, Throwable t) {
				  // A search cancelled by a newer one also lands here and leaves the screen to it.
				  if (getActivity() != null && !call.isCanceled()) {
					  progressView.setVisibility(View.GONE);
					  showSnackbar(getString(R.string.message_something_went_wrong));
				  }
			  }
			  @Override public void onResponse(Call<SearchResponse> call,
					  Response<SearchResponse> response) {
				  try {
					  if (getActivity() != null) {
						  final SearchResponse allResult = response.body();
						  if(allResult!=null && allResult.code == 1){
							  searchResults.clear();
							  // Flattens the widgets into one list in which each usable widget
							  // adds its title string followed by its items. For example, an
							  // "Artists" widget with 3 artists adds 4 rows, and a widget with
							  // count 0 or no items adds none.
							  for(WidgetData data : allResult.data.widgetList){
								  if(data.count>0 && data.items!=null && data.items.size()>0){
									  searchResults.add(data.title); 
									  searchResults.addAll(data.items);
								  }
							  }
							  
							  if(searchResults.size()>0){
								  
								  searchResultAdapter.notifyDataSetChanged();
								  recyclerView.setVisibility(View.VISIBLE);
								  progressView.setVisibility(View.GONE);
								  emptyView.setVisibility(View.GONE);
							  }else{
								  recyclerView.setVisibility(View.GONE);
								  emptyView.setVisibility(View.VISIBLE);
								  progressView.setVisibility(View.GONE);
							  }		      
						  }
					  }
				  } catch (Exception e) {
					  e.printStackTrace();
				  }
			  }
		  });

		  // History is sent right after the search is enqueued, whatever the search's outcome.
		  saveSearchHistory(query);
	  }
  }

  /**
   * Sends the term and the stored user id. Both callbacks are empty, so the result is ignored.
   */
  private void saveSearchHistory( String query){
	  
	  if (!getActivity().isFinishing()) {

		  Map<String, String> requestParams = new HashMap<String, String>();
		  requestParams.put("searchTerm", query);
		  requestParams.put("userId",String.valueOf(AppPreferences.getLongPref(getActivity(), "user_id")));
		  
		  ApiFactory.createApi(getActivity(),AnalyticsTracker.getApiUrlV1(getActivity()))
				  .saveSearchHistory(requestParams).enqueue(new Callback<BasicResponse>() {
			  @Override public void onFailure(Call<BasicResponse> call, Throwable t) {

			  }
			  @Override public void onResponse(Call<BasicResponse> call,
					  Response<BasicResponse> response) {
				 
			  }
		  });
	  }
  }
  

  private void fetchSuggestions(final String query) {
    if (!getActivity().isFinishing()) {

      suggestionCall = ApiFactory.createApi(getActivity(),"http://api.search.example/rest/50001/").autoCompleteSuggestions(query);

      suggestionCall.enqueue(new Callback<SearchSuggestionResponse>() {
        @Override public void onFailure(Call<SearchSuggestionResponse> call, Throwable t) {
          // A cancelled call leaves progress alone, because the newer request now owns it.
          if (getActivity() != null && !call.isCanceled()) {
            progressView.setVisibility(View.GONE);
          }
        }

        @Override
        public void onResponse(Call<SearchSuggestionResponse> call,
            Response<SearchSuggestionResponse> response) {
          try {
            if (getActivity() != null) {
              final SearchSuggestionResponse resp = response.body();
              // On code 1, the suggestions are replaced as a whole rather than merged.
              if (resp != null && resp.code == 1){
                suggestions.clear();
                suggestions.addAll(resp.data.items);
                suggestionAdapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Logs the text typed so far, then submits the suggestion's title. That runs onQueryTextSubmit
   * and thus a full search.
   */
  @Override public void onItemClick(final Search suggestion, final int position) {
    AnalyticsTracker.logEvent(getActivity(),"Search","Suggestion", 
			 String.valueOf(searchView.getQuery()));
    searchView.setQuery(suggestion.title, true);
  }

  @Override public void onItemClick(final Object item, final int position) {
    Logger.logError("onsearchitem ","clicked");

    // Artists and albums open a detail screen and save the query with the suppress flag set, so
    // coming back restores the text without fetching suggestions.
    if (item instanceof Artist) {
      final Artist artist = (Artist) item;
      showFragment(ArtistDetailsFragment.newInstance(artist), true);
      suppressQueryChange = true;
      lastQuery = searchView.getQuery().toString();
      AnalyticsTracker.logEvent(getActivity(),"Search","Artist", artist.title +"__"+artist.id);
    } else if (item instanceof Album) {
      final Album album = (Album) item;
      
      // Albums whose kind is playlist open a song list; any other kind opens the album detail
      // screen.
      if(album.kind.equalsIgnoreCase("playlist")){
    	  showFragment(SongListFragment2.newInstanceForAlbum(album.title, album.id), true);
      }else{
    	  showFragment(AlbumDetailFragment.newInstance(album), true);
      }

      suppressQueryChange = true;
      lastQuery = searchView.getQuery().toString();
      AnalyticsTracker.logEvent(getActivity(),"Search","Album", album.title +"__"+album.id);
    } else if (item instanceof Song) {
      final Song song = (Song) item;
      
      // Songs get "Search" as their stream source and are then handed to the listener, if one is
      // attached.
      AppActions.setStreamSource(song,"Search");
      
      if (listener != null) {
        listener.onSongSelected((Song) item);
      }
      AnalyticsTracker.logEvent(getActivity(),"Search","Audio",song.title +"__"+song.resourceCode);
    }
  }

  @Override public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Kept for checkNetwork's connectivity test.
    activity = getActivity();

    setActionBarTitle("");
    
    // Suggestions are the starting adapter; the results adapter is attached only when a search is
    // submitted.
    suggestionAdapter = new SearchSuggestionsAdapter(getActivity(), suggestions);
    suggestionAdapter.setListener(this);
    recyclerView.setAdapter(suggestionAdapter);
    
    searchResultAdapter = new SearchResultsAdapter(getActivity(), searchResults);    
    searchResultAdapter.setListener(this);
  }

  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override public void onCreateOptionsMenu(final Menu menu,
      final MenuInflater inflater) {
    Logger.logError("oncreateoptions","menu called");
    menu.clear();
    inflater.inflate(R.menu.menu_main, menu);

    final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
    searchView = (SearchView) searchMenuItem.getActionView();
    // Expanded and de-iconified at once, so the search field is open when the screen appears.
    // Collapsing it goes back.
    searchView.setIconifiedByDefault(true);
    searchView.setFocusable(true);
    searchView.setIconified(false);
    searchMenuItem.expandActionView();
    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override public boolean onMenuItemActionCollapse(final MenuItem item) {
        getActivity().onBackPressed();
        return true;
      }

      @Override public boolean onMenuItemActionExpand(final MenuItem item) {
        return true;
      }
    });

    // Restored before the text listener is attached, so this call starts no suggestion request.
    searchView.setQuery(lastQuery,false);

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override public boolean onQueryTextChange(final String query) {
        // Only queries longer than two characters fetch suggestions, and only while no detail
        // screen was just opened.
        if (query.length() > 2 && !suppressQueryChange) {
          updateSuggestions(query);
        }

        return false;
      }

      @Override public boolean onQueryTextSubmit(final String query) {
        Logger.logError("submit ",query);
        searchView.clearFocus();
        return submitSearch(query);
      }
    });

    // Once back from a detail screen, the flag is reset and focus is taken off the search field.
    if (suppressQueryChange) {
      suppressQueryChange = false;
      searchView.clearFocus();
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {
    final View rootView =
        inflater.inflate(R.layout.fragment_tiles_list, container, false);
    // Reuses the tiles list layout but with a vertical linear list.
    recyclerView = rootView.findViewById(R.id.recycler_view_view_all);

    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(llm);
    recyclerView.setHasFixedSize(true);

    emptyView = rootView.findViewById(R.id.empty_item);
    progressView = rootView.findViewById(R.id.progress);
    
    // Logged on every creation of the view.
    AnalyticsTracker.logScreen(getActivity(),"SearchScreen");

    return rootView;
  }

  @Override public void onResume() {
    super.onResume();

    // Read again on each resume, so song taps reach the current host activity.
    if (getActivity() instanceof MediaItemListener) {
      listener = (MediaItemListener) getActivity();
    }
  }
}
