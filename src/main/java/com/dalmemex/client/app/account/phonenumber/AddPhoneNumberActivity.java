/*
 * Collects a country code and national phone number, confirms it with the user, submits it to the
 * server, and then hands off to the activation, profile-setup and follow-up screens in turn. Input
 * is validated on each submit. The confirm dialog's positive button is a separate listener that
 * calls back in through the static bridge methods. The request reports back through a static
 * payload whose handler is attached only while this activity is resumed. A successful submission
 * is written to default shared preferences under "pending_*" keys, so a recreated activity resumes
 * at the activation step instead of sending a second request.
 */
package com.dalmemex.client.app.account.phonenumber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.MyHandler.Callback;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.app.login.CongratulationsActivity;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitSmsgwAndRawDeviceDataRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.List;

import unnamed.CountryCodeWatcher;
import unnamed.NationalNumberWatcher;
import unnamed.ConfirmPhoneNumberListener;

public class AddPhoneNumberActivity extends SherlockActivity implements Callback
{
    /**
     * Shows the country that matches the typed code, or a placeholder title when there is no code
     * or no match.
     */
    private TextView countryNameView;
    private EditText countryCodeText;
    private EditText nationalNumberText;
    private Button submitButton;

    /**
     * Index of the country that matches the typed code, set by applyCountryCode. It becomes
     * negative when the code matches no country, and isPhoneNumberValid then rejects the number.
     */
    private int countryIndex;
    private String nationalNumber;
    /**
     * uuid and dalmemexNumber come from the activation result, are passed on to the profile and
     * follow-up screens, and are saved across recreation.
     */
    private String uuid;
    private String dalmemexNumber;

    /**
     * Last country index given by the launching intent or picked in the country list.
     * applyCountryCode prefers it when the typed code still equals that country's code.
     */
    private int selectedCountryIndex;

    /**
     * Shared by every instance. Its handler is set in onResume and cleared in onPause and before
     * each hand-off, and its bundle holds the request result until handleMessage reads and resets
     * it.
     */
    private static AsyncRequest.Payload requestPayload = new AsyncRequest.Payload();

    private static final String TAG = "AddPhoneNumberActivity";

    /**
     * The EVENT_* values are used both as startActivityForResult request codes (100, 102, 104) and
     * as handler message codes (101, 103).
     */
    private static final int EVENT_SELECT_COUNTRY = 100;
    private static final int EVENT_ACTIVATE_PHONE_NUMBER = 102;
    private static final int EVENT_SETUP_PHONE_NUMBER_PROFILE = 104;
    
    private static final int EVENT_WAITING_FOR_NEW_JID = 103;

    private static final int EVENT_REQUEST_CODE = 101;

    private static final int DIALOG_PROGRESS = 1000;
    private static final int DIALOG_ERROR = 1001;
    private static final int DIALOG_CONFIRM_DALMEMEX_NUMBER = 1002;
    private static final int DIALOG_LEARN_MORE = 1005;
    private static final int DIALOG_PHONE_NUMBER_INFO = 1006;
    
    private static final int DIALOG_TRANSIENT_ERROR = 1007;      
    private static final int DIALOG_NO_INTERNET = 1003;

    /**
     * Built with this activity as its Callback; handleMessage below processes its messages.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * onClick accepts a submit or a country pick only in STATUS_IDLE, so a second tap during a
     * pick or a submission is ignored.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_START_SELECT_COUNTRY = 10;
    private static final int STATUS_SUBMITTING_TO_SERVER = 20;

    private int status = STATUS_IDLE;

    /**
     * The four static methods expose private members to classes outside this one, such as the
     * watchers and listener attached below.
     */
    public static void requestCodeFor(AddPhoneNumberActivity activity, int countryIndex, String countryCode,
            String nationalNumber)
    {
        activity.doRequestCode(countryIndex, countryCode, nationalNumber);
    }

    public static void applyCountryCodeFor(AddPhoneNumberActivity activity, String cc)
    {
        activity.applyCountryCode(cc);
    }

    public static boolean isPhoneNumberValidFor(AddPhoneNumberActivity activity)
    {
        return activity.isPhoneNumberValid();
    }

    public static Button submitButtonOf(AddPhoneNumberActivity activity)
    {
        return activity.submitButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.i(TAG, "onCreate(", savedInstanceState, ")", " [this=", this, "]");
        super.onCreate(savedInstanceState);
        
        // The shared action-bar layout is set first, and its stub is then replaced with this
        // screen's form, so every findViewById below runs after inflate().
        setContentView(R.layout.action_bar_content);

 
      ViewStub content = (ViewStub) findViewById(R.id.stub_content);
        content.setLayoutResource(R.layout.add_phone_number_activity_new);
        content.inflate();

        countryNameView = (TextView) findViewById(R.id.country_name);
        countryCodeText = (EditText) findViewById(R.id.country_code_input);
        nationalNumberText = (EditText) findViewById(R.id.phone_number_input);
        submitButton = (Button) findViewById(R.id.done_button);
        
        submitButton.setText(R.string.add_user_dialog_action);

        // Attached before the fields are pre-filled, so the setText calls below already pass
        // through these watchers.
        countryCodeText.addTextChangedListener(new CountryCodeWatcher(this));
        nationalNumberText.addTextChangedListener(new NationalNumberWatcher(this));

        // Initializes UI if any argument is given.
        Intent intent = getIntent();
        if (intent != null)
        {
            // With no extra the index falls back to 105. It is also kept as the selected index so
            // applyCountryCode can match against it.
            countryIndex = intent.getIntExtra("country_index", 105);
            nationalNumber = intent.getStringExtra("national_number");
            selectedCountryIndex = countryIndex;

            String countryCode = intent.getStringExtra("country_code");
            // An explicit country_code extra wins. Otherwise the code is looked up from the index.
            if (TextUtils.isEmpty(countryCode))
            {
                countryCode = CountryUtils.getCccByIndex(selectedCountryIndex);
            }
        
            // With no number supplied, the device's own number is tried. An international form
            // such as "+15550100" is split into its country code and the remaining national part.
            if (TextUtils.isEmpty(nationalNumber))
            {
                nationalNumber = MyPhoneUtils.getDevicePhonNumber(this);
                
                if (!TextUtils.isEmpty(nationalNumber) && nationalNumber.startsWith("+"))
                {
                 	countryCode = String.valueOf(MyPhoneUtils.getCountryFromPhoneNumber(nationalNumber));
               		nationalNumber = MyPhoneUtils.getPhoneNumberFromInternationalFromat(nationalNumber);
                } 
                
                // A device number that already belongs to an enabled visible account is cleared,
                // so it is not offered again.
                if(AccountsUtils.getEnabledVisibleAccountUuids(this).contains(nationalNumber))
                	nationalNumber = "";
                	
            }
            
            countryCodeText.setText(countryCode);
            
            // The national number is written only when it is not the literal text "null".
            if (!"null".equals(nationalNumber))
                nationalNumberText.setText(nationalNumber);
        }
        else
        {
            // Leaves the country name on the select-country title and sets the button from the
            // current, empty inputs.
            applyCountryCode(null);
            submitButton.setEnabled(isPhoneNumberValid());
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // All four keys are written together by handleMessage after a successful request. When
        // they are all present, the earlier submission is resumed and no new one is sent.
        if (prefs.contains("pending_country_index")
            && prefs.contains("pending_country_code")
            && prefs.contains("pending_national_number")
            && prefs.contains("pending_uuid"))
        {
            //do not start a new one if a previous one still exists
            showDialog(DIALOG_PROGRESS);
            handler.sendEmptyMessage(EVENT_WAITING_FOR_NEW_JID);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        Log.i(TAG, "onRestoreInstanceState(", state, ")");
        super.onRestoreInstanceState(state);

        // Restores the fields written in onSaveInstanceState. The typed text itself is restored by
        // the EditText views.
        status = state.getInt("status", STATUS_IDLE);
        countryIndex = state.getInt("country_index");
        selectedCountryIndex = state.getInt("selected_country_index");
        uuid = state.getString("uuid");
        dalmemexNumber = state.getString("dalmemex_number");
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume()", " [this=", this, "][mStatus=", Integer.valueOf(status), "]");
        super.onResume();

        // Reattaches the handler so a pending request can deliver its result to this instance.
        requestPayload.handler = handler;

        switch (status)
        {
            case STATUS_START_SELECT_COUNTRY:
                status = STATUS_IDLE;
                break;
            // If the result arrived while the activity was paused, the bundle is already filled.
            // Posting EVENT_REQUEST_CODE makes handleMessage process it now.
            case STATUS_SUBMITTING_TO_SERVER:
                if (requestPayload.bundle != null)
                {
                    handler.sendEmptyMessage(EVENT_REQUEST_CODE);
                }
                break;
        }
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause()", " [this=", this, "][mStatus=", Integer.valueOf(status), "]");
        super.onPause();

        // Detached so no result message reaches an activity that is not in the foreground.
        // onResume attaches it again.
        requestPayload.handler = null;

        ViewUtils.hideKeyboard(nationalNumberText);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.i(TAG, "onSaveInstanceState()[mStatus=", Integer.valueOf(status), "]");
        super.onSaveInstanceState(outState);

        outState.putInt("status", status);
        outState.putInt("country_index", countryIndex);
        outState.putInt("selected_country_index", selectedCountryIndex);
        outState.putString("uuid", uuid);
        outState.putString("dalmemex_number", dalmemexNumber);
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()[mStatus=", Integer.valueOf(status), "]");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "onActivityResult()[mStatus=", Integer.valueOf(status), "]");

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case EVENT_SELECT_COUNTRY:
                status = STATUS_IDLE;
                // The picker returns the chosen index in the "result" extra. A missing or negative
                // value leaves the current country unchanged.
                if (RESULT_OK == resultCode)
                {
                    // Updates country name and country code.
                    int index = data.getIntExtra("result", -1);
                    if (index >= 0)
                    {
                        selectedCountryIndex = index;

                        countryNameView.setText(CountryUtils.getCountryNameByIndex(index));
                        // Setting the code text goes through the country-code watcher as a normal
                        // edit.
                        countryCodeText.setText(CountryUtils.getCccByIndex(index));
                    }
                }
                break;

            case EVENT_ACTIVATE_PHONE_NUMBER:
                status = STATUS_IDLE;
                if (RESULT_OK == resultCode)
                {
                    // Activation finished. The handler is detached, and this activity's result is
                    // set to the activation data before the profile screen is opened.
                    requestPayload.handler = null;
                    setResult(RESULT_OK, data);
                    
                    uuid = data.getStringExtra("uuid");
                    dalmemexNumber = data.getStringExtra("dalmemex_number");
                    
                    startAccountInfoActivityForResult(uuid, dalmemexNumber, EVENT_SETUP_PHONE_NUMBER_PROFILE);
                }
                break;

            case EVENT_SETUP_PHONE_NUMBER_PROFILE:
                
            	Log.d(TAG, "EVENT_SETUP_PHONE_NUMBER_PROFILE resultCode= ", Integer.valueOf(resultCode));
            	
                // The uuid from the profile screen replaces the one from activation only on
                // RESULT_OK with data. Otherwise the activation uuid is kept, and an empty uuid
                // sends the user back to the main screen.
                if (RESULT_OK == resultCode && data != null)
                {
                    uuid = data.getStringExtra("uuid");
                }
                if (TextUtils.isEmpty(uuid))
                {
                    NavigationUtils.backToMainActivity(this);
                }
                else
                {
                    // Example: with no visible numbers and dalmemexNumber "A", the first clause
                    // holds. With visible ["A","B"], dalmemexNumber "A" and no profile name for
                    // "A", the second clause holds. With visible ["B"], or when "A" already has a
                    // name, the congratulations screen opens.
                    List<String> visibleDalmemexNumbers = AccountsUtils.getEnabledVisibleDalmemexNum(this);

                    Intent intent;
                    // Auto-registration runs when no Dalmemex number is visible yet, or when the
                    // returned number is the first visible one and has no profile name. In all
                    // other cases, the congratulations screen is shown.
                    if (visibleDalmemexNumbers.size() == 0 && !TextUtils.isEmpty(dalmemexNumber) || !visibleDalmemexNumbers.isEmpty() && visibleDalmemexNumbers.get(0).equals(dalmemexNumber) && !TextUtils.isEmpty(dalmemexNumber) && TextUtils.isEmpty(AccountsUtils.getProfileName(this, dalmemexNumber)))
                    {
                        // Only in the empty-list case is the number first stored with an empty
                        // name and given account status 1, before auto-registration starts.
                        if(visibleDalmemexNumbers.size() == 0 && !TextUtils.isEmpty(dalmemexNumber)){
                        	AccountsUtils.addDalmemexNumber(this, dalmemexNumber, "");
                        	AccountsUtils.setAccountStatus(this, dalmemexNumber, 1);                     	
                        }
                        
                        intent = new Intent(this, AutoRegDalmemexNumberActivity.class);
                        intent.putExtra("dalmemex_number", dalmemexNumber);                      
                        if(!TextUtils.isEmpty(uuid))
                          intent.putExtra("uuid", uuid);
                    }
                    else {
                    	intent = new Intent(this, CongratulationsActivity.class);                  
                    }
                  
                    startActivity(intent);
                    // This screen is finished after either follow-up screen is started, so Back
                    // does not return to the form.
                    finish();
                }                            
                break;
        }
    }

    private void startAccountInfoActivityForResult(
            String uuid, String dalmemexNumber, int requestCode)
        {
            Log.i(TAG, "startAccountInfoActivityForResult(", uuid, ",", Integer.valueOf(requestCode), ")");

            // With an empty uuid no screen is started, and onActivityResult will not receive
            // EVENT_SETUP_PHONE_NUMBER_PROFILE.
            if (!TextUtils.isEmpty(uuid))
            {
                Intent intent = new Intent(this, AccountInfoActivityNew.class);
                intent.putExtra("action", AccountInfoActivityNew.ACTION_EDIT_AS_NEW);
                intent.putExtra("uuid", uuid);
                intent.putExtra("dalmemex_number", dalmemexNumber);
                startActivityForResult(intent, requestCode);
            }
        }

    @Override
    public void onBackPressed()
    {
        // End unfinished sending account request
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only three of the four pending keys are removed, and "pending_uuid" stays. Because
        // onCreate resumes only when all four exist, this stops a later launch from resuming the
        // abandoned submission.
        prefs.edit()
            .remove("pending_country_index")
            .remove("pending_country_code")
            .remove("pending_national_number").commit();

        requestPayload.handler = null;
        super.onBackPressed();
    }

    /**
     * Click handler for the action-bar left button, the done button and the country-name view.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.ab_btn_left:
            {
                onBackPressed();
                break;
            }
            case R.id.done_button:
            {
                // With no network, only the no-internet dialog is shown and nothing is validated
                // or sent.
                if (!Network.isConnected(this))
                {
                    showDialog(DIALOG_NO_INTERNET);
                    break;
                }

                JidManager jidManager = MainApplication.getJidManager(this);
                // A new JID is requested when none is valid. The submit flow continues without
                // waiting for it.
                if (!jidManager.hasValidJid())
                {
                    jidManager.requestNewJid();
                }
                
                if (status == STATUS_IDLE && isPhoneNumberValid())
                {

                    String cc = getCountryCode();
                    String nn = getNationalNumber();
                 
                    // Duplicate check on the joined digits, e.g. code "1" and number "5550100" are
                    // checked as account "15550100".
                    if (AccountsUtils.isEnabledAccount(this, cc + nn))
                    {
                             showErrorResource(R.string.add_phone_number_error_phone_number_exist);                      
                        
                    }
                    else if (nn.startsWith("0"))
                    {
                      
                            showErrorResource(R.string.add_phone_number_error_phone_number_0);
                        
                    }
                    else
                    {
                        // The bundle is passed to onPrepareDialog, which builds the confirm
                        // message and the positive-button listener from these three values.
                        Bundle b = new Bundle();
                        b.putInt("country_index", countryIndex);
                        b.putString("country_code", cc);
                        b.putString("national_number", nn);
                        showDialog(DIALOG_CONFIRM_DALMEMEX_NUMBER, b);
                    }
                }
                else
                {
                    // Also reached when a submission or a country pick is in progress, because
                    // status is then not idle.
                    showErrorResource(R.string.add_phone_number_error_phone_number_invalid);
                }
                break;
            }
            case R.id.country_name:
            {
                // Starts CountryCodeActivity to pick a country.
                if (status == STATUS_IDLE)
                {
                    status = STATUS_START_SELECT_COUNTRY;
                    Intent intent = new Intent(this, CountryCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("country_index", countryIndex);
                    startActivityForResult(intent, EVENT_SELECT_COUNTRY);

                    // Detached while the picker is in front. onResume attaches it again.
                    requestPayload.handler = null;
                }
                break;
            }
        }
    }

    /**
     * Updates the country name from a typed code and sets countryIndex to match. An empty code
     * leaves countryIndex unchanged.
     */
    private void applyCountryCode(String cc)
    {
        if (TextUtils.isEmpty(cc))
        {
            countryNameView.setText(R.string.select_country_title);
        }
        else if (cc.equals(CountryUtils.getCccByIndex(selectedCountryIndex)))
        {
            countryNameView.setText(CountryUtils.getCountryNameByIndex(selectedCountryIndex));
            countryIndex = selectedCountryIndex;
        }
        else
        {
            // Any other code is looked up directly. A negative result shows the empty-selection
            // title and makes the number invalid.
            countryIndex = CountryUtils.getIndexByCcc(cc);
            if (countryIndex >= 0)
            {
                countryNameView.setText(CountryUtils.getCountryNameByIndex(countryIndex));
            }
            else
            {
                countryNameView.setText(R.string.select_country_empty_title);
            }
        }
    }

    /**
     * Both getters return the field text after it passes through
     * Helper.AddPhoneActivityTrimPhoneNumber, so validation and submission use the same normalized
     * digits.
     */
    private String getCountryCode()
    {
        return com.dalmemex.util.Helper.AddPhoneActivityTrimPhoneNumber(countryCodeText.getText().toString());
    }

    private String getNationalNumber()
    {
    	
    	Log.d(TAG, "getNationalNumber mNationalNumberText.getText().toString() = "+ nationalNumberText.getText().toString());  
    	Log.d(TAG, "trim ed = "+ Helper.AddPhoneActivityTrimPhoneNumber(nationalNumberText.getText().toString()));
    	
    	
        return Helper.AddPhoneActivityTrimPhoneNumber(nationalNumberText.getText().toString());
    }

    /**
     * Needs both parts and a known country, then checks the full international form, e.g. "1" and
     * "5550100" are checked as "+15550100".
     */
    private boolean isPhoneNumberValid()
    {
        String cc = getCountryCode();
        String nn = getNationalNumber();
        return !TextUtils.isEmpty(cc)
            && !TextUtils.isEmpty(nn)
            && countryIndex >= 0
            && MyPhoneUtils.isValidPhoneNumber("+" + cc + nn);
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Log.i(TAG, "onCreateDialog(", Integer.valueOf(id), ")[mStatus=", Integer.valueOf(status), "]");

        // Dialogs are created once by id and reused. Per-show text is set in onPrepareDialog from
        // the args bundle.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Not cancelable, so the user cannot dismiss it while a request is running. Code
                // closes it through dismissDialogSafely.
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            }
            case DIALOG_NO_INTERNET:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dalmemex_remind_version_update_dialog_title)
                    .setMessage(R.string.have_service_turn_on_wifi_hint)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                break;
            case DIALOG_ERROR:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.error)
                    .setNeutralButton(R.string.ok, null)
                    .create();
                break;
            case DIALOG_CONFIRM_DALMEMEX_NUMBER:
                // The message and positive button set here are placeholders. onPrepareDialog
                // replaces both each time the dialog is shown.
                dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.error)
                    .setPositiveButton(R.string.dialog_button_yes, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
                break;
            case DIALOG_PHONE_NUMBER_INFO:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error_title)
                    .setMessage(R.string.add_phone_number_info)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                break;
            case DIALOG_TRANSIENT_ERROR:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dalmemex_remind_version_update_dialog_title)
                    .setMessage(R.string.add_phone_number_index_error_SMS)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                break;
            case DIALOG_LEARN_MORE:
                dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.add_phone_number_index_error_title)
                    .setMessage(R.string.add_phone_number_index_error_learn_more)
                    .setPositiveButton(R.string.ok, null)
                    .create();
                break;
            default:
                // Ids not handled here go to the framework default.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        Log.i(TAG, "onPrepareDialog(", Integer.valueOf(id), ")[mStatus=", Integer.valueOf(status), "]");
        super.onPrepareDialog(id, dialog, args);

        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                // Uses the "message" arg when present and non-empty, otherwise the generic
                // please-wait text.
                CharSequence message = null;
                if (args != null)
                {
                    message = args.getCharSequence("message");
                }
                final ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(TextUtils.isEmpty(message)
                    ? getText(R.string.please_wait)
                    : message);
                break;
            }
            case DIALOG_ERROR:
            {
                // An error shown without a message falls back to the
                // add_phone_number_error_info_null text.
                CharSequence message = null;
                if (args != null)
                {
                    message = args.getCharSequence("message");
                }
                final AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(TextUtils.isEmpty(message)
                    ? getText(R.string.add_phone_number_error_info_null)
                    : message);
                break;
            }
            case DIALOG_CONFIRM_DALMEMEX_NUMBER:
            {
                // Expects args. The only call that shows this dialog, in onClick, always passes
                // the bundle.
                int ci = args.getInt("country_index");
                String cc = args.getString("country_code");
                String nn = args.getString("national_number");
                // The number is formatted from the same "+" + code + national form that validation
                // used.
                String formattedPhoneNumber = MyPhoneUtils.formatPhoneNumber("+" + cc + nn);

                final AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(getString(R.string.add_phone_number_confirm, formattedPhoneNumber));

                // Custom positive button that handles the confirmed number.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getText(R.string.dialog_button_yes),
                    new ConfirmPhoneNumberListener(this, ci, cc, nn));
                break;
            }
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException for an id that was never shown with
     * showDialog. That case is ignored here, so the progress dialog can be dismissed whether or
     * not it is up.
     */
    private void dismissDialogSafely(int id)
    {
        try
        {
            dismissDialog(id);
        }
        catch (IllegalArgumentException ignored)
        {
        }
    }

    private void showErrorDialog(CharSequence message)
    {
        // Returning to STATUS_IDLE before showing the error lets the user edit and submit again.
        status = STATUS_IDLE;

        dismissDialogSafely(DIALOG_PROGRESS);

        Bundle b = new Bundle();
        b.putCharSequence("message", message);
        showDialog(DIALOG_ERROR, b);
    }

    private void showErrorResource(int resid)
    {
        showErrorDialog(getString(resid));
    }

    private void doRequestCode(int countryIndex, String countryCode, String nationalNumber)
    {
        Log.i(TAG, "doRequestCode(", Integer.valueOf(countryIndex), ",", countryCode, ",", nationalNumber + ")");

        // Set before the request starts, so onResume can redeliver a result that arrives while the
        // activity is paused.
        status = STATUS_SUBMITTING_TO_SERVER;

        Bundle b = new Bundle();
        b.putCharSequence("message", getText(R.string.progress_add_phone_index_sending));
        showDialog(DIALOG_PROGRESS, b);

        // The request is given the shared payload and the EVENT_REQUEST_CODE message id.
        // handleMessage reads the outcome from requestPayload.bundle.
        SubmitSmsgwAndRawDeviceDataRequest.start(
            requestPayload, EVENT_REQUEST_CODE, countryIndex, countryCode, nationalNumber);
    }

    @Override
    public void handleMessage(Message msg)
    {
        Log.i(TAG, "handleMessage:", Integer.valueOf(msg.what), " [this=", this, "]");

        switch (msg.what)
        {
            // Resumes the submission saved in preferences. If any saved value is missing or
            // invalid, nothing happens and the progress dialog from onCreate stays up.
            case EVENT_WAITING_FOR_NEW_JID:
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                int ci = prefs.getInt("pending_country_index", -1);
                String cc = prefs.getString("pending_country_code", null);
                String nn = prefs.getString("pending_national_number", null);
                String uuid = prefs.getString("pending_uuid", null);
                if (ci >= 0
                    && !TextUtils.isEmpty(cc)
                    && !TextUtils.isEmpty(nn)
                    && !TextUtils.isEmpty(uuid))
                {
                    //1. update UI
                    countryIndex = ci;
                    countryCodeText.setText(cc);
                    nationalNumberText.setText(nn);
                    // The form is refilled from the saved values, and the country name is resolved
                    // from the code before moving on.
                    applyCountryCode(cc);
                    //2. go to next step
                    Intent intent = new Intent(this, ActivatePhoneNumberActivityNew.class);
                    intent.putExtra("country_index", ci);
                    intent.putExtra("country_code", cc);
                    intent.putExtra("national_number", nn);
                    intent.putExtra("uuid", uuid);

                    // Detaches the handler, returns to idle and closes the progress dialog before
                    // starting the activation screen, whose result arrives as
                    // EVENT_ACTIVATE_PHONE_NUMBER.
                    requestPayload.handler = null; 
                    status = STATUS_IDLE;
                    dismissDialogSafely(DIALOG_PROGRESS);
                    startActivityForResult(intent, EVENT_ACTIVATE_PHONE_NUMBER);
                }
                break;
            }
            case EVENT_REQUEST_CODE:
            {
                // The bundle is taken and the payload reset first, so a later onResume does not
                // process the same result again.
                Bundle b = requestPayload.bundle;
                requestPayload.reset();

                // A code that was not sent (a failed request or a rejected number) is shown as an
                // error, and the flow stays on this screen.
                if (b != null && !b.getBoolean("status"))
                {
                    showErrorResource(R.string.add_phone_number_index_error_SMS);
                }
                else if (b != null)
                {
                    b.getString("response");

                    Intent intent = new Intent(
                        this, ActivatePhoneNumberActivityNew.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // The whole result bundle becomes the activation screen's extras. Its country
                    // and number values are also saved for resuming.
                    intent.putExtras(b);

                    //update persist state
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    // Written with commit() so the pending state is stored before the activation
                    // screen starts. onCreate and EVENT_WAITING_FOR_NEW_JID read these keys, and
                    // onBackPressed clears some of them.
                    prefs.edit()
                        .putInt("pending_country_index", b.getInt("country_index"))
                        .putString("pending_country_code", b.getString("country_code"))
                        .putString("pending_national_number", b.getString("national_number"))
                        .putString("pending_uuid", b.getString("uuid"))
                        .commit();

                    requestPayload.handler = null; 
                    status = STATUS_IDLE;

                    dismissDialogSafely(DIALOG_PROGRESS);
                    // Same hand-off as the resume path: no handler, idle status, no progress
                    // dialog, then activation.
                    startActivityForResult(intent, EVENT_ACTIVATE_PHONE_NUMBER);
                }
                break;
            }
        }
    }
}
