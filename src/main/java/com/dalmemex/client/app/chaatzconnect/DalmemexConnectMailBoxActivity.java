package com.dalmemex.client.app.chaatzconnect;

import com.dalmemex.client.app.base.BaseActivity;

/** The connect requests received (the connect mailbox; only its class is written here, for the grid's menu). */
public class DalmemexConnectMailBoxActivity extends BaseActivity {
}
