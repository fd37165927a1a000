/*
 * Wraps the reward endpoints for badges, offers, daily bonuses, invite rewards and offer
 * redemption as static calls. Each call builds a token-bearing JSON body, adds its arguments and
 * queues a request on the shared queue. The two offer-list calls use RewardRequest, which inspects
 * the reply's "d" envelope and reports a primitive "Data" value as an error before any typed
 * parsing. Offer pages are typed as lists of the RewardItem interface, and RewardItemDeserializer
 * turns each element into a concrete class by its EntityKey. The RewardType enum supplies the keys
 * that this choice is based on.
 */
package com.zalberen.io.ws.services;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalberen.io.model.Badge;
import com.zalberen.io.model.DailyBonus;
import com.zalberen.io.model.Offer;
import com.zalberen.io.model.OfferRedeem;
import com.zalberen.io.model.OfferType;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

public class RewardService {

    public static final String PATH = "/RewardService.asmx";

    /**
     * Common type for the mixed elements of an offers page; RewardItemDeserializer chooses the
     * concrete class for each element.
     */
    public interface RewardItem {
        public long getRewardId();
        public RewardType getRewardType();
    }

    /**
     * Values a caller can pass as offerType to getOffers, getOffersByCategory and redeemGiftCard;
     * nothing in this class reads them itself.
     */
    public static final int OFFER_GIFT_CARDS_TYPE = 1;
    public static final int OFFER_DEALS_TYPE = 2;

    /**
     * Sends userId and decodes the reply straight into a List of Badge inside the wrapper.
     */
    public static void getBadgesForUser(long userId, Response.Listener<ZalberenResponse<List<Badge>>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("userId", userId);
        final Type responseType = new TypeToken<ZalberenResponse<List<Badge>>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<List<Badge>>> request =
                new ZalberenRequest<>(String.format("%s%s/GetBadgesForUser", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * badgeId is added as a JSON number, and the reply is decoded as a single Badge.
     */
    public static void getBadge(long badgeId, Response.Listener<ZalberenResponse<Badge>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("badgeId", badgeId);
        final Type responseType = new TypeToken<ZalberenResponse<Badge>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<Badge>> request =
                new ZalberenRequest<>(String.format("%s%s/GetBadge", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Uses RewardRequest, not ZalberenRequest, so a server error string in "Data" surfaces as an
     * error; the RewardItem list needs RewardItemDeserializer registered with the Gson in use.
     */
    public static void getOffers(JsonObject pagingData, int offerType, Response.Listener<ZalberenResponse<PagingDataResponse<RewardItem>>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.add("pagingData", pagingData);
        postData.addProperty("offerType", offerType);
        final Type responseType = new TypeToken<ZalberenResponse<PagingDataResponse<RewardItem>>>() {
        }.getType();
        final RewardRequest<ZalberenResponse<PagingDataResponse<RewardItem>>> request =
                new RewardRequest<>(String.format("%s%s/GetOffers", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Has the same envelope handling as getOffers and adds categoryId as an int next to offerType
     * and pagingData.
     */
    public static void getOffersByCategory(JsonObject pagingData, int offerType, int categoryId, Response.Listener<ZalberenResponse<PagingDataResponse<RewardItem>>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.add("pagingData", pagingData);
        postData.addProperty("offerType", offerType);
        postData.addProperty("categoryId", categoryId);
        final Type responseType = new TypeToken<ZalberenResponse<PagingDataResponse<RewardItem>>>() {
        }.getType();
        final RewardRequest<ZalberenResponse<PagingDataResponse<RewardItem>>> request =
                new RewardRequest<>(String.format("%s%s/GetOffersByCategory", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Goes through plain ZalberenRequest, so an error string in "Data" is not turned into a
     * ZalberenError here as it is for getOffers.
     */
    public static void getOfferTypes(JsonObject pagingData, Response.Listener<ZalberenResponse<PagingDataResponse<RewardItem>>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.add("pagingData", pagingData);

        final Type responseType = new TypeToken<ZalberenResponse<PagingDataResponse<RewardItem>>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<PagingDataResponse<RewardItem>>> request =
                new ZalberenRequest<>(String.format("%s%s/GetOfferTypes", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Sends userId to GetDailyBonusForUser; claimDailyBonus is the separate call, which takes no
     * id and relies on the token alone.
     */
    public static void getDailyBonus(long userId, Response.Listener<ZalberenResponse<DailyBonus>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("userId", userId);
        final Type responseType = new TypeToken<ZalberenResponse<DailyBonus>>() {
        }.getType();
        final ZalberenRequest<ZalberenResponse<DailyBonus>> request =
                new ZalberenRequest<>(String.format("%s%s/GetDailyBonusForUser", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    public static void claimDailyBonus(Response.Listener<ZalberenResponse<DailyBonus>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        final Type responseType = new TypeToken<ZalberenResponse<DailyBonus>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<DailyBonus>> request =
                new ZalberenRequest<>(String.format("%s%s/ClaimDailyBonus", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * The body holds only the token, and the reward comes back as a String payload.
     */
    public static void getInviteReward(Response.Listener<ZalberenResponse<String>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        final Type responseType = new TypeToken<ZalberenResponse<String>>() {
        }.getType();
        final ZalberenRequest<ZalberenResponse<String>> request =
                new ZalberenRequest<>(String.format("%s%s/GetInviteReward", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Posts offerId and offerType to the RedeemOffer endpoint and reads an OfferRedeem; it goes
     * through plain ZalberenRequest, so a string "Data" is not turned into an error here.
     */
    public static void redeemGiftCard(long offerId, int offerType, Response.Listener<ZalberenResponse<OfferRedeem>> listener, Response.ErrorListener errorListener) {
        final JsonObject postData = ZalberenWebService.newTokenJsonObject();
        postData.addProperty("offerId", offerId);
        postData.addProperty("offerType", offerType);
        final Type responseType = new TypeToken<ZalberenResponse<OfferRedeem>>(){}.getType();
        final ZalberenRequest<ZalberenResponse<OfferRedeem>> request =
                new ZalberenRequest<>(String.format("%s%s/RedeemOffer", ZalberenWebService.BASE_URL_V2, PATH), postData, responseType, listener, errorListener);

        ZalberenWebService.getRequestQueue().add(request);
    }

    /**
     * Values of EntityKey read by RewardItemDeserializer; only OfferType and Offer select a class,
     * and None yields no item.
     */
    public enum RewardType {
        None,
        OfferType,
        Offer
    }

    /**
     * Request that looks inside the reply envelope before typed parsing; if "Data" is not a
     * primitive, the whole tree is converted to clazz and returned with cache headers taken from
     * the response.
     */
    static class RewardRequest<T> extends ZalberenRequest<T> {
        /**
         * Holds the error string taken from "Data"; it is set just before the error Response is
         * returned.
         */
        private String mRewardError;

        public RewardRequest(String url, JsonObject jsonRequest, Type clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
            super(url, jsonRequest, clazz, listener, errorListener);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes the body with the charset named in the response headers, which Volley
                // treats as ISO-8859-1 when none is given; an unsupported charset is caught below
                // as a ParseError.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                // The inherited mGson may still be null at this point, so it is filled lazily with
                // the default Gson before first use.
                if(mGson == null) {
                    mGson = ZalberenWebService.getDefaultGson();
                }
                // The body is parsed once into a tree, so the envelope can be checked, and the
                // same tree is then passed to fromJson.
                JsonElement jsonElement = new JsonParser().parse(json);

                // A primitive in the "Data" wrapper carries an error message from the server
                if(jsonElement.isJsonObject()) {
                    // Expects the payload under "d"; for example {"d":{"Data":{...}}} has a
                    // non-primitive Data and goes on to typed parsing below.
                    JsonObject jsonObject = jsonElement.getAsJsonObject().get("d").getAsJsonObject();
                    JsonElement dataElement = jsonObject.get("Data");
                    // A primitive "Data", for example "Insufficient points", becomes a ZalberenError
                    // with code -1 instead of a parse failure, so the message reaches
                    // errorListener.
                    if(dataElement.isJsonPrimitive()) {
                        mRewardError = dataElement.getAsString();
                        return Response.error(new ZalberenError(ServerCode.ERROR, mRewardError));
                    }
                }

                // Only reached when "Data" is not a primitive or the root is not an object; the
                // result relies on clazz matching T.
                return Response.success(mGson.fromJson(jsonElement, clazz), HttpHeaderParser.parseCacheHeaders(response));

            } catch (UnsupportedEncodingException e) {
                // Encoding failures and malformed JSON both become a Volley ParseError, so they
                // reach errorListener instead of being thrown.
                return Response.error(new ParseError(e));
            } catch (JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Chooses the concrete RewardItem class for each JSON object from its EntityKey, so a single
     * paged list can mix offer types and offers.
     */
    public static class RewardItemDeserializer implements JsonDeserializer<RewardItem> {

        @Override
        public RewardItem deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // Stays null unless a known key matches, so a non-object element, a missing or
            // unmatched EntityKey, or None all yield null.
            RewardItem rewardItem = null;

            if(jsonElement instanceof JsonObject) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // Uses the context's enum handling, which matches by constant name by default; an
                // absent key or an unknown name gives null.
                RewardType entityKey = context.deserialize(jsonObject.get("EntityKey"), RewardType.class);
                // A switch on a null enum would throw NullPointerException, so this check keeps
                // unknown keys on the null path.
                if(entityKey != null) {
                    switch (entityKey) {
                        case OfferType:
                            // The whole object, EntityKey included, is passed back to the context
                            // with the concrete class as the target, so its fields follow that
                            // class's own Gson mapping.
                            rewardItem = context.deserialize(jsonObject, OfferType.class);
                            break;
                        case Offer:
                            rewardItem = context.deserialize(jsonObject, Offer.class);
                            break;
                        // None ends up here and leaves the item null, so a decoded list can
                        // contain null entries.
                        default:
                            break;
                    }
                }
            }

            return rewardItem;
        }

    }

}
