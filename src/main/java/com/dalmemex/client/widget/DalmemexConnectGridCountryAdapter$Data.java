package com.dalmemex.client.widget;

import com.dalmemex.util.CountryUtils$CountryData;

/**
 * Same shape as the list adapter's row; count is not shown here.
 */
public class DalmemexConnectGridCountryAdapter$Data {
    public CountryUtils$CountryData country;
    public int count;
}
