/*
 * Callback contract for reacting to a home-button click.
 */
package com.dalmemex.client.app.fragment;

public interface OnHomeBtnClickListener {

    void onHomeButtonClick();
}
