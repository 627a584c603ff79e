/*
 * Lets the user set a status, either by tapping a preset or by typing one, and returns it to the
 * caller as the "message" extra with RESULT_OK before finishing. The screen starts with the
 * caller's "message" extra, or the default status string when that extra is missing or empty.
 * Custom text goes through EditTextDialogActivity with request code 10001, and its result is
 * applied and returned straight away. currentStatus holds both the shown text and the value
 * returned.
 */
package com.dalmemex.client.app.info;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.EditTextDialogActivity;
import com.dalmemex.client.widget.ViewUtils;

public class AccountStatusActivity extends AppCompatActivity {
    private final String logTag = getClass().getSimpleName();

    private ListView statusListView;

    private ArrayAdapter<String> statusAdapter;

    private TextView statusTextView;

    private String initialStatus;

    /**
     * The text now shown; returnStatusResult sends this value back.
     */
    private String currentStatus;

    /**
     * Filled from the profile_status_list array resource; list positions index into it directly.
     */
    private String[] statusOptions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_status);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Read extras
        Intent intent = getIntent();
        if (null != intent) {
            initialStatus = intent.getStringExtra("message");
        }

        View view = findViewById(R.id.profile_status_edit);
        statusTextView = (TextView) view.findViewById(R.id.text_view);

        statusListView = (ListView) this.findViewById(android.R.id.list);
        statusOptions = getResources().getStringArray(R.array.profile_status_list);
        statusAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, statusOptions);
        statusListView.setAdapter(statusAdapter);
        statusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String preset = statusOptions[position];
                // Tapping the preset that is already current does nothing, so the screen stays
                // open. For example, with "Busy" shown, tapping "Busy" returns nothing.
                if (!TextUtils.isEmpty(preset) && !preset.equals(currentStatus)) { // text should not be empty
                    applyStatus(statusOptions[position]);
                    returnStatusResult();
                }
            }
        });

        // A null or empty initial status shows and holds the default status string, which is what
        // gets returned if a different preset is picked later.
        if (TextUtils.isEmpty(initialStatus)) {
            applyStatus(getString(R.string.default_status));
        } else {
            applyStatus(initialStatus);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // onBackPressed finishes without calling setResult, so the caller gets the default
        // canceled result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the edit button, passing the shown text so editing starts from the current status.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_with_edit: {
                String status = statusTextView.getText().toString();

                Intent intent = new Intent(this, EditTextDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("action", EditTextDialogActivity.ACTION_EDIT_STATUS);
                intent.putExtra("message", status);
                startActivityForResult(intent, 10001);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10001:
                if (RESULT_OK == resultCode) {
                    // Unlike the preset path, the edited text is applied and returned without any
                    // empty or unchanged check.
                    currentStatus = data.getStringExtra("message");
                    applyStatus(currentStatus);
                    returnStatusResult();
                }
                break;
            default:
                break;
        }
    }

    private void applyStatus(String status) {
        ViewUtils.setEmojiText(statusTextView, status);
        // Keeps currentStatus in step with the shown text, which the preset check and
        // returnStatusResult both rely on.
        currentStatus = status;
    }

    private void returnStatusResult() {
        Intent data = new Intent();
        data.putExtra("message", currentStatus);

        // The result must be set before finish so the caller receives it.
        setResult(RESULT_OK, data);
        finish();
    }
}
