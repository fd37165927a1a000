/*
 * Checks two model rules. User.getClone must copy the arrays and the social network objects in
 * them, so that edits to the clone leave the user unchanged. Category equality must go by id, so a
 * HashSet holds one entry for two categories with the same id.
 */
package com.zalberen.io.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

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
        // If the clone shared the user's array, this null would show up in user.favoriteBrands[0].
        clone.favoriteBrands[0] = null;
        // The array copy alone is not enough, since this edits an object inside it; the test needs
        // that element copied too.
        clone.socialMediaNetworks[0].url = "http://instagram.com/bob";

        assertEquals("Ann", user.firstName);
        assertNotNull(user.favoriteBrands[0]);
        assertEquals("http://instagram.com/ann", user.socialMediaNetworks[0].url);
    }

    @Test
    public void categoriesWithTheSameIdAreOneKey() {
        Category sports = new Category();
        sports.id = 3;
        Category sportsAgain = new Category();
        sportsAgain.id = 3;

        Set<Category> followed = new HashSet<>();
        followed.add(sports);
        // This second add is dropped only if equals and hashCode both depend on id alone.
        followed.add(sportsAgain);

        assertEquals(1, followed.size());
    }
}
