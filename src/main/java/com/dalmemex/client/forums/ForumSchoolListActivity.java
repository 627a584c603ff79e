/*
 * Shows the forum school list sent by the server and keeps a JSON copy of it in a local cache
 * file. onCreate builds the list view and queues a CacheLoadTask on it. When the server's school
 * list result arrives, onServerResponse parses it, writes it to the cache and binds it to a
 * ForumSchoolListAdapter; it shows an empty view when there is nothing to show. Writing and
 * reading the cache use the same file path from getCacheFilePath, and both go through Gson with
 * list types supplied by helper objects.
 */
package com.dalmemex.client.forums;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalmemex.client.R;
import com.dalmemex.client.forums.data.ForumGetSchoolListResponse;
import com.dalmemex.client.forums.data.ForumSchool;
import com.dalmemex.client.widget.ForumSchoolListAdapter;
import com.dalmemex.util.Log;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.CacheLoadTask;
import unnamed.ListItemClickListener;
import unnamed.SchoolListLoadType;
import unnamed.SchoolListSaveType;
import unnamed.SearchQueryListener3;

public class ForumSchoolListActivity extends ForumsBaseActivity {

	public static final String EXTRA_SCHOOL = "com.dalmemex.forum.school";

	private final String logTag = "ForumSchoolListActivity";
	private ListView listView;
	private View emptyView;
	private Context context;
	private SearchView searchView;
	private ForumSchoolListAdapter adapter = null;

	/**
	 * One day in milliseconds, which is 86,400,000.
	 */
	private final long cacheMaxAgeMs = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.frm_sch_lst);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView)findViewById(R.id.listViewFormSchool);
		emptyView = findViewById(R.id.emptyViewFormSchool);
		// The list starts with no adapter, so nothing shows until one is bound.
		listView.setAdapter(null);
		listView.setOnItemClickListener(new ListItemClickListener(this));

		// Kept so the list adapter can be built later in onServerResponse.
		context = this;

		// post puts the task on the UI thread's message queue, so it runs after onCreate returns
		// rather than inside it.
		listView.post(new CacheLoadTask(this));
	}


	@Override
	public void onBackPressed() {
		// searchView stays null until the options menu has been created, and also when the menu
		// item has no action view.
		if (searchView != null) {
			searchView.removeAllViews();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.frm_school_lst, menu);

		// search option initializations
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView sv = (SearchView) menu.findItem(R.id.form_school_lst_search).getActionView();
		if (sv != null) {
			sv.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			sv.setOnQueryTextListener(new SearchQueryListener3(this));
			
			// keep the search input out of the full-screen extract UI
			AutoCompleteTextView autoComplete = (AutoCompleteTextView)
	                   sv.findViewById(R.id.search_src_text);
			if(autoComplete != null)
				autoComplete.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
		// Stored even when null; onBackPressed checks for that.
		searchView = sv;
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.forum_menu_back:
		// The menu's back item and the action bar's home button both act like the system back key.
		// The switch then falls through to super, and its result is returned.
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	// finds the cache file path where school lists will be saved
	private String getCacheFilePath() {
		File dir = null;
		// On API 10 and lower, the first non-null external cache directory is used; later versions
		// use the internal cache directory. If no directory is found, null is returned and callers
		// skip the cache.
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			for(File f: ContextCompat.getExternalCacheDirs(getApplicationContext())) {
				if(f != null) {
					dir = f; break;
				}
			}
		}
		else {
			dir = getCacheDir();
		}
		if(dir != null) {
			return dir.getAbsolutePath() + "/frmcllglst.dat";
		}
		return null;
	}


	// returns if caching is enabled
	private boolean isCacheEnabled() {
		return true;
	}

	// saves the school list in local storage
	private boolean saveSchools(List<ForumSchool> schools) {
		// saved becomes true only after the whole JSON text has been handed to the stream without
		// an exception.
		boolean saved = false;
		String filename = getCacheFilePath();
		if(filename != null) 
		{
			Log.d(logTag, "write " + filename);
			String json = new Gson().toJson(schools, new SchoolListSaveType(this).getType());
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(new File(filename)));
				os.write(json.getBytes("UTF-8"));
				saved = true;
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if(os != null) {
					try {
						os.close();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return saved;
	}


	// returns the previously cached school list,
	// or NULL if there is no cache file or it could not be read
	private List<ForumSchool> readCachedSchools()
	{
		List<ForumSchool> schools = null;
		String filename = getCacheFilePath();
		File file = filename != null ? new File(filename) : null;
		int fileLength = 0;
		// A missing file or a zero-length file leaves fileLength at 0, so nothing is opened and
		// null is returned.
		if(file != null && file.exists()) {
			fileLength = (int)file.length();
			Log.d(logTag, "read " + filename + " len=" + fileLength);
		}
		if(fileLength > 0) {
			InputStream is = null;
			try 
			{
				is = new BufferedInputStream(new FileInputStream(file));		
				byte[] arr = new byte[fileLength];
				int offset = 0;
				int len = fileLength;
				// read may return fewer bytes than asked, so the loop keeps going until the buffer
				// is full or the stream ends. For a 1000-byte file, a first read of 512 leaves
				// offset 512 and len 488, and a second read of 488 brings len to 0.
				while(true) {
					int read = is.read(arr, offset, len);
					if(read == -1)
						break;
					offset += read;
					len -= read;
					if(len == 0) {
						break;
					}
				}
				Type typeOfT = new SchoolListLoadType(this).getType();
				String json = new String(arr, "UTF-8");
				// Any I/O or encoding exception while opening or reading is logged and leaves
				// schools null.
				schools = parseForumJson(json, typeOfT);
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// do nothing otherwise
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				// do nothing otherwise
			}
			catch (IOException e) {
				e.printStackTrace();
				// do nothing otherwise
			}
			finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return schools;
	}


	// parses simple list of schools
	private List<ForumSchool> parseSchoolList(String json) 
	{
		List<ForumSchool> list = null;
		ForumGetSchoolListResponse response = parseForumJson(json, ForumGetSchoolListResponse.class);
		if(response != null) {
			if(response.data != null) {
				// The parsed array is copied into an ArrayList so callers get a resizable list. A
				// missing response or data field gives null.
				list = new ArrayList<ForumSchool>(Arrays.asList(response.data));
			}
		}
		return list;
	}


	@Override
	protected void onServerResponse(int commandId, boolean success, int responseCode, String response) 
	{
		super.onServerResponse(commandId, success, responseCode, response);
		Log.d(logTag, "what=" + commandId + " ok=" + success + " response=" + response);

		// empty stays true when the request failed or the parsed list is null or empty, and in
		// those cases the empty view is shown.
		boolean empty = true;
		switch(commandId) {
		case EVENT_HTTP_GET_SCHOOL_LIST_RESULT:
			if(success) {
				// convert response to school list
				List<ForumSchool> schools = parseSchoolList(response);
				if(schools != null && schools.size() > 0) 
				{
					// save this before displaying (caching the results)
					boolean saved = saveSchools(schools);
					if(saved) {
						Log.d(logTag, "Save ok");
					} else {
						Log.d(logTag, "Save fail");
						// delete any existing cache file
						String filename = getCacheFilePath();
						if(filename != null) {
							File file = new File(filename);
							if(file.exists()) {
								file.delete();
							}
						}
					}
					// bind data to ListView adapter and update the UI
					adapter = new ForumSchoolListAdapter(context, schools);
					listView.setAdapter(adapter);
					empty = false;
				}
			}
			// Only the school list result reaches this line, so other command ids leave the empty
			// view unchanged.
			emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		}
	}

}
