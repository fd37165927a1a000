/*
 * Redeems a promo code: the code is added to the token-bearing JSON body, the reply payload is
 * read as a String, and the request is queued on the shared Volley queue so the outcome reaches
 * the listener or errorListener later.
 */
package com.zalberen.io.ws.services;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.lang.reflect.Type;

public class PromotionService {

    public static final String PATH = "/PromotionService.asmx";

    public static void redeem(String promoCode, Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        // promoCode is sent as given; a null code adds a JSON null under this key.
        postData.addProperty("promoCode", promoCode);
        final Type responseType = new TypeToken<ZalberenResponse<String>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<String>> request =
                new ZalberenRequest<>(String.format("%s%s/Redeem", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }
}
