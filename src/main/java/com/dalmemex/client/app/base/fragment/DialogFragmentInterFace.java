package com.dalmemex.client.app.base.fragment;

import android.view.View;

/**
 * Only groups the dialog callback interfaces. It declares no state or methods of its own.
 */
public class DialogFragmentInterFace {

	/**
	 * Interface definition for a callback to be invoked when the button popup
	 * dialog fragment is clicked.
	 */
	public interface OnButtonClickListener {

		/**
		 * Called when a button of the dialog is clicked.
		 * 
		 * @param button
		 *            The button that was clicked
		 */
		void onButtonClick(View button);
	}

	/**
	 * Interface definition for a callback to be invoked when a dialog fragment
	 * is dismissed.
	 */
	public interface OnDismissListener {

		/**
		 * Called when the dialog is dismissed.
		 */
		void onDismiss();
	}

	public interface onInputCompleteListener {
		/**
		 * Receives the text entered in the dialog.
		 */
		public void onInputComplete(String input);
	}
}
