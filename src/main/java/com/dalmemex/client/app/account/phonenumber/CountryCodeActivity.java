/*
 * Lets the user pick a country calling code from a searchable list and returns the choice to the
 * caller as an int "result" extra with RESULT_OK. The list comes from CountryUtils.COUNTRY_LIST
 * with leading "ALL" and "OTHERS" entries dropped, CountryCodeAdapter renders it, and the search
 * view in the action bar filters the adapter as the user types.
 */
package com.dalmemex.client.app.account.phonenumber;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.widget.CountryCodeAdapter;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;

import java.util.List;

public class CountryCodeActivity extends BaseActivity {
    private ListView listView;

    private CountryCodeAdapter adapter;

    private List<CountryUtils.CountryData> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(android.R.id.list);
        // The field is assigned directly, so the removals below act on CountryUtils.COUNTRY_LIST
        // itself; a later opening finds those entries already gone, and the checks then remove
        // nothing.
        countries = CountryUtils.COUNTRY_LIST;
        // Each check looks only at the current first element and "ALL" is checked first, so both
        // entries are dropped only when "ALL" comes right before "OTHERS" at the start; the list
        // must not be empty, or get(0) throws.
        if ("ALL".equals(countries.get(0).iso)) {
            countries.remove(0);
        }
        if ("OTHERS".equals(countries.get(0).iso)) {
            countries.remove(0);
        }
        adapter = new CountryCodeAdapter(this, countries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Log.d("CountryCodeActivity", "onItemClick:", Integer.toString(position) + "view: " + view + "id: " + id);
                // A second tap can arrive before finish() takes effect; isFinishing() makes it a
                // no-op so the result is set only once.
                if (!isFinishing()) {
                    Intent intent = new Intent();
                    // The result is the row id reported by CountryCodeAdapter, cast to int, minus
                    // 2; the caller must read it with that offset.
                    intent.putExtra("result", (int) id - 2);
                    setResult(AppCompatActivity.RESULT_OK, intent);
                    finish();
                } else {
                    Log.i("CountryCodeActivity", "extra click detected when Activity is finishing... event is ignored (safe)");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Filtering already follows each change, so submit is left to the SearchView's
                    // default action.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filter.filter works asynchronously, so the list updates shortly after each
                    // keystroke; clearing the text passes an empty string.
                    adapter.getFilter().filter(newText);
                    return true;
                }
            });

            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a full-screen edit field in
            // landscape, so the filtered list stays visible while typing.
            AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            if (null != searchText) {
                searchText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
        }
        // Returning true makes the inflated search menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
