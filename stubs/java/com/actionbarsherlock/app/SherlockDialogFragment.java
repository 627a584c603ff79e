// Stand-in for ActionBarSherlock's SherlockDialogFragment (not the library): the support library's
// DialogFragment.
package com.actionbarsherlock.app;

import android.support.v4.app.DialogFragment;

public class SherlockDialogFragment extends DialogFragment {
}
