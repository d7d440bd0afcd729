/*
 * Holds the JSON key names used for an order and reads the order number from a response. Instances
 * keep no order data.
 */
package com.melmelin.mapp.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Order implements Serializable {
    
    private final String TAG = this.getClass().getSimpleName();
    
    public static final String USERNAME = "username";
    public static final String USER_ID = "userid";
    public static final String COMPANY = "company";
    public static final String CONTACTPERSON = "contactperson";
    public static final String CELLPHONE = "cellphone";
    public static final String COUNTRY = "country";
    public static final String CITY = "city";
    public static final String NOTE = "note";
    public static final String COMMENTS = "comments";
    public static final String ADDTIME = "addtime";
    public static final String EMAIL = "email";
    public static final String PHONENUMBER = "phonenumber";
    public static final String FAXNUMBER = "faxnumber";
    public static final String WEBSITE = "website";
    public static final String MAILTO = "mailto";
    public static final String ORDER_SN = "order_sn";
    public static final String SUBJECT = "subject";
    public static final String TYPE = "type";
    public static final String DETAIL = "detail";

    public Order() {}

    /**
     * Returns the order_sn value as a string, or an empty string when the key is absent. Callers
     * should test for an empty string rather than null.
     */
    public static String parseOrderSn(JSONObject jsonObj) {
        String order_sn = jsonObj.optString(Order.ORDER_SN);
        return order_sn;
    }

}
