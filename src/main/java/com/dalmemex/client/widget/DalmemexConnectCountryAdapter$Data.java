package com.dalmemex.client.widget;

import com.dalmemex.util.CountryUtils$CountryData;

/**
 * One row: a country and the count shown beside its name.
 */
public class DalmemexConnectCountryAdapter$Data {
    public CountryUtils$CountryData country;
    public int count;
}
