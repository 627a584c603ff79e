/*
 * Lets the user redeem points against stored phone numbers, showing one pager page and one tab per
 * SIM profile. The profiles are loaded from WalletUtils into RedeemFragmentAdapter, and every add,
 * delete or rename updates both storage or the adapter and then refreshes the pager and the tab
 * strip. The points balance arrives as the "current_points" extra and is written back under the
 * same key whenever state is saved. A static AsyncRequest.Payload is shared by all instances and
 * carries this screen's handler only between onResume and onPause. The success message then
 * dismisses the progress dialog and opens RedeemPointsSuccessActivity.
 */
package com.dalmemex.client.app.dalmemex_point;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.Toast;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.MyHandler.Callback;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.fragment.dialog.recharge.AddNewSimDialogFragment;
import com.dalmemex.client.model.wallet.SimCardProfile;
import com.dalmemex.client.widget.RedeemFragmentAdapter;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.util.Log;
import com.dalmemex.util.TelecomUtils;

import java.util.List;

import unnamed.RedeemPointsDelayedTask;

/**
 * 话费兑换Activity
 */
public class RedeemPointsActivity extends BaseActivity implements
    OnPageChangeListener, Callback{
  private double balance;
  /**
   * Static, so it outlives any single instance; only the handler field is switched per instance.
   */
  private static AsyncRequest.Payload sharedPayload = null;
  private String logTag = "RedeemPointsActivity";
  private final int redeemSuccessWhat = 1001;

  private PagerSlidingTabStrip simTabStrip;
  private ViewPager viewPager;

  private RedeemFragmentAdapter adapter;

  /**
   * Returns null if it is called before onCreate has built the adapter.
   */
  public static RedeemFragmentAdapter getAdapter(final RedeemPointsActivity activity) {
    return activity.adapter;
  }

  private int currentPage = 0;
  private MyHandler handler = new MyHandler(this);

  private int pendingRequests = 0;
  private final int maxRedeemCount = 15;
  private int redeemCount = 0;
  private String redeemUuid = "";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.redeem_points);
    TelecomUtils.init(this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);

    // A fresh start reads the balance from the intent extras, or uses 0 if there are none; a
    // recreated activity reads the value saved in onSaveInstanceState instead.
    if(savedInstanceState == null){
      final Bundle extras = getIntent().getExtras();
      if(extras == null){
        balance = 0;
      }else{
        balance = extras.getDouble("current_points");
        setBalance(balance);
      }
    }else{
      balance = (Double) savedInstanceState.getSerializable("current_points");
      setBalance(balance);
    }

    simTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
    viewPager = (ViewPager) findViewById(R.id.viewPager);
    adapter = new RedeemFragmentAdapter(getSupportFragmentManager());

    // Pages come from the stored SIM profiles, so page i is the i-th profile WalletUtils returns.
    adapter.seItems(WalletUtils.getSimCardProfiles(this));

    viewPager.setAdapter(adapter);
    // Keeps one page on each side of the current page alive.
    viewPager.setOffscreenPageLimit(1);

    simTabStrip.setViewPager(viewPager);
    simTabStrip.setOnPageChangeListener(this);

    Log.d(logTag, "mCurrentAmount...inActivity...", balance);

    setPage(0);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Allocate async task payload
    if (sharedPayload == null) {
      sharedPayload = new AsyncRequest.Payload();
    }

    sharedPayload.handler = handler;
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (sharedPayload != null) {
      // Anything that reads sharedPayload.handler gets null while this screen is paused.
      sharedPayload.handler = null;
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState){
    // Both save overloads write the same key, so the balance survives whichever one the platform
    // calls.
    outState.putDouble("current_points", balance);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onSaveInstanceState(final Bundle outState, final PersistableBundle outPersistentState){
    outState.putDouble("current_points", balance);
    super.onSaveInstanceState(outState, outPersistentState);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState){
    // Runs after onCreate and re-applies the saved balance.
    super.onRestoreInstanceState(savedInstanceState);
    if(savedInstanceState != null) {
      balance = (Double) savedInstanceState.getSerializable("current_points");
      setBalance(balance);
    }
  }

  /**
   * @deprecated
   * Use DialogFragment instead
   */
  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  protected Dialog onCreateDialog(int id, Bundle args) {
    Dialog dialog = null;
    switch (id) {
      // ID 1100 returns at once; its message is filled in later by onPrepareDialog.
      case 1100: // progress dialog
        dialog = onCreateProgressDialog(args);
        return dialog;

      case 1101: // no network dialog
        dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon_alert_logo_warm)
            .setTitle(R.string.warning).setMessage(R.string.noNetwork)
            .setPositiveButton(R.string.button_ok, null).create();
        break;

      default:
        // Any other ID goes to super without the args bundle.
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * @deprecated
   * Use DialogFragment instead
   */
  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    Log.d(logTag, "onPrepareDialog(", id, ")");

    // super runs first, then the progress text is reset from args on every show, so one dialog
    // instance can show different messages.
    super.onPrepareDialog(id, dialog, args);

    switch (id) {
      case 1100: // progress dialog
        onPrepareProgressDialog(dialog, args);
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The title is set each time the menu is built, and clear() keeps the items from being added
    // twice when the menu is rebuilt.
    setTitle(getString(R.string.redeem_points));
    menu.clear();
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.redeem_points_menu, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      // Falls through, so Cancel behaves exactly like the Up button.
      case R.id.cancel:
        // up button
      case android.R.id.home:
        onBackPressed();
        return true;

      case R.id.menu_new_topup:
        AddNewSimDialogFragment addNewSimDialogFragment = AddNewSimDialogFragment.newInstance();
        // Tagged with the fragment's class name.
        addNewSimDialogFragment.show(getSupportFragmentManager(), addNewSimDialogFragment.getClass().getName());
        break;

      default:
        return super.onOptionsItemSelected(item);
    }

    // After the dialog is shown, the item still goes to super and its result is returned.
    return super.onOptionsItemSelected(item);
  }

  public void addNewNumberAndUpdateUi(SimCardProfile profile){

    // A negative ID means the number is not stored yet; only then is it saved and given a tab.
    long simCardId = WalletUtils.getSimCardId(RedeemPointsActivity.this, profile.getPhoneNumber());
    if(simCardId < 0) {
      WalletUtils.addNewSimNumber(getApplicationContext(), profile.getCountryCode(), profile.getPhoneNumber(),
          profile.getOperator(), profile.getPaymentPlan());
      adapter.addNewItem(profile);
      // The strip gets the new tab first: the pager scrolls its listeners, the strip too, at once.
      simTabStrip.notifyDataSetChanged();
      adapter.notifyDataSetChanged();

      // RedeemPointsDelayedTask is posted to this screen's handler 200 ms after the tab and page
      // are added.
      handler.postDelayed(new RedeemPointsDelayedTask(this), 200);
    }else{
      // For a duplicate number only a toast is shown; nothing is stored and no tab is added.
      Toast.makeText(getApplicationContext(), R.string.dup_phone_number, Toast.LENGTH_SHORT).show();
    }
  }

  public void deleteSimAndUpdateUI(SimCardProfile profile, int position){
    WalletUtils.deleteSimNumber(getApplicationContext(), profile.getPhoneNumber());

    // The pager moves one page back before the item is removed. For example, deleting position 2
    // leaves page 1 showing.
    setPage(position - 1);
    adapter.removeItem(position);
    adapter.notifyDataSetChanged();
    simTabStrip.notifyDataSetChanged();
  }

  public void updateSimCardName(int position, String countryFullName){
    // Calls made before onCreate has created the adapter do nothing.
    if (adapter != null){
      adapter.updateSimCardName(position, countryFullName);
      adapter.notifyDataSetChanged();
      simTabStrip.notifyDataSetChanged();
    }
  }

  public void updateOperator(int position, String telecomName){
    if (adapter != null){
      adapter.updateOperator(position, telecomName);
      adapter.notifyDataSetChanged();
      simTabStrip.notifyDataSetChanged();
    }
  }

  /** Lets the user pick one of the stored numbers and shows its page. */
  public void showUserNumberList() {
    // The list is reloaded from storage rather than taken from the adapter, so a picked index
    // matches a page only while the two orders agree.
    List<SimCardProfile> profiles = WalletUtils.getSimCardProfiles(this);
    String[] numbers = new String[profiles.size()];
    for (int i = 0; i < numbers.length; i++) {
      // For example, country code 1 and number 5550100 give "+15550100".
      numbers[i] = "+" + profiles.get(i).getCountryCode() + profiles.get(i).getPhoneNumber();
    }
    new AlertDialog.Builder(this).setItems(numbers, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        setPage(which);
      }
    }).show();
  }

  public void setBalance(double balance){
    this.balance = balance;
  }

  public double getBalance(){
    return balance;
  }

  public void notifiyDataSetChange(){
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // Keeps currentPage in step with swipes as well as with setPage calls.
    currentPage = position;
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  public void setPage(int page) {
    // currentPage is written here directly rather than left to onPageSelected.
    currentPage = page;
    viewPager.setCurrentItem(page);
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what){
      // what 1001: closes progress dialog 1100, then starts the success screen with the current
      // redeemUuid and redeemCount.
      case redeemSuccessWhat:
        tryDismissDialog(1100);
        Intent intent = new Intent(RedeemPointsActivity.this, RedeemPointsSuccessActivity.class);
        intent.putExtra("uuid", redeemUuid);
        intent.putExtra("count", redeemCount);
        startActivity(intent);
        break;
    }
  }
}
