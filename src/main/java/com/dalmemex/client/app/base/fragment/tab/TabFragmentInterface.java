/*
 * Tab refresh hook; the base classes pass true only when the page is visible and resumed.
 */
package com.dalmemex.client.app.base.fragment.tab;

public interface TabFragmentInterface {
    void onRefreshUI(boolean refresh);
}
