/*
 * Holds one SIM card entry as a plain Gson-mapped record: country code, phone number, display
 * name, operator, remark, payment plan and three timestamps. Each getter and setter simply stores
 * or returns its value, with no checks. The JSON keys match the field names exactly.
 */
package com.dalmemex.client.model.wallet;

import com.google.gson.annotations.SerializedName;

public class SimCardProfile {


    /**
     * Kept as text, so the value is stored exactly as received, including any leading plus sign or
     * zeros.
     */
    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("phoneNumber")
    private String phoneNumber;

    @SerializedName("simCardName")
    private String simCardName;

    @SerializedName("operator")
    private String operator;

    @SerializedName("remark")
    private String remark;

    /**
     * The three time fields are primitive longs. A missing JSON key leaves them at 0 rather than
     * null, so an absent time cannot be told apart from zero.
     */
    @SerializedName("lastModifyTime")
    private long lastModifyTime;

    @SerializedName("lastRedeemTime")
    private long lastRedeemTime;

    @SerializedName("createTime")
    private long createTime;

    /**
     * Free text; this class does not limit it to any fixed set of plans.
     */
    @SerializedName("paymentPlan")
    private String paymentPlan;


    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSimCardName() {
        return simCardName;
    }

    public void setSimCardName(String simCardName) {
        this.simCardName = simCardName;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public long getLastRedeemTime() {
        return lastRedeemTime;
    }

    public void setLastRedeemTime(long lastRedeemTime) {
        this.lastRedeemTime = lastRedeemTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getPaymentPlan() {
        return paymentPlan;
    }

    public void setPaymentPlan(String paymentPlan) {
        this.paymentPlan = paymentPlan;
    }
}
