package com.dalmemex.client.app.canopy;

import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.account.CanopyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's canopy pictures in their shown order, each item's id being its position when
 * loaded. Read from and written back to the stored AccountInfo.
 */
public class CanopyList extends ArrayList<CanopyItem> {

    public void load() {
        clear();
        AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
        List<CanopyInfo> canopyInfos = accountInfo == null ? null : accountInfo.getCanopyInfos();
        if (canopyInfos != null) {
            for (CanopyInfo info : canopyInfos) {
                add(new CanopyItem(size(), null, info.getKey(), info.getUrl()));
            }
        }
    }

    public List<CanopyItem> get() {
        return this;
    }

    /**
     * Stores the items as the account's canopy infos; plain key/url pairs, without local files.
     */
    public void save() {
        AccountManager accountManager = AccountManager.getInstance();
        AccountInfo accountInfo = accountManager.getAccountInfo();
        List<CanopyInfo> canopyInfos = new ArrayList<>();
        for (CanopyItem item : this) {
            canopyInfos.add(new CanopyInfo(item.getKey(), item.getUrl()));
        }
        accountInfo.setCanopyInfos(canopyInfos);
        accountManager.updateAccountInfo(accountInfo);
    }
}
