/*
 * Shows one offer fetched by id and lets the user like, report, share and get it. The id comes
 * from the intent extras or, for a VIEW intent, from the URI path. onResume requests details
 * whenever no offer is held, and onNewIntent clears the offer so a new intent fetches again.
 * Getting a coupon copies its code; for both coupons and deals a countdown then fills a progress
 * bar and opens the offer link in a custom tab. returnedFromLink is set on the way out so the next
 * onResume resets the buttons. Replies arrive through handleMessage, which drops them while
 * mIsRunning is false.
 */
package com.dalmemex.client.app.coupon;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.app.share.ShareFriendsActivity;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.image.CircularImageView;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ProgressView;
import com.dalmemex.edge.request.coupon.GetOfferDetailsRequest;
import com.dalmemex.edge.request.coupon.LikeAnOfferRequest;
import com.dalmemex.edge.response.EdgeResponseHelper;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;
import com.dalmemex.util.CouponUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;

public class OfferDetailActivity extends BaseActivity implements MyHandler.Callback {

    /**
     * Intent extra key for the offer id, read in onResume.
     */
    public static final String OFFER_ID = "offer_id";
    private final String TAG = OfferDetailActivity.class.getSimpleName();
    /**
     * Dialog ids for showDialog and onCreateDialog; they share values with the message codes
     * below, but the two are never compared.
     */
    private final int reportDialogId = 100;
    private final int reportSuccessDialogId = 101;
    /**
     * Handler message codes; detailsWhat goes out with the details request and is handled in
     * handleMessage.
     */
    private final int likeWhat = 102;
    private final int detailsWhat = 100;
    private final int outLinkWhat = 101;
    private ProgressView progressView;
    private TextView offerLine1View;
    private TextView offerLine2View;
    private String offerId;
    /**
     * Set when the offer link opens; the next onResume clears it and resets the buttons.
     */
    private boolean returnedFromLink;
    /**
     * Non-null only while a get-offer countdown runs; onClick starts no second one while it is
     * set.
     */
    private CountDownTimer countDownTimer;
    private MyHandler handler = new MyHandler(this);
    /**
     * Null until details arrive and again after onNewIntent; onResume fetches again whenever it is
     * null.
     */
    private CouponOfferResponseModel offer = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Users who are not valid are sent to registration and this activity is finished.
        if (!AccountManager.getInstance().isValidUser()) {
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        }

        this.setContentView(R.layout.activity_offer_detail);

        ViewUtils.setStatusBarColor(this, R.color.black);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(R.string.offer_details);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressView = (ProgressView) findViewById(R.id.progress);
        offerLine1View = (TextView) findViewById(R.id.tv_offer_1);
        offerLine2View = (TextView) findViewById(R.id.tv_offer_2);
        FloatingActionButton shareButton = (FloatingActionButton) findViewById(R.id.btn_share);
        // Forwards share taps to onClick, which dispatches on the view id.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OfferDetailActivity.this.onClick(view);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent() != null) {
            Intent intent = getIntent();
            String action = intent.getAction();

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                offerId = bundle.getString(OFFER_ID);
            }

            // A VIEW intent replaces any id from the extras with one parsed from the URI path.
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri data = intent.getData();
                String path = data.getPath();
                offerId = CouponUtils.getOfferID(path);
            }
        }

        // Every resume without an offer sends a details request; with an offer held, only a return
        // from the link changes the UI.
        if (offer == null) {
            new GetOfferDetailsRequest(handler, detailsWhat, offerId).sendRequest();
        } else if (returnedFromLink) {
            // Cleared first, so updateCouponButtons gets false and shows the plain get text with
            // the progress bar back at 0.
            returnedFromLink = false;
            updateCouponButtons(returnedFromLink, offer.isDeal());
        }


        // Binds to the Chrome custom tabs service and warms it up ahead of openOfferLink.
        CustomTabsClient.connectAndInitialize(this, "com.android.chrome");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling means onFinish never runs, so no link opens after leaving; clearing the field
        // lets the next tap start a new countdown.
        if (countDownTimer != null){
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Dropping the offer makes the following onResume fetch details for the new intent's id.
        offer = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case reportDialogId:
                AlertDialog.Builder reportBuilder = DialogHelper.getAlertBuilder(this);
                reportBuilder.setTitle(R.string.offer_details_report_dialog_title)
                        .setMessage(R.string.offer_details_report_dialog_msg)
                        .setNegativeButton(R.string.offer_details_report_dialog_cancel, null)
                        .setPositiveButton(R.string.offer_details_report_dialog_send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StaticTracker.trackClickEventwBasicInfo(OfferDetailActivity.this.getApplicationContext(), "Report_Coupon");
                                OfferDetailActivity.this.showDialog(reportSuccessDialogId);
                            }
                        });
                dialog = reportBuilder.create();
                break;
            case reportSuccessDialogId:
                AlertDialog.Builder reportSuccessBuilder = DialogHelper.getAlertBuilder(this);
                reportSuccessBuilder.setMessage(R.string.offer_details_report_dialog_success_msg)
                        .setPositiveButton(R.string.ok, null);
                dialog = reportSuccessBuilder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_like:
                CheckedTextView checkedTextView = (CheckedTextView) view;
                // A like is sent only on the first tap: the box is checked before any reply, so
                // repeat taps send nothing.
                if (!checkedTextView.isChecked()) {
                    checkedTextView.setChecked(true);
                    new LikeAnOfferRequest(handler, likeWhat, offerId).sendRequest();
                }
                break;
            case R.id.btn_report:
                showDialog(reportDialogId);
                break;
            case R.id.btn_get_coupon:
                if (offer == null) {
                    return;
                }
                // The reminder text shows at once, before the countdown ends.
                updateCouponButtons(true, offer.isDeal());
                if (countDownTimer == null) {

                    if (!offer.isDeal()) {
                        // Only coupons have a code to copy; deals go straight to the countdown.
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("CouponApp", offer.getCouponCode());
                        clipboardManager.setPrimaryClip(clip);
                    }
                    // Both cases fill the bar at the same rate: 120 / 2000 and 240 / 4000 are both
                    // 0.06 steps per millisecond.
                    final long duration = offer.isDeal() ? 2000 : 4000;
                    long tickInterval = offer.isDeal() ? 2 : 4;

                    final int max = offer.isDeal() ? 120 : 240;
                    progressView.setMax(max);
                    countDownTimer = new CountDownTimer(duration, tickInterval) {
                        // Progress follows the elapsed share of the countdown; onFinish fills the
                        // bar to max however many ticks actually ran.
                        int tempProgress = 1;
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Example: for a coupon 1000 ms into 4000, (4000 - 3000) * 240 / 4000
                            // = 60; the math runs in long, so it does not overflow.
                            tempProgress = (int) ((duration - millisUntilFinished) * max / duration);
                            Log.d(TAG, "onTick -> ", tempProgress);
                            progressView.setProgress(tempProgress);
                        }

                        @Override
                        public void onFinish() {
                            Log.d(TAG, "onFinish");
                            progressView.setProgress(progressView.getMax());
                            openOfferLink(offer.getOutLinkUrl());
                            // Cleared after the link opens, so a later tap starts over.
                            countDownTimer = null;
                        }
                    };
                    countDownTimer.start();
                }
                break;
            case R.id.btn_share:
                if (offer != null) {
                    StaticTracker.trackClickEventwBasicInfo(getApplicationContext(), "Click_Share_Coupon");
                    startActivity(ShareFriendsActivity.newShareCouponIntent(this.getApplicationContext(), offer.getShareUrl()));
                }
                break;
        }
    }

    private void openOfferLink(String url) {
        // Set before launching, so the next onResume after the custom tab closes resets the coupon
        // buttons.
        returnedFromLink = true;
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();

        customTabsIntent.launchUrl(this, Uri.parse(url));

        if (offer != null) {
            StaticTracker.trackGetCouponOffer(this.getApplicationContext(), offer.getOfferId(), offer.isDeal());
        }
    }

    /**
     * showRemind picks the after-tap text: a coupon's includes its code and shows the second line,
     * while a deal uses one line only. The plain text also resets the progress bar to 0.
     */
    private void updateCouponButtons(boolean showRemind, boolean isDeal) {
        if (offer != null || (offerLine1View != null && offerLine2View != null)) {
            if (isDeal) {
                if (showRemind) {
                    offerLine1View.setText(R.string.offer_details_get_deal_remind);
                    offerLine2View.setVisibility(View.GONE);
                } else {
                    offerLine1View.setText(R.string.offer_details_get_deal);
                    offerLine2View.setVisibility(View.GONE);
                    progressView.setProgress(0);
                }
            } else {
                if (showRemind) {
                    offerLine1View.setText(getString(R.string.offer_details_get_coupon_remind1, offer.getCouponCode()));
                    offerLine2View.setText(R.string.offer_details_get_coupon_remind2);
                    offerLine2View.setVisibility(View.VISIBLE);
                } else {
                    progressView.setProgress(0);
                    offerLine1View.setText(R.string.offer_details_get_coupon);
                    offerLine2View.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Replies that arrive while mIsRunning is false are dropped, so no views are touched then.
        if (!mIsRunning) {
            return;
        }

        Bundle bundle;
        switch (msg.what) {
            case detailsWhat:
                bundle = msg.getData();
                if (bundle == null) {
                    break;
                }
                if (bundle.getBoolean("is_scs")) {
                    // If getResponseBody gives null, the views stay unfilled and the next onResume
                    // requests the details again.
                    offer = EdgeResponseHelper.getResponseBody(bundle, CouponOfferResponseModel.class);
                    if (offer != null) {
                        ((TextView) findViewById(R.id.tv_title)).setText(offer.getTitle());
                        TextView nameView = (TextView) findViewById(R.id.tv_brand_name);
                        int couponTypeRes = offer.isDeal() ? R.string.coupon_deal : R.string.coupon;
                        // Html.fromHtml renders the markup in the formatted string, which has the
                        // store name and offer type filled in.
                        nameView.setText(Html.fromHtml(getString(R.string.offer_info, offer.getStore().getStoreName(), getString(couponTypeRes))));
                        ((CircularImageView) findViewById(R.id.iv_coupon_icon)).loadImage(offer.getStore().getLogoUrl());
                        ((TextView)findViewById(R.id.tv_description_content)).setText(offer.getDescription().trim());
                        // Shows the reminder text if the link was already opened before these
                        // details arrived.
                        updateCouponButtons(returnedFromLink, offer.isDeal());
                        ((TextView)findViewById(R.id.tv_num_of_view)).setText(getString(R.string.offer_details_people_view,offer.getViewCount()));
                        ((TextView)findViewById(R.id.tv_num_of_like)).setText(getString(R.string.offer_details_people_like,offer.getLikeCount()));
                    }
                }
                break;
            case outLinkWhat:
                openOfferLink(offer.getOutLinkUrl());
                break;
        }
    }


}
