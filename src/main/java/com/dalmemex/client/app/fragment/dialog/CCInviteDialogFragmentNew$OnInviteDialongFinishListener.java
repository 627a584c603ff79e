package com.dalmemex.client.app.fragment.dialog;

import com.dalmemex.util.CCBreakdownHelper;

public interface CCInviteDialogFragmentNew$OnInviteDialongFinishListener {
	/**
	 * Called with the shown result when the dismiss button is clicked.
	 */
	public void onInviteFinish(CCBreakdownHelper.DalmemexConnectUuid result);
}
