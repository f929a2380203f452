package com.a.a.api;

import com.webservice.client.NameValuePair;

public class ApiRequestBase extends NameValuePair {
    /**
     * Calls NameValuePair with a null name and a null value.
     */
    protected ApiRequestBase() {
        super(null, null);
    }
}
