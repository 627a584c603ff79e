/*
 * Base for registration page fragments. On attach it keeps the hosting context as a Wrapper and
 * forwards getAction, gotoPage and finishRegistration to it, so pages move the flow only through
 * that host. It also wraps the shared DialogManager so subclasses can show progress, no-network
 * and server-error dialogs with their own context. Subclasses supply the page-selected and
 * back-pressed handlers.
 */
package com.dalmemex.client.app.login;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dalmemex.client.app.base.fragment.RequestPermissionFragment;

public abstract class BaseRegFragment extends RequestPermissionFragment implements Wrapper {
    protected final String TAG = getClass().getSimpleName();

    /**
     * Set in onAttach; it stays null when the attaching context does not implement Wrapper, so the
     * three forwarding methods need a Wrapper host and an attached fragment.
     */
    private Wrapper host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            host = (Wrapper) context;
        } catch (ClassCastException e) {
            // no need to handle
        }
    }

    @Override
    public int getAction() {
        return host.getAction();
    }

    @Override
    public void gotoPage(int pageNum, Bundle bundle) {
        host.gotoPage(pageNum, bundle);
    }

    @Override
    public void finishRegistration() {
        host.finishRegistration();
    }

    /**
     * DialogManager is a singleton that tracks one progress dialog, so showing one here replaces
     * whatever progress dialog any page showed before.
     */
    protected void showProgressDialog() {
        DialogManager.getInstance().showProgressDialog(getContext());
    }

    protected void showCustomProgressDialog(String msg) {
        DialogManager.getInstance().showCustomProgressDialog(getContext(), msg);
    }

    protected void dismissProgressDialog() {
        DialogManager.getInstance().dismissProgressDialog();
    }

    protected void showNoNetworkDialog() {
        DialogManager.getInstance().showNoNetworkDialog(getContext());
    }

    protected void showServerErrorDialog() {
        DialogManager.getInstance().showServerErrorDialog(getContext());
    }

    protected abstract void  handlePageSelected(@NonNull Bundle bundle);

    protected abstract void handleBackPressed();
}
