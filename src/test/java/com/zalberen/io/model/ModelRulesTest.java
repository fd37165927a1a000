package com.zalberen.io.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void editingTheCloneLeavesTheUser() {
        User user = new User();
        user.firstName = "Ann";
        user.favoriteBrands = new Brand[] { new Brand() };
        user.socialMediaNetworks = new SocialMediaNetworks[] { new SocialMediaNetworks() };
        user.socialMediaNetworks[0].url = "http://instagram.com/ann";

        User clone = user.getClone();
        clone.firstName = "Bob";
        clone.favoriteBrands[0] = null;
        clone.socialMediaNetworks[0].url = "http://instagram.com/bob";

        assertEquals("Ann", user.firstName);
        assertNotNull(user.favoriteBrands[0]);
        assertEquals("http://instagram.com/ann", user.socialMediaNetworks[0].url);
    }

    @Test
    public void unsetValuesSurviveParsing() {
        Gson gson = new Gson();
        assertEquals(-2, gson.fromJson("{\"postId\":5}", Post.class).userMood);
        User user = gson.fromJson("{\"userId\":7}", User.class);
        assertEquals(-1, user.facebookId);
        assertEquals(-1, user.twitterId);
        assertEquals(-1, user.foursquareId);
        assertEquals(-1, gson.fromJson("{\"id\":1}", OfferType.class).categoryId);
    }
}
