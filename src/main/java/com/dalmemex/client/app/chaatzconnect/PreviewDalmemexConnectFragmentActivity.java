package com.dalmemex.client.app.chaatzconnect;

import com.dalmemex.client.app.base.BaseActivity;

public class PreviewDalmemexConnectFragmentActivity extends BaseActivity {
}
