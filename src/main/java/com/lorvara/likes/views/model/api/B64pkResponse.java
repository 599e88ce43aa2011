/*
 * Gson model for the publicKey reply, with the key string held in data.
 */
package com.lorvara.likes.views.model.api;

public class B64pkResponse {

    public String data;

    public String getData() {
        return data;
    }
}
