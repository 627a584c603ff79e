/*
 * Contract for the registration host that fragments use for the current action, page navigation
 * and finishing.
 */
package com.dalmemex.client.app.login;

import android.os.Bundle;

public interface Wrapper {
    int getAction();
    void gotoPage(int pageNum, Bundle args);
    void finishRegistration();
}
