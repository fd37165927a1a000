package com.zalberen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zalberen.stubs.StubData.Comment;
import com.zalberen.stubs.StubData.Note;
import com.zalberen.stubs.StubData.Post;
import com.zalberen.stubs.StubData.Story;
import com.zalberen.stubs.StubData.Upload;
import com.zalberen.stubs.StubData.User;

import java.awt.Color;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in of the app's web service (for running and testing here): one handler per
 * "Service/Method" of {BASE}/Service.asmx/Method, each doing its work on {@link StubData} and
 * answering the envelope {"d":{"Code","Count","Message","Data"}}.
 */
final class StubServices {

    /** A refusal, answered with a non-zero Code, the message and (rarely) some data. */
    static final class Failure extends RuntimeException {
        final int mCode;
        final JsonElement mData;

        Failure(int code, String message, JsonElement data) {
            super(message);
            mCode = code;
            mData = data;
        }
    }

    /** One request: its body, its user (null for a guest) and what the reply envelope carries. */
    final class Call {
        final JsonObject mBody;
        final String mToken;
        final User mUser;
        final byte[] mFile;
        int mCount;
        String mMessage;

        Call(JsonObject body, String token, User user, byte[] file) {
            mBody = body;
            mToken = token;
            mUser = user;
            mFile = file;
        }

        User me() {
            if (mUser == null) {
                throw new Failure(-2, "Please log in first", null);
            }
            return mUser;
        }

        String str(String... keys) {
            return StubData.str(mBody, keys);
        }

        long num(String... keys) {
            return StubData.num(mBody, keys);
        }

        JsonArray arr(String key) {
            return StubData.arr(mBody, key);
        }

        /** The page that pagingData asks for, under key, with the next page's PagingData. */
        JsonObject page(List<JsonObject> items, String key) {
            final JsonElement asked = mBody.get("pagingData");
            final JsonObject paging = asked != null && asked.isJsonObject() ? asked.getAsJsonObject().deepCopy() : new JsonObject();
            final int count = paging.has("Count") && paging.get("Count").getAsInt() > 0 ? paging.get("Count").getAsInt() : 10;
            final int page = paging.has("Page") ? Math.max(1, paging.get("Page").getAsInt()) : 1;
            final int from = (int) Math.min(items.size(), (long) (page - 1) * count);
            final JsonObject out = new JsonObject();
            paging.addProperty("Count", count);
            paging.addProperty("Page", page + 1);
            if (!paging.has("Direction")) {
                paging.addProperty("Direction", 2);
            }
            out.add("PagingData", paging);
            out.add(key, list(items.subList(from, Math.min(items.size(), from + count))));
            return out;
        }
    }

    private interface Handler {
        JsonElement handle(Call c);
    }

    private static final String[] NETWORKS = {"", "Zalberen", "Facebook", "Twitter", "Google+", "Foursquare", "Instagram"};
    private static final int ZALBEREN = 1, FACEBOOK = 2, TWITTER = 3, FOURSQUARE = 5;
    private static final int SLIVER_EVERY = 3;
    /** The feed items each home feed filter keeps (ExploreFilter: All, Categories, Brands, Missions, Experts, Yaps, Stories). */
    private static final String[] FILTER_KINDS = {"", "Category,", "Brand,", "Mission,", "CommunityLeader,", "Post,ReYap,", "Story,"};

    private final Map<String, Handler> mHandlers = new HashMap<>();
    StubData mData;

    StubServices(StubData data) {
        mData = data;
        users();
        posts();
        brandsAndCategories();
        others();
        rewards();
        search();
    }

    /**
     * Answers path "Service/Method" for the JSON body (and an uploaded file); null if there is no
     * such method.
     */
    JsonObject answer(String path, JsonObject body, byte[] file) {
        final Handler h = mHandlers.get(path);
        if (h == null) {
            return null;
        }
        final JsonObject env = new JsonObject();
        try {
            final JsonElement t = body.get("token");
            final String token = t != null && t.isJsonObject() ? StubData.str(t.getAsJsonObject(), "token") : null;
            if (token != null && !mData.mTokens.containsKey(token)) {
                throw new Failure(-2, "Your session is no longer valid: please log in again", null);
            }
            final Call c = new Call(body, token, token == null ? null : mData.mUsers.get(mData.mTokens.get(token)), file);
            final JsonElement data = h.handle(c);
            env.addProperty("Code", 0);
            env.addProperty("Count", c.mCount);
            env.addProperty("Message", c.mMessage);
            env.add("Data", data == null ? JsonNull.INSTANCE : data);
        } catch (Failure f) {
            env.addProperty("Code", f.mCode);
            env.addProperty("Count", 0);
            env.addProperty("Message", f.getMessage());
            // The offer lists are read by RewardRequest, which takes a string Data as the error.
            env.add("Data", path.startsWith("RewardService/GetOffers") ? new JsonPrimitive(f.getMessage())
                    : f.mData == null ? JsonNull.INSTANCE : f.mData);
        }
        final JsonObject reply = new JsonObject();
        reply.add("d", env);
        return reply;
    }

    private void on(String path, Handler h) {
        mHandlers.put(path, h);
    }

    // ---- UserService

    private void users() {
        on("UserService/AddUserDevice", c -> text(c.me().mDevices.add(c.str("deviceToken")) ? "Device added" : "Device known"));
        on("UserService/RemoveUserDevice", c -> text(c.me().mDevices.remove(c.str("deviceToken")) ? "Device removed" : "Device unknown"));
        on("UserService/Authenticate", c -> {
            final int type = (int) c.num("type");
            final String name = c.str("userName"), password = c.str("password");
            User u = null;
            if (type == ZALBEREN) {
                u = mData.userByName(name);
                if (u == null || u.mPassword == null || !u.mPassword.equals(password)) {
                    throw fail("Wrong user name or password");
                }
            } else {
                final long social = c.num("userName");
                for (User x : mData.mUsers.values()) {
                    u = social != -1 && socialId(x, type) == social ? x : u;
                }
                if (u == null) {
                    throw fail("No account is linked to this " + network(type) + " user yet: please sign up");
                }
                link(u, type, social, password);
            }
            return text(mData.newToken(u));
        });
        on("UserService/Registrate", c -> {
            final String name = c.str("userName"), email = c.str("email"), password = c.str("password");
            final int type = (int) c.num("type");
            if (name == null || name.trim().isEmpty()) {
                throw fail("Please choose a user name");
            }
            if (mData.userByName(name) != null) {
                throw fail("The user name " + name + " is taken");
            }
            if (userByEmail(email) != null) {
                throw fail("The e-mail " + email + " is already registered");
            }
            if (type == ZALBEREN && (password == null || password.isEmpty())) {
                throw fail("Please choose a password");
            }
            final User u = mData.newUser(name.trim(), password, email);
            u.mAccountType = type;
            u.mFirstName = c.str("firstName");
            u.mLastName = c.str("lastName");
            u.mBirthDate = StubData.parseDate(c.str("birthDate"));
            u.mZipCode = c.str("zipCode");
            u.mGender = c.str("gender");
            mData.award(u, mData.coins("register"), "Signed up");
            for (JsonElement e : c.arr("categoryIds")) {
                u.mCategories.add(e.getAsInt());
            }
            if (type == FACEBOOK || type == TWITTER) {
                link(u, type, c.num("socialNetworkId"), null);
            }
            return text(mData.newToken(u));
        });
        on("UserService/Merge", c -> {
            final User u = c.me();
            final int type = (int) c.num("type");
            final long social = c.num("userId");
            final String security = c.str("securityToken");
            if (type != FACEBOOK && type != TWITTER && type != FOURSQUARE) {
                throw fail("This network can't be linked");
            }
            if (type == FOURSQUARE && !Long.valueOf(social).equals(mData.mFoursquareTokens.get(security))) {
                throw fail("The Foursquare sign-in is not valid");
            }
            for (User x : mData.mUsers.values()) {
                if (x != u && socialId(x, type) == social) {
                    throw fail("This " + network(type) + " account is linked to another user");
                }
            }
            final boolean first = socialId(u, type) == -1;
            link(u, type, social, security);
            if (first) {
                c.mCount = mData.coins("merge");
                mData.award(u, c.mCount, "Linked " + network(type));
            }
            return text(network(type) + " account linked");
        });
        on("UserService/DeAuthenticate", c -> {
            c.me();
            mData.mTokens.remove(c.mToken);
            return text("Logged out");
        });
        on("UserService/ValidateUniqueUsername", c -> {
            final String name = c.str("username");
            final JsonArray free = new JsonArray();
            for (int i = 1; mData.userByName(name) != null && free.size() < 3; i++) {
                if (mData.userByName(name + i) == null) {
                    free.add(name + i);
                }
            }
            if (free.size() > 0) {
                throw new Failure(-1, "The user name " + name + " is taken", free);
            }
            return free;
        });
        on("UserService/ValidateUniqueEmail", c -> {
            if (userByEmail(c.str("email")) != null) {
                throw fail("The e-mail " + c.str("email") + " is already registered");
            }
            return text("The e-mail is free");
        });
        on("UserService/RequestPasswordReset", c -> {
            if (userByEmail(c.str("email")) == null) {
                throw fail("No account has the e-mail " + c.str("email"));
            }
            return text("We sent a password reset e-mail to " + c.str("email"));
        });
        on("UserService/Following", c -> c.page(users(user(c.num("userId")).mFollowing, c.mUser), "Objects"));
        on("UserService/Followers", c -> c.page(rows(mData.followers(user(c.num("userId")).mId), c.mUser), "Objects"));
        on("UserService/GetByToken", c -> mData.user(c.me(), c.mUser));
        on("UserService/Get", c -> mData.user(user(c.num("userId")), c.mUser));
        on("UserService/Invite", c -> {
            c.mCount = mData.coins("invite");
            mData.award(c.me(), c.mCount, "Invited a friend");
            return text("Invitation sent");
        });
        on("UserService/Follow", c -> {
            final User u = c.me(), other = user(c.num("userId"));
            if (u == other) {
                throw fail("You can't follow yourself");
            }
            if (u.mFollowing.add(other.mId)) {
                mData.notify(other.mId, u, StubData.NOTE_FOLLOW, u.mId, u.mUserName, u.mUserName + " follows you", null);
                mData.awardBadges(other);
            }
            return text("You follow " + other.mUserName);
        });
        on("UserService/UnFollow", c -> {
            final User other = user(c.num("userId"));
            c.me().mFollowing.remove(other.mId);
            return text("You no longer follow " + other.mUserName);
        });
        on("UserService/ChangePassword", c -> {
            final User u = c.me();
            final String password = c.str("newPassword");
            if (u.mPassword == null || !u.mPassword.equals(c.str("existingPassword"))) {
                throw fail("The current password is wrong");
            }
            if (password == null || password.isEmpty()) {
                throw fail("Please choose a new password");
            }
            u.mPassword = password;
            return text("Password changed");
        });
        on("UserService/UpdateProfile", c -> {
            final User u = c.me();
            final JsonObject p = c.mBody.getAsJsonObject("userProfile");
            final String name = StubData.str(p, "userName");
            if (name != null && mData.userByName(name) != null && mData.userByName(name) != u) {
                throw fail("The user name " + name + " is taken");
            }
            u.mUserName = name != null ? name : u.mUserName;
            u.mFirstName = StubData.str(p, "firstName");
            u.mLastName = StubData.str(p, "lastName");
            u.mEmail = StubData.str(p, "email");
            u.mBirthDate = StubData.parseDate(StubData.str(p, "birthDate"));
            u.mZipCode = StubData.str(p, "zipCode");
            u.mGender = StubData.str(p, "gender");
            u.mImage = StubData.str(p, "image");
            u.mDescription = StubData.str(p, "description");
            u.mWebSite = StubData.str(p, "webSite");
            if (p.has("categories")) {
                u.mCategories.clear();
                StubData.arr(p, "categories").forEach(e -> u.mCategories.add(e.getAsJsonObject().get("Id").getAsInt()));
            }
            if (p.has("favoriteBrands")) {
                final JsonArray a = StubData.arr(p, "favoriteBrands");
                for (int i = 0; i < u.mFavorites.length; i++) {
                    u.mFavorites[i] = i < a.size() && a.get(i).isJsonObject() ? a.get(i).getAsJsonObject().get("Id").getAsLong() : null;
                }
            }
            u.mSocial = p.has("socialMediaNetworks") ? StubData.arr(p, "socialMediaNetworks") : u.mSocial;
            u.mNotificationPrefs = p.has("notificationPreferences") ? StubData.arr(p, "notificationPreferences") : u.mNotificationPrefs;
            return text("Profile saved");
        });
        on("UserService/GetUsers", c -> {
            final User me = c.me();
            final int type = (int) c.num("type");
            final String q = c.str("searchToken");
            final List<JsonObject> out = new ArrayList<>();
            for (User x : mData.mUsers.values()) {
                if (x != me && (type < FACEBOOK || socialId(x, type) != -1) && matches(q, x.mUserName, x.mFirstName, x.mLastName)) {
                    out.add(mData.user(x, me));
                }
            }
            return c.page(out, "Objects");
        });
        on("UserService/GetUsersFromAddressBook", c -> {
            final List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : c.arr("emails")) {
                final User x = userByEmail(e.getAsString());
                if (x != null && x != c.me()) {
                    out.add(mData.user(x, c.mUser));
                }
            }
            return c.page(out, "Objects");
        });
        on("UserService/ReportUser", c -> {
            c.me().mReported.add(user(c.num("blockedUserId")).mId);
            return text("Thank you: the user was reported");
        });
        on("UserService/BlockUser", c -> {
            final User other = user(c.num("blockedUserId"));
            c.me().mBlocked.add(other.mId);
            return text(other.mUserName + " is blocked");
        });
        on("UserService/UnBlockUser", c -> {
            final User other = user(c.num("blockedUserId"));
            c.me().mBlocked.remove(other.mId);
            return text(other.mUserName + " is no longer blocked");
        });
        on("UserService/GetAbbrev", c -> {
            final User u = c.me();
            final JsonArray networks = new JsonArray();
            for (int type : new int[] {FACEBOOK, TWITTER, FOURSQUARE}) {
                final JsonObject n = new JsonObject();
                n.addProperty("networkType", type);
                n.addProperty("url", socialId(u, type) == -1 ? null : NETWORKS[type].toLowerCase() + "/" + socialId(u, type));
                n.addProperty("shareCoinConunt", mData.coins("share"));
                networks.add(n);
            }
            final JsonObject o = new JsonObject();
            o.add("socialMediaNetworks", networks);
            return o;
        });
    }

    // ---- PostService

    private void posts() {
        on("PostService/GetHomeFeed", c -> {
            final User v = c.mUser;
            // filter: the app's ExploreFilter ordinal; All (0) mixes every kind, the others keep one.
            final int filter = (int) c.num("filter");
            final List<JsonObject> posts = posts(p -> v == null || p.mUserId == v.mId || v.mFollowing.contains(p.mUserId)
                    || p.mBrands.stream().anyMatch(v.mBrands::contains)
                    || mData.categoriesOf(p).stream().anyMatch(v.mCategories::contains), v);
            final List<JsonObject> feed = filter > 0 && filter < FILTER_KINDS.length ? posts : mix(posts, slivers(v, null));
            if (feed == posts) {
                feed.addAll(slivers(v, null));
                feed.removeIf(o -> !FILTER_KINDS[filter].contains(o.get("EntityKey").getAsString() + ","));
            }
            final JsonObject page = c.page(feed, "Feeds");
            page.addProperty("CountNewFeeds", 0);
            return page;
        });
        on("PostService/GetExploreFeed", c -> {
            final int cat = (int) c.num("categoryId");
            final JsonObject page = c.page(mix(posts(p -> cat == 0 || mData.categoriesOf(p).contains(cat), c.mUser),
                    slivers(c.mUser, cat == 0 ? null : cat)), "Feeds");
            page.addProperty("CountNewFeeds", 0);
            return page;
        });
        on("PostService/Share", c -> {
            final User u = c.me();
            final Post p = post(c.num("postId"));
            final int type = (int) c.num("type");
            if (type != FACEBOOK && type != TWITTER) {
                throw fail("Yaps can be shared on Facebook or Twitter");
            }
            if (socialId(u, type) == -1) {
                throw fail("Link your " + network(type) + " account first");
            }
            if (u.mShares.add(p.mId + ":" + type)) {
                c.mCount = mData.coins("share");
                mData.award(u, c.mCount, "Shared a yap on " + network(type));
            }
            c.mMessage = "Shared on " + network(type);
            return text(c.mMessage);
        });
        on("PostService/GetStories", c -> c.page(stories(s -> c.mUser == null || s.mUserId == c.mUser.mId, c.mUser), "Objects"));
        on("PostService/GetStoriesByPost", c -> {
            final Post p = post(c.num("postId"));
            return list(stories(s -> s.mPosts.contains(p.mId), c.mUser));
        });
        on("PostService/GetStoriesByBrand", c -> {
            final long brand = brand(c.num("brandId"));
            return c.page(stories(s -> s.mPosts.stream().anyMatch(id -> mData.mPosts.containsKey(id)
                    && mData.mPosts.get(id).mBrands.contains(brand)), c.mUser), "Objects");
        });
        on("PostService/GetStoriesByUser", c -> {
            final long user = user(c.num("userId")).mId;
            return c.page(stories(s -> s.mUserId == user, c.mUser), "Objects");
        });
        on("PostService/GetByMission", c -> c.page(posts(p -> p.mMissionId == c.num("missionId"), c.mUser), "Objects"));
        on("PostService/GetByLocation", c -> c.page(posts(p -> p.mLocation != null
                && StubData.str(p.mLocation, "locationId").equals(c.str("locationId")), c.mUser), "Objects"));
        on("PostService/GetByHashTag", c -> {
            final long tag = c.num("hashTagId");
            return c.page(posts(p -> p.mText != null && mData.mHashtags.entrySet().stream().anyMatch(e -> e.getValue() == tag
                    && p.mText.toLowerCase().matches("(?s).*#" + e.getKey() + "\\b.*")), c.mUser), "Objects");
        });
        on("PostService/GetByUser", c -> c.page(posts(p -> p.mUserId == c.num("userId"), c.mUser), "Objects"));
        on("PostService/GetByCategory", c -> c.page(posts(p -> c.num("categoryId") == 0 || mData.categoriesOf(p).contains((int) c.num("categoryId")), c.mUser), "Objects"));
        on("PostService/GetByBrand", c -> c.page(posts(p -> p.mBrands.contains(c.num("brandId")), c.mUser), "Objects"));
        on("PostService/Get", c -> mData.post(post(c.num("postId")), c.mUser));
        on("PostService/Delete", c -> {
            final User u = c.me();
            final long id = c.num("postId");
            if (mData.mStories.containsKey(id)) {
                own(u, mData.mStories.get(id).mUserId);
                mData.mStories.remove(id);
                return text("Story deleted");
            }
            own(u, post(id).mUserId);
            mData.mPosts.values().removeIf(p -> p.mId == id || p.mParentId == id);
            mData.mStories.values().forEach(s -> s.mPosts.remove(id));
            return text("Yap deleted");
        });
        on("PostService/GetByStory", c -> {
            final JsonArray out = new JsonArray();
            for (long id : story(c.num("storyId")).mPosts) {
                out.add(mData.post(post(id), c.mUser));
            }
            return out;
        });
        on("PostService/SetMood", c -> {
            final User u = c.me();
            final Post p = post(c.num("postId"));
            if (setMood(p.mMoods, u, (int) c.num("moodId"))) {
                mData.notify(p.mUserId, u, StubData.NOTE_MOOD, p.mId, p.mText, u.mUserName + " has a mood on your yap", p.mText);
            }
            return text("Mood saved");
        });
        on("PostService/SetMoodForStory", c -> {
            setMood(story(c.num("storyId")).mMoods, c.me(), (int) c.num("moodId"));
            return text("Mood saved");
        });
        on("PostService/Create", c -> {
            final User u = c.me();
            final JsonArray images = c.arr("imageIds");
            c.arr("images").forEach(e -> images.add(e.getAsJsonObject().get("ImageId")));
            final long videoId = c.num("videoId");
            final String text = c.str("postText", "text");
            if ((text == null || text.trim().isEmpty()) && images.size() == 0 && videoId <= 0) {
                throw fail("A yap needs some text, a photo or a video");
            }
            final long mission = c.num("missionId");
            int coins = mData.coins("post");
            if (mData.mMissions.containsKey(mission) && !mData.missionDone(u, mission)) {
                coins += mData.mMissions.get(mission).get("CoinValue").getAsInt();
            }
            final List<JsonObject> files = new ArrayList<>();
            for (JsonElement e : images) {
                files.add(file(upload(e.getAsLong(), u).mName, null));
            }
            if (videoId > 0) {
                final Upload video = upload(videoId, u);
                files.add(file(video.mThumb, video.mName));
            }
            final Post p = mData.newPost(u, c.mBody);
            p.mFiles.addAll(files);
            for (JsonElement e : c.arr("storyIds")) {
                final Story s = story(e.getAsLong());
                if (s.mUserId == u.mId && !s.mPosts.contains(p.mId)) {
                    s.mPosts.add(p.mId);
                }
            }
            for (JsonElement e : c.arr("socialIds")) {
                if (socialId(u, e.getAsInt()) != -1 && u.mShares.add(p.mId + ":" + e.getAsInt())) {
                    coins += mData.coins("share");
                }
            }
            mData.award(u, coins, "Posted a yap");
            mData.awardBadges(u);
            c.mCount = coins;
            return created(p.mId, coins);
        });
        on("PostService/CreateRepost", c -> {
            final User u = c.me();
            Post parent = post(c.num("postId", "parentId"));
            parent = parent.mParentId != 0 && mData.mPosts.containsKey(parent.mParentId) ? mData.mPosts.get(parent.mParentId) : parent;
            if (parent.mUserId == u.mId) {
                throw fail("You can't re-yap your own yap");
            }
            final JsonObject body = c.mBody.deepCopy();
            body.remove("missionId");
            final Post p = mData.newPost(u, body);
            p.mParentId = parent.mId;
            mData.notify(parent.mUserId, u, StubData.NOTE_REYAP, parent.mId, parent.mText, u.mUserName + " re-yapped your yap", parent.mText);
            c.mCount = mData.coins("post");
            mData.award(u, c.mCount, "Re-yapped a yap");
            mData.awardBadges(u);
            return created(p.mId, c.mCount);
        });
        on("PostService/CreateStoryWithPost", c -> {
            final Post p = post(c.num("postId"));
            final Story s = mData.newStory(c.me(), title(c.str("title")));
            s.mPosts.add(p.mId);
            return created(s.mId, 0);
        });
        on("PostService/CreateStory", c -> created(mData.newStory(c.me(), title(c.str("title"))).mId, 0));
        on("PostService/UpdateStory", c -> {
            final Story s = story(c.num("postId"));
            own(c.me(), s.mUserId);
            s.mTitle = title(c.str("storyTitle"));
            return text("Story renamed");
        });
        on("PostService/AddToStory", c -> {
            final Post p = post(c.num("postId"));
            for (JsonElement e : c.arr("storyIds")) {
                final Story s = story(e.getAsLong());
                own(c.me(), s.mUserId);
                if (!s.mPosts.contains(p.mId)) {
                    s.mPosts.add(p.mId);
                }
            }
            return text("Added to the story");
        });
        on("PostService/RemoveFromStory", c -> {
            final Post p = post(c.num("postId"));
            for (JsonElement e : c.arr("storyIds")) {
                final Story s = story(e.getAsLong());
                own(c.me(), s.mUserId);
                s.mPosts.remove(p.mId);
            }
            return text("Removed from the story");
        });
        on("PostService/Comment", c -> {
            final User u = c.me();
            final Post p = post(c.num("postId"));
            p.mComments.add(comment(c, u));
            mData.notify(p.mUserId, u, StubData.NOTE_COMMENT, p.mId, p.mText, u.mUserName + " commented on your yap", c.str("text"));
            mData.awardBadges(u);
            return mData.post(p, u);
        });
        on("PostService/CommentForStory", c -> {
            final User u = c.me();
            final Story s = story(c.num("storyId"));
            s.mComments.add(comment(c, u));
            mData.awardBadges(u);
            return mData.story(s, u);
        });
        on("PostService/GetRePosters", c -> {
            final List<JsonObject> out = new ArrayList<>();
            mData.reYaps(post(c.num("postId")).mId).forEach(p -> out.add(mData.user(mData.mUsers.get(p.mUserId), c.mUser)));
            return c.page(out, "Objects");
        });
        on("PostService/GetShareDefaults", c -> mData.mSeed.get("share"));
        on("PostService/GetVideoSettings", c -> mData.mSeed.get("videoSettings"));
    }

    // ---- BrandService, CategoryService

    private void brandsAndCategories() {
        on("BrandService/Get", c -> mData.brand(brand(c.num("brandId")), c.mUser));
        on("BrandService/Favorite", c -> {
            final User u = c.me();
            final int slot = slot(c.num("position"));
            final JsonElement id = c.mBody.get("brandId");
            if (id == null || id.isJsonNull()) {
                u.mFavorites[slot] = null;
                return text("Favourite removed");
            }
            final long brand = brand(id.getAsLong());
            boolean known = false;
            for (int i = 0; i < u.mFavorites.length; i++) {
                known |= Long.valueOf(brand).equals(u.mFavorites[i]);
                u.mFavorites[i] = Long.valueOf(brand).equals(u.mFavorites[i]) ? null : u.mFavorites[i];
            }
            u.mFavorites[slot] = brand;
            if (!known) {
                c.mCount = mData.coins("favorite");
                mData.award(u, c.mCount, "Picked a favourite brand");
            }
            return text(mData.mBrands.get(brand).get("Name").getAsString() + " is a favourite");
        });
        on("BrandService/UnFavorite", c -> {
            c.me().mFavorites[slot(c.num("position"))] = null;
            return text("Favourite removed");
        });
        on("BrandService/FavoriteBrand", c -> {
            final User u = c.me();
            final JsonArray ids = c.arr("brandId");
            for (int i = 0; i < u.mFavorites.length; i++) {
                u.mFavorites[i] = i < ids.size() ? brand(ids.get(i).getAsLong()) : null;
            }
            return text("Favourites saved");
        });
        on("BrandService/Follow", c -> {
            c.me().mBrands.add(brand(c.num("brandId")));
            return text("Brand followed");
        });
        on("BrandService/UnFollow", c -> {
            c.me().mBrands.remove(brand(c.num("brandId")));
            return text("Brand unfollowed");
        });
        on("BrandService/GetFollowers", c -> {
            final long brand = brand(c.num("brandId"));
            final List<User> out = new ArrayList<>();
            mData.mUsers.values().stream().filter(u -> u.mBrands.contains(brand)).forEach(out::add);
            return c.page(rows(out, c.mUser), "Objects");
        });
        on("BrandService/GetForUser", c -> {
            final JsonArray out = new JsonArray();
            user(c.num("userId")).mBrands.forEach(b -> out.add(mData.brand(b, c.mUser)));
            return out;
        });
        on("BrandService/GetForCategory", c -> {
            final int cat = c.num("categoryId") == 0 ? 0 : category(c.num("categoryId"));
            final List<JsonObject> out = new ArrayList<>();
            mData.mBrands.keySet().stream().filter(b -> cat == 0 || mData.mBrands.get(b).get("CategoryId").getAsInt() == cat)
                    .forEach(b -> out.add(mData.brand(b, c.mUser)));
            return c.page(out, "Objects");
        });
        on("CategoryService/Get", c -> {
            final List<JsonObject> out = new ArrayList<>();
            mData.mCategories.keySet().forEach(id -> out.add(mData.category(id, c.mUser)));
            return c.page(out, "Objects");
        });
        on("CategoryService/FollowMany", c -> {
            final User u = c.me();
            c.arr("categoryIds").forEach(e -> u.mCategories.add(category(e.getAsLong())));
            return text("Categories followed");
        });
        on("CategoryService/GetById", c -> {
            final JsonArray out = new JsonArray();
            out.add(mData.category(category(c.num("catId")), c.mUser));
            return out;
        });
        on("CategoryService/GetFollowers", c -> {
            final int cat = category(c.num("categoryId"));
            final List<User> out = new ArrayList<>();
            mData.mUsers.values().stream().filter(u -> u.mCategories.contains(cat)).forEach(out::add);
            return c.page(rows(out, c.mUser), "Objects");
        });
        on("CategoryService/GetFeaturedUsersForCategory", c -> {
            final int cat = c.num("categoryId") == 0 ? 0 : category(c.num("categoryId"));
            final List<User> out = new ArrayList<>();
            mData.mUsers.values().stream().filter(u -> cat == 0 ? !u.mExpertCategories.isEmpty() : u.mExpertCategories.contains(cat)).forEach(out::add);
            return c.page(rows(out, c.mUser), "Objects");
        });
        on("CategoryService/Follow", c -> {
            c.me().mCategories.add(category(c.num("categoryId")));
            return text("Category followed");
        });
        on("CategoryService/UnFollow", c -> {
            c.me().mCategories.remove(category(c.num("categoryId")));
            return text("Category unfollowed");
        });
    }

    // ---- ImageService, VideoService, LocationService, MissionService, NotificationService, PromotionService

    private void others() {
        on("Upload/Image", c -> {
            final User u = c.me();
            if (c.mFile == null || c.mFile.length == 0) {
                throw fail("No image was sent");
            }
            final Upload image = mData.newUpload(u, c.mFile, "jpg", "image/jpeg");
            if (c.num("imageType") == 1) {
                u.mImage = mData.mBase + "/uploads/" + image.mName;
            }
            final JsonObject o = new JsonObject();
            o.addProperty("Success", true);
            o.addProperty("ImageId", image.mId);
            o.addProperty("ImageUrl", mData.mBase + "/uploads/" + image.mName);
            return o;
        });
        on("Upload/Video", c -> {
            final User u = c.me();
            if (c.mFile == null || c.mFile.length == 0) {
                throw fail("No video was sent");
            }
            final Upload video = mData.newUpload(u, c.mFile, "mp4", "video/mp4");
            final Upload thumb = mData.newUpload(u, StubServer.png(320, 240, Color.DARK_GRAY), "png", "image/png");
            video.mThumb = thumb.mName;
            final JsonObject o = new JsonObject();
            o.addProperty("Success", true);
            o.addProperty("VideoId", video.mId);
            o.addProperty("VideoUrl", mData.mBase + "/" + StubData.VIDEO_BUCKET + "/" + video.mName);
            o.addProperty("ThumbId", thumb.mId);
            o.addProperty("ThumbUrl", mData.mBase + "/uploads/" + thumb.mName);
            return o;
        });
        on("ImageService/Delete", c -> {
            mData.mUploads.remove(upload(c.num("imageId"), c.me()).mName);
            return text("Image deleted");
        });
        on("VideoService/Delete", c -> {
            final Upload video = upload(c.num("videoId"), c.me());
            mData.mUploads.remove(video.mName);
            mData.mUploads.remove(video.mThumb);
            return text("Video deleted");
        });
        on("LocationService/GetByLatLong", c -> {
            final double lat = Math.toRadians(Double.parseDouble(c.str("latitude"))), lon = Math.toRadians(Double.parseDouble(c.str("longitude")));
            final List<JsonObject> out = new ArrayList<>();
            for (JsonElement e : mData.mSeed.getAsJsonArray("locations")) {
                final JsonObject l = e.getAsJsonObject().deepCopy();
                final double la = Math.toRadians(l.get("Latitude").getAsDouble()), lo = Math.toRadians(l.get("Longitude").getAsDouble());
                l.addProperty("Distance", Math.round(6371000 * Math.acos(Math.min(1, Math.sin(lat) * Math.sin(la)
                        + Math.cos(lat) * Math.cos(la) * Math.cos(lon - lo)))));
                if (matches(c.str("query"), l.get("Name").getAsString(), l.get("Address").getAsString())) {
                    out.add(l);
                }
            }
            out.sort(Comparator.comparingDouble(l -> l.get("Distance").getAsDouble()));
            return list(out);
        });
        on("MissionService/Feed", c -> {
            final JsonObject o = new JsonObject();
            for (String kind : new String[] {"Featured", "Trending", "Promo"}) {
                o.add(kind, list(missions(m -> m.has(kind) && !m.get(kind).isJsonNull() && m.get(kind).getAsInt() > 0, c.mUser)));
            }
            final List<JsonObject> all = missions(m -> true, c.mUser);
            all.sort(Comparator.comparingLong(m -> -m.get("Id").getAsLong()));
            o.add("New", list(all.subList(0, Math.min(5, all.size()))));
            return o;
        });
        on("MissionService/Get", c -> mData.mission(mission(c.num("missionId")), c.mUser));
        on("MissionService/GetForBrand", c -> c.page(missions(m -> m.get("BrandId").getAsLong() == c.num("brandId"), c.mUser), "Objects"));
        on("MissionService/GetForCategory", c -> c.page(missions(m -> m.get("CategoryID").getAsLong() == c.num("categoryId"), c.mUser), "Objects"));
        on("NotificationService/Get", c -> {
            final User u = c.me();
            final List<JsonObject> out = new ArrayList<>();
            int unseen = 0;
            for (int i = mData.mNotes.size() - 1; i >= 0; i--) {
                final Note n = mData.mNotes.get(i);
                if (n.mTo == u.mId) {
                    out.add(mData.note(n));
                    unseen += n.mSeen ? 0 : 1;
                }
            }
            final JsonObject page = c.page(out, "Notifications");
            page.addProperty("UnseenCount", unseen);
            return page;
        });
        on("NotificationService/GetNotificationTypes", c -> mData.mSeed.get("notificationTypes"));
        on("NotificationService/MarkAllSeen", c -> {
            final User u = c.me();
            mData.mNotes.stream().filter(n -> n.mTo == u.mId).forEach(n -> n.mSeen = true);
            return text("All seen");
        });
        on("NotificationService/MarkSeen", c -> {
            final User u = c.me();
            final Note note = mData.mNotes.stream().filter(n -> n.mTo == u.mId && n.mId == c.num("notificationId")).findFirst()
                    .orElseThrow(() -> fail("No such notification"));
            note.mSeen = true;
            return text("Seen");
        });
        on("PromotionService/Redeem", c -> {
            final User u = c.me();
            final String code = c.str("promoCode") == null ? "" : c.str("promoCode").trim().toUpperCase();
            final JsonElement coins = mData.mSeed.getAsJsonObject("promoCodes").get(code);
            if (coins == null) {
                throw fail("The promo code " + code + " is not valid");
            }
            if (!u.mPromos.add(code)) {
                throw fail("You already used the promo code " + code);
            }
            c.mCount = coins.getAsInt();
            mData.award(u, c.mCount, "Promo code " + code);
            return text("You got " + c.mCount + " coins!");
        });
    }

    // ---- RewardService

    private void rewards() {
        on("RewardService/GetBadgesForUser", c -> {
            final User owner = user(c.num("userId"));
            final JsonArray out = new JsonArray();
            mData.mBadges.keySet().forEach(id -> out.add(mData.badge(id, owner)));
            return out;
        });
        on("RewardService/GetBadge", c -> {
            if (!mData.mBadges.containsKey(c.num("badgeId"))) {
                throw fail("No such badge");
            }
            return mData.badge(c.num("badgeId"), c.mUser);
        });
        on("RewardService/GetOfferTypes", c -> {
            final List<JsonObject> out = new ArrayList<>();
            mData.mOfferTypes.values().forEach(t -> {
                final JsonObject o = t.deepCopy();
                o.addProperty("EntityKey", "OfferType");
                out.add(o);
            });
            return c.page(out, "Objects");
        });
        on("RewardService/GetOffers", c -> c.page(offers(c, -1), "Objects"));
        on("RewardService/GetOffersByCategory", c -> c.page(offers(c, category(c.num("categoryId"))), "Objects"));
        on("RewardService/GetDailyBonusForUser", c -> mData.dailyBonus(user(c.num("userId"))));
        on("RewardService/ClaimDailyBonus", c -> {
            final User u = c.me();
            final JsonObject bonus = mData.dailyBonus(u);
            if (bonus.get("claimed").getAsBoolean()) {
                throw fail("Today's bonus is already claimed: come back tomorrow");
            }
            final int day = bonus.get("Day").getAsInt();
            u.mBonusStreak = LocalDate.now().minusDays(1).equals(u.mBonusLast) ? u.mBonusStreak + 1 : 1;
            u.mBonusLast = LocalDate.now();
            c.mCount = bonus.get("Level" + day + "Award").getAsInt();
            mData.award(u, c.mCount, "Daily bonus, day " + day);
            c.mMessage = "You got " + c.mCount + " coins: day " + day + " of your daily bonus";
            return mData.dailyBonus(u);
        });
        on("RewardService/GetInviteReward", c -> text("Earn " + mData.coins("invite") + " coins for each friend you invite"));
        on("RewardService/RedeemOffer", c -> {
            final User u = c.me();
            final JsonObject offer = mData.mOffers.get(c.num("offerId"));
            if (offer == null) {
                throw fail("No such offer");
            }
            final int cost = offer.get("Cost").getAsInt();
            if (u.mCoins < cost) {
                throw fail("Not enough coins: this offer costs " + cost + " and you have " + u.mCoins);
            }
            mData.award(u, -cost, "Redeemed " + offer.get("Name").getAsString());
            final JsonObject r = new JsonObject();
            r.addProperty("redeemId", mData.nextId());
            r.addProperty("offerId", offer.get("Id").getAsLong());
            r.addProperty("offerName", offer.get("Name").getAsString());
            r.addProperty("cost", cost);
            r.addProperty("code", "ZB-" + Long.toString(r.get("redeemId").getAsLong() * 7919 + 100000, 36).toUpperCase());
            r.addProperty("totalCoins", u.mCoins);
            u.mRedeems.add(r);
            c.mMessage = "You redeemed " + r.get("offerName").getAsString() + ": your code is " + r.get("code").getAsString();
            return r;
        });
    }

    private List<JsonObject> offers(Call c, int category) {
        final long type = c.num("offerType");
        if (!mData.mOfferTypes.containsKey(type)) {
            throw fail("No such offer type");
        }
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : mData.mOffers.values()) {
            if (o.get("OfferTypeId").getAsLong() == type && (category < 0 || o.get("CategoryId").getAsInt() == category)) {
                final JsonObject item = o.deepCopy();
                item.addProperty("EntityKey", "Offer");
                out.add(item);
            }
        }
        return out;
    }

    // ---- SearchService

    private void search() {
        on("SearchService/Typeahead", c -> {
            final String s = c.str("search") == null ? "" : c.str("search");
            final String q = s.replaceFirst("^[@#]", "");
            final JsonArray out = new JsonArray();
            if (!s.startsWith("@")) {
                mData.mHashtags.forEach((tag, id) -> typeahead(out, q, tag, id, "Hashtag"));
            }
            if (!s.startsWith("#")) {
                mData.mUsers.values().forEach(u -> typeahead(out, q, u.mUserName, u.mId, "User"));
                mData.mBrands.values().forEach(b -> typeahead(out, q, b.get("Name").getAsString(), b.get("Id").getAsLong(), "Brand"));
                mData.mCategories.values().forEach(k -> typeahead(out, q, k.get("Name").getAsString(), k.get("Id").getAsLong(), "Category"));
            }
            return out;
        });
        on("SearchService/Missions", c -> {
            final String[] kinds = {null, "Trending", "Promo", "Featured", null};
            final int type = (int) c.num("type");
            final List<JsonObject> found = missions(m -> matches(c.str("search"), m.get("Name").getAsString(), m.get("Text").getAsString())
                    && (kinds[type] == null || m.has(kinds[type]) && m.get(kinds[type]).getAsInt() > 0), c.mUser);
            if (type == 4) {
                found.sort(Comparator.comparingLong(m -> -m.get("Id").getAsLong()));
            }
            final List<JsonObject> out = new ArrayList<>();
            found.forEach(m -> out.add(searchMission(m)));
            return c.page(out, "Objects");
        });
        on("SearchService/User", c -> {
            final List<JsonObject> found = new ArrayList<>();
            mData.mUsers.values().stream().filter(u -> matches(c.str("search"), u.mUserName, u.mFirstName, u.mLastName))
                    .forEach(u -> found.add(mData.userRow(u, c.mUser)));
            return c.page(found, "Objects");
        });
        on("SearchService/PostsAndStories", c -> c.page(postsAndStories(c), "Objects"));
        on("SearchService/BrandsAndCategories", c -> c.page(brandsAndCategories(c), "Objects"));
        on("SearchService/Brand", c -> {
            final List<JsonObject> out = new ArrayList<>();
            mData.mBrands.keySet().stream().filter(b -> matches(c.str("search"), mData.mBrands.get(b).get("Name").getAsString()))
                    .forEach(b -> out.add(mData.brand(b, c.mUser)));
            return c.page(out, "Objects");
        });
        on("SearchService/Content", c -> {
            final JsonObject o = new JsonObject();
            final List<JsonObject> missions = new ArrayList<>();
            missions(m -> matches(c.str("search"), m.get("Name").getAsString(), m.get("Text").getAsString()), c.mUser)
                    .forEach(m -> missions.add(searchMission(m)));
            final List<JsonObject> brands = brandsAndCategories(c), posts = postsAndStories(c), users = new ArrayList<>();
            for (User u : mData.mUsers.values()) {
                if (matches(c.str("search"), u.mUserName, u.mFirstName, u.mLastName)) {
                    final JsonObject r = new JsonObject();
                    r.addProperty("Id", u.mId);
                    r.addProperty("UserName", u.mUserName);
                    r.addProperty("Image", u.mImage);
                    r.addProperty("FirstName", u.mFirstName);
                    r.addProperty("LastName", u.mLastName);
                    r.addProperty("IsFollowedByUser", c.mUser != null && c.mUser.mFollowing.contains(u.mId));
                    r.addProperty("IsFavoritedByUser", false);
                    users.add(r);
                }
            }
            section(o, "Missions", "SearchMissions", missions);
            section(o, "BrandsCategories", "SearchBrandsCategories", brands);
            section(o, "Users", "SearchUsers", users);
            section(o, "Posts", "SearchPosts", posts);
            return o;
        });
    }

    private static void section(JsonObject o, String total, String key, List<JsonObject> items) {
        o.add(key, list(items.subList(0, Math.min(3, items.size()))));
        o.addProperty("Total" + total, items.size());
    }

    private static void typeahead(JsonArray out, String q, String name, long id, String key) {
        if (out.size() < 10 && matches(q, name)) {
            final JsonObject o = new JsonObject();
            o.addProperty("Name", name);
            o.addProperty("Id", id);
            o.addProperty("EntityKey", key);
            out.add(o);
        }
    }

    private static JsonObject searchMission(JsonObject m) {
        final JsonObject o = new JsonObject();
        o.add("Id", m.get("Id"));
        o.add("Image", m.get("Thumbnail"));
        o.add("Tag", m.get("Tag"));
        o.add("Name", m.get("Name"));
        o.add("Descrition", m.get("ShortText"));
        return o;
    }

    private List<JsonObject> postsAndStories(Call c) {
        final List<JsonObject> out = new ArrayList<>();
        for (Post p : mData.mPosts.descendingMap().values()) {
            if (matches(c.str("search"), p.mText)) {
                out.add(searchPost("Post", p.mId, p.mUserId, p.mText, p.mCreated, p.mFiles));
            }
        }
        for (Story s : mData.mStories.descendingMap().values()) {
            if (matches(c.str("search"), s.mTitle)) {
                final List<JsonObject> files = new ArrayList<>();
                s.mPosts.stream().filter(mData.mPosts::containsKey).forEach(id -> files.addAll(mData.mPosts.get(id).mFiles));
                out.add(searchPost("Story", s.mId, s.mUserId, s.mTitle, s.mCreated, files));
            }
        }
        return out;
    }

    private JsonObject searchPost(String key, long id, long userId, String text, long created, List<JsonObject> files) {
        final User u = mData.mUsers.get(userId);
        final JsonObject o = new JsonObject();
        o.addProperty("EntityKey", key);
        o.addProperty("Id", id);
        o.addProperty("UserId", userId);
        o.addProperty("UserImage", u.mImage);
        o.addProperty("Username", u.mUserName);
        o.addProperty("Text", text);
        o.addProperty("Created", StubData.date(created));
        o.add("PostFiles", list(files));
        return o;
    }

    private List<JsonObject> brandsAndCategories(Call c) {
        final User v = c.mUser;
        final List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : mData.mBrands.values()) {
            if (matches(c.str("search"), b.get("Name").getAsString(), b.get("TwitterHandle").getAsString())) {
                final long id = b.get("Id").getAsLong();
                boolean favorite = false;
                for (Long f : v == null ? new Long[0] : v.mFavorites) {
                    favorite |= Long.valueOf(id).equals(f);
                }
                out.add(searchRow("Brand", id, b.get("Name"), b.get("Image"), b.get("TwitterHandle"), favorite,
                        v != null && v.mBrands.contains(id)));
            }
        }
        for (JsonObject k : mData.mCategories.values()) {
            if (matches(c.str("search"), k.get("Name").getAsString())) {
                final int id = k.get("Id").getAsInt();
                out.add(searchRow("Category", id, k.get("Name"), k.get("Thumbnail"), k.get("Name"), false,
                        v != null && v.mCategories.contains(id)));
            }
        }
        return out;
    }

    private static JsonObject searchRow(String key, long id, JsonElement name, JsonElement image, JsonElement handle,
            boolean favorite, boolean followed) {
        final JsonObject o = new JsonObject();
        o.addProperty("EntityKey", key);
        o.addProperty("Id", id);
        o.add("Name", name);
        o.add("Image", image);
        o.add("Handle", handle);
        o.addProperty("IsFavoritedByUser", favorite);
        o.addProperty("IsFollowedByUser", followed);
        return o;
    }

    // ---- lists and lookups

    /** Posts (newest first) that pass f, without those of users the viewer blocked. */
    private List<JsonObject> posts(Predicate<Post> f, User v) {
        final List<JsonObject> out = new ArrayList<>();
        for (Post p : mData.mPosts.descendingMap().values()) {
            if (f.test(p) && (v == null || !v.mBlocked.contains(p.mUserId))) {
                out.add(mData.post(p, v));
            }
        }
        return out;
    }

    private List<JsonObject> stories(Predicate<Story> f, User v) {
        final List<JsonObject> out = new ArrayList<>();
        mData.mStories.descendingMap().values().stream().filter(f).forEach(s -> out.add(mData.story(s, v)));
        return out;
    }

    private List<JsonObject> missions(Predicate<JsonObject> f, User v) {
        final List<JsonObject> out = new ArrayList<>();
        mData.mMissions.values().stream().filter(f).forEach(m -> out.add(mData.mission(m.get("Id").getAsLong(), v)));
        return out;
    }

    private List<JsonObject> users(Collection<Long> ids, User v) {
        final List<User> out = new ArrayList<>();
        ids.forEach(id -> out.add(mData.mUsers.get(id)));
        return rows(out, v);
    }

    private List<JsonObject> rows(List<User> users, User v) {
        final List<JsonObject> out = new ArrayList<>();
        users.forEach(u -> out.add(mData.user(u, v)));
        return out;
    }

    /**
     * The feed's other items, one kind after another: stories, brands, categories and missions
     * (of the category, if given), community leaders and ads; for a viewer, only what they don't
     * follow or haven't done yet.
     */
    private List<JsonObject> slivers(User v, Integer category) {
        final List<List<JsonObject>> kinds = new ArrayList<>();
        kinds.add(stories(s -> v == null || s.mUserId != v.mId, v));
        final List<JsonObject> brands = new ArrayList<>(), categories = new ArrayList<>(), leaders = new ArrayList<>(), ads = new ArrayList<>();
        mData.mBrands.keySet().stream().filter(b -> (category == null || mData.mBrands.get(b).get("CategoryId").getAsInt() == category)
                && (v == null || !v.mBrands.contains(b))).forEach(b -> brands.add(mData.brand(b, v)));
        mData.mCategories.keySet().stream().filter(k -> category == null && (v == null || !v.mCategories.contains(k)))
                .forEach(k -> categories.add(mData.category(k, v)));
        mData.mUsers.values().stream().filter(u -> u.mLeader && u != v && (v == null || !v.mFollowing.contains(u.mId))
                && (category == null || u.mExpertCategories.contains(category))).forEach(u -> leaders.add(mData.leader(u, v)));
        mData.mSeed.getAsJsonArray("ads").forEach(a -> {
            final JsonObject o = a.getAsJsonObject().deepCopy();
            o.addProperty("EntityKey", "Ad");
            ads.add(o);
        });
        kinds.add(brands);
        kinds.add(categories);
        kinds.add(missions(m -> (category == null || m.get("CategoryID").getAsInt() == category)
                && !mData.missionDone(v, m.get("Id").getAsLong()), v));
        kinds.add(leaders);
        kinds.add(ads);
        final List<JsonObject> out = new ArrayList<>();
        for (int i = 0; kinds.stream().anyMatch(k -> !k.isEmpty()); i++) {
            final List<JsonObject> kind = kinds.get(i % kinds.size());
            if (!kind.isEmpty()) {
                out.add(kind.remove(0));
            }
        }
        return out;
    }

    /** The posts with one of the extras after every few posts, while posts last. */
    private static List<JsonObject> mix(List<JsonObject> posts, List<JsonObject> extras) {
        final List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < posts.size(); i++) {
            out.add(posts.get(i));
            if ((i + 1) % SLIVER_EVERY == 0 && i / SLIVER_EVERY < extras.size()) {
                out.add(extras.get(i / SLIVER_EVERY));
            }
        }
        return out;
    }

    private User user(long id) {
        final User u = mData.mUsers.get(id);
        if (u == null) {
            throw fail("No such user");
        }
        return u;
    }

    private User userByEmail(String email) {
        return mData.mUsers.values().stream().filter(u -> u.mEmail != null && u.mEmail.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private Post post(long id) {
        final Post p = mData.mPosts.get(id);
        if (p == null) {
            throw fail("This yap doesn't exist (any more)");
        }
        return p;
    }

    private Story story(long id) {
        final Story s = mData.mStories.get(id);
        if (s == null) {
            throw fail("No such story");
        }
        return s;
    }

    private long brand(long id) {
        if (!mData.mBrands.containsKey(id)) {
            throw fail("No such brand");
        }
        return id;
    }

    private int category(long id) {
        if (!mData.mCategories.containsKey((int) id)) {
            throw fail("No such category");
        }
        return (int) id;
    }

    private long mission(long id) {
        if (!mData.mMissions.containsKey(id)) {
            throw fail("No such mission");
        }
        return id;
    }

    private Upload upload(long id, User owner) {
        for (Upload u : mData.mUploads.values()) {
            if (u.mId == id) {
                own(owner, u.mOwner);
                return u;
            }
        }
        throw fail("No such upload");
    }

    /**
     * A post file from an upload name (and a video's name, the image being its thumbnail, the
     * description the video's address).
     */
    private JsonObject file(String image, String video) {
        final JsonObject o = new JsonObject();
        o.addProperty("image", mData.mBase + "/uploads/" + image);
        o.addProperty("description", video == null ? null : mData.mBase + "/" + StubData.VIDEO_BUCKET + "/" + video);
        o.addProperty("isVideoThumbnail", video != null);
        return o;
    }

    private Comment comment(Call c, User u) {
        String image = c.str("messageImage");
        final String text = c.str("text");
        if ((text == null || text.trim().isEmpty()) && image == null) {
            throw fail("Write a comment first");
        }
        return mData.newComment(u, text, image);
    }

    /** Sets (or, for 0, takes back) u's mood; true if it is a new mood. */
    private static boolean setMood(Map<Long, Integer> moods, User u, int mood) {
        if (mood < 0 || mood > 5) {
            throw fail("No such mood");
        }
        if (mood == 0) {
            moods.remove(u.mId);
            return false;
        }
        return !Integer.valueOf(mood).equals(moods.put(u.mId, mood));
    }

    private static JsonObject created(long id, int coins) {
        final JsonObject o = new JsonObject();
        o.addProperty("CreatedPostId", id);
        o.addProperty("TotalCoinsEarned", coins);
        return o;
    }

    private static String title(String title) {
        if (title == null || title.trim().isEmpty()) {
            throw fail("A story needs a title");
        }
        return title.trim();
    }

    private static int slot(long position) {
        if (position < 0 || position > 4) {
            throw fail("There are five favourite places");
        }
        return (int) position;
    }

    private static void own(User u, long owner) {
        if (u.mId != owner) {
            throw fail("Only its owner can change this");
        }
    }

    private static long socialId(User u, int type) {
        return type == FACEBOOK ? u.mFacebookId : type == TWITTER ? u.mTwitterId : type == FOURSQUARE ? u.mFoursquareId : -1;
    }

    private static void link(User u, int type, long id, String token) {
        if (type == FACEBOOK) {
            u.mFacebookId = id;
            u.mFbToken = token;
        } else if (type == TWITTER) {
            u.mTwitterId = id;
            u.mTwToken = token;
        } else if (type == FOURSQUARE) {
            u.mFoursquareId = id;
            u.mFsToken = token;
        }
    }

    private static String network(int type) {
        return type >= 0 && type < NETWORKS.length ? NETWORKS[type] : "this network";
    }

    private static boolean matches(String q, String... fields) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        for (String f : fields) {
            if (f != null && f.toLowerCase().contains(q.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray list(List<JsonObject> items) {
        final JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    private static JsonPrimitive text(String s) {
        return new JsonPrimitive(s);
    }

    private static Failure fail(String message) {
        return new Failure(-1, message, null);
    }
}
