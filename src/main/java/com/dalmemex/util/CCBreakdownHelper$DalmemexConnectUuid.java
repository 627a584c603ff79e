package com.dalmemex.util;

import java.io.Serializable;

/**
 * Keep this value fixed so previously serialized instances stay readable.
 */
public class CCBreakdownHelper$DalmemexConnectUuid implements Serializable {    private static final long serialVersionUID = 679815477271690195L;
    public String profileUuid;
    public String profileName;
    public String profileStatus;
    public String profileIconUrl;
    public String profileIconTnUrl;
    public String profileCountry;
    public String profileVoiceUrl;
    public String profileCurrentCountry;
    public String profileCurrentCity;
    public boolean isPreviewlocalData = false;

    /**
     * Equality rests on profileUuid alone. A null profileUuid on this side throws.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CCBreakdownHelper$DalmemexConnectUuid && o != null) {
            return profileUuid.equals(((CCBreakdownHelper$DalmemexConnectUuid) o).profileUuid);
        }
        return false;
    }
}
