/*
 * Gson model of the keys reply; ApiInterceptor picks one string from data for each request.
 */
package com.lorvara.likes.views.model.api;

import java.util.List;

public class GapiResponse {

    public List<String> data;

    public List<String> getData() {
        return data;
    }
}
