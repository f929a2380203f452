package com.a.a.api;

import com.googlecode.flickrjandroid.Parameter;

public class ApiRequestBase extends Parameter {
    /**
     * Calls Parameter with a null name and a null value.
     */
    protected ApiRequestBase() {
        super(null, null);
    }
}
