package com.zalberen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the app's web service (for running and testing here): the data the stub server
 * keeps in memory, loaded from seed.json, and its rendering into the JSON names the app's models
 * read. Entities the seed gives as JSON (brands, categories, missions, badges, offers) stay JSON;
 * users, posts, stories, comments, notifications and uploads are plain records.
 */
final class StubData {

    /** A user of the service. */
    static final class User {
        long mId;
        String mUserName, mPassword, mFirstName, mLastName, mEmail, mZipCode, mGender;
        String mImage, mDescription, mWebSite, mFbToken, mTwToken, mFsToken;
        int mAccountType = 1, mCoins, mComments, mBonusStreak;
        long mFacebookId = -1, mTwitterId = -1, mFoursquareId = -1;
        boolean mLeader;
        Long mBirthDate;
        LocalDate mBonusLast;
        final Set<Long> mFollowing = new LinkedHashSet<>(), mBrands = new LinkedHashSet<>(),
                mBlocked = new LinkedHashSet<>(), mReported = new LinkedHashSet<>();
        final Set<Integer> mCategories = new LinkedHashSet<>(), mExpertCategories = new LinkedHashSet<>();
        final Set<String> mDevices = new LinkedHashSet<>(), mPromos = new LinkedHashSet<>(), mShares = new LinkedHashSet<>();
        final Long[] mFavorites = new Long[5];
        final Map<Long, Long> mBadges = new LinkedHashMap<>();
        final List<JsonObject> mRedeems = new ArrayList<>();
        /** What changed the coins since the seed, oldest first ("+5 Posted a yap"). */
        final List<String> mCoinEvents = new ArrayList<>();
        JsonArray mSocial = new JsonArray(), mNotificationPrefs = new JsonArray();
    }

    /** A post; a re-yap is a post with a parent. */
    static final class Post {
        long mId, mUserId, mParentId, mMissionId, mCreated;
        String mText;
        int mMood;
        JsonObject mLocation;
        final List<JsonObject> mFiles = new ArrayList<>();
        final List<Long> mBrands = new ArrayList<>();
        final List<Integer> mCategories = new ArrayList<>();
        final Map<Long, Integer> mMoods = new LinkedHashMap<>();
        final List<Comment> mComments = new ArrayList<>();
    }

    /** A story: a titled collection of posts. */
    static final class Story {
        long mId, mUserId, mCreated;
        String mTitle;
        final List<Long> mPosts = new ArrayList<>();
        final Map<Long, Integer> mMoods = new LinkedHashMap<>();
        final List<Comment> mComments = new ArrayList<>();
    }

    /** A comment on a post or a story. */
    static final class Comment {
        long mId, mUserId, mCreated;
        String mText, mImage;
    }

    /** A notification for one user. */
    static final class Note {
        long mId, mTo, mFrom, mTarget, mCreated;
        int mType;
        String mText, mSubTitle, mTargetName;
        boolean mSeen;
    }

    /** An uploaded image or video, served back under /uploads/. */
    static final class Upload {
        long mId, mOwner;
        String mName, mType, mThumb;
        byte[] mBytes;
    }

    /** The bucket that the app's VideoImageView takes for its own videos (the first path segment). */
    static final String VIDEO_BUCKET = "video.media-host.example";
    static final int NOTE_FOLLOW = 1, NOTE_COMMENT = 2, NOTE_MOOD = 3, NOTE_REYAP = 4, NOTE_BADGE = 5;
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    final String mBase;
    final JsonObject mSeed;
    long mNextId = 1;
    final Map<Long, User> mUsers = new LinkedHashMap<>();
    final Map<String, Long> mTokens = new HashMap<>();
    final TreeMap<Long, Post> mPosts = new TreeMap<>();
    final TreeMap<Long, Story> mStories = new TreeMap<>();
    final List<Note> mNotes = new ArrayList<>();
    final Map<String, Upload> mUploads = new HashMap<>();
    final Map<String, Long> mHashtags = new LinkedHashMap<>();
    final Map<Integer, JsonObject> mCategories = new LinkedHashMap<>();
    final Map<Long, JsonObject> mBrands = new LinkedHashMap<>(), mMissions = new LinkedHashMap<>(),
            mBadges = new LinkedHashMap<>(), mOffers = new LinkedHashMap<>(), mOfferTypes = new LinkedHashMap<>();
    final Map<String, Long> mFoursquareTokens = new HashMap<>();

    /** Loads the seed from the classpath; base is the server's root URL. */
    StubData(String base) {
        mBase = base;
        // Seed images and links are written "{BASE}/..."; the server's root URL goes in their place.
        try (InputStream in = StubData.class.getResourceAsStream("seed.json")) {
            mSeed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{BASE}", base)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("stubs: cannot read seed.json", e);
        }
        for (JsonElement e : mSeed.getAsJsonArray("categories")) {
            mCategories.put(e.getAsJsonObject().get("Id").getAsInt(), e.getAsJsonObject());
        }
        index("brands", mBrands, "Id");
        index("missions", mMissions, "Id");
        index("badges", mBadges, "Id");
        index("offers", mOffers, "Id");
        index("offerTypes", mOfferTypes, "id");
        for (JsonElement e : mSeed.getAsJsonArray("users")) {
            seedUser(e.getAsJsonObject());
        }
        for (JsonElement e : mSeed.getAsJsonArray("users")) {
            final JsonObject o = e.getAsJsonObject();
            for (JsonElement f : o.getAsJsonArray("following")) {
                userByName(o.get("userName").getAsString()).mFollowing.add(userByName(f.getAsString()).mId);
            }
        }
        final List<Long> postIds = new ArrayList<>();
        for (JsonElement e : mSeed.getAsJsonArray("posts")) {
            final JsonObject o = e.getAsJsonObject();
            final Post p = newPost(userByName(o.get("user").getAsString()), o);
            p.mCreated = System.currentTimeMillis() - o.get("minutesAgo").getAsLong() * 60000L;
            if (o.has("parent")) {
                p.mParentId = postIds.get(o.get("parent").getAsInt());
            }
            postIds.add(p.mId);
        }
        for (JsonElement e : mSeed.getAsJsonArray("stories")) {
            final JsonObject o = e.getAsJsonObject();
            final Story s = newStory(userByName(o.get("user").getAsString()), o.get("title").getAsString());
            for (JsonElement i : o.getAsJsonArray("posts")) {
                s.mPosts.add(postIds.get(i.getAsInt()));
            }
        }
    }

    private void index(String key, Map<Long, JsonObject> map, String idKey) {
        for (JsonElement e : mSeed.getAsJsonArray(key)) {
            map.put(e.getAsJsonObject().get(idKey).getAsLong(), e.getAsJsonObject());
        }
    }

    private void seedUser(JsonObject o) {
        final User u = newUser(o.get("userName").getAsString(), o.get("password").getAsString(), o.get("email").getAsString());
        u.mFirstName = o.get("firstName").getAsString();
        u.mLastName = o.get("lastName").getAsString();
        u.mGender = o.get("gender").getAsString();
        u.mDescription = o.get("description").getAsString();
        u.mImage = o.get("image").getAsString();
        u.mCoins = o.get("totalCoins").getAsInt();
        u.mLeader = o.get("communityLeader").getAsBoolean();
        for (JsonElement e : o.getAsJsonArray("categories")) {
            u.mCategories.add(e.getAsInt());
        }
        for (JsonElement e : o.getAsJsonArray("expertCategories")) {
            u.mExpertCategories.add(e.getAsInt());
        }
        for (JsonElement e : o.getAsJsonArray("brands")) {
            u.mBrands.add(e.getAsLong());
        }
    }

    // ---- making things

    long nextId() {
        return mNextId++;
    }

    User newUser(String userName, String password, String email) {
        final User u = new User();
        u.mId = nextId();
        u.mUserName = userName;
        u.mPassword = password;
        u.mEmail = email;
        mUsers.put(u.mId, u);
        return u;
    }

    String newToken(User u) {
        final String token = UUID.randomUUID().toString();
        mTokens.put(token, u.mId);
        return token;
    }

    /** Makes a post of u from a body: postText, mood, missionId, brandIds, categoryIds, location... */
    Post newPost(User u, JsonObject o) {
        final Post p = new Post();
        p.mId = nextId();
        p.mUserId = u.mId;
        p.mCreated = System.currentTimeMillis();
        p.mText = str(o, "postText", "text");
        p.mMood = (int) num(o, "mood", "overallEmoji");
        p.mMissionId = num(o, "missionId");
        for (JsonElement e : arr(o, "brandIds")) {
            p.mBrands.add(e.getAsLong());
        }
        for (JsonElement e : arr(o, "brandMentions")) {
            p.mBrands.add(e.getAsJsonObject().get("BrandId").getAsLong());
        }
        for (JsonElement e : arr(o, "categoryIds")) {
            p.mCategories.add(e.getAsInt());
        }
        if (o.has("locationId")) {
            p.mLocation = location(o.get("locationId").getAsString());
        } else if (o.has("location") && o.get("location").isJsonObject()) {
            final JsonObject l = o.getAsJsonObject("location");
            p.mLocation = new JsonObject();
            p.mLocation.addProperty("locationId", str(l, "locationId", "LocationId"));
            p.mLocation.addProperty("locationName", str(l, "locationName", "Name"));
        }
        if (p.mText != null) {
            final Matcher m = HASHTAG.matcher(p.mText);
            while (m.find()) {
                mHashtags.computeIfAbsent(m.group(1).toLowerCase(), k -> nextId());
            }
        }
        mPosts.put(p.mId, p);
        return p;
    }

    Story newStory(User u, String title) {
        final Story s = new Story();
        s.mId = nextId();
        s.mUserId = u.mId;
        s.mTitle = title;
        s.mCreated = System.currentTimeMillis();
        mStories.put(s.mId, s);
        return s;
    }

    Upload newUpload(User owner, byte[] bytes, String extension, String type) {
        final Upload u = new Upload();
        u.mId = nextId();
        u.mOwner = owner.mId;
        u.mName = u.mId + "." + extension;
        u.mType = type;
        u.mBytes = bytes;
        mUploads.put(u.mName, u);
        return u;
    }

    Comment newComment(User u, String text, String image) {
        final Comment c = new Comment();
        c.mId = nextId();
        c.mUserId = u.mId;
        c.mText = text;
        c.mImage = image;
        c.mCreated = System.currentTimeMillis();
        u.mComments++;
        return c;
    }

    void notify(long to, User from, int type, long target, String targetName, String text, String subTitle) {
        if (from != null && from.mId == to) {
            return;
        }
        final Note n = new Note();
        n.mId = nextId();
        n.mTo = to;
        n.mFrom = from == null ? 0 : from.mId;
        n.mType = type;
        n.mTarget = target;
        n.mTargetName = targetName;
        n.mText = text;
        n.mSubTitle = subTitle;
        n.mCreated = System.currentTimeMillis();
        mNotes.add(n);
    }

    /** Adds the coins (or, when negative, takes them) to u's total and keeps the event. */
    void award(User u, int coins, String what) {
        u.mCoins += coins;
        u.mCoinEvents.add((coins < 0 ? "" : "+") + coins + " " + what);
    }

    /** Gives u each badge whose seed rule (posts, followers or comments count) u now meets. */
    void awardBadges(User u) {
        for (JsonObject b : mBadges.values()) {
            final long id = b.get("Id").getAsLong();
            final String rule = b.get("rule").getAsString();
            final int have = rule.equals("posts") ? postsBy(u.mId).size()
                    : rule.equals("followers") ? followers(u.mId).size() : u.mComments;
            if (!u.mBadges.containsKey(id) && have >= b.get("count").getAsInt()) {
                u.mBadges.put(id, System.currentTimeMillis());
                award(u, b.get("CoinsAwarded").getAsInt(), "Badge " + b.get("Name").getAsString());
                notify(u.mId, null, NOTE_BADGE, id, b.get("Name").getAsString(),
                        "You earned the badge " + b.get("Name").getAsString(), b.get("Description").getAsString());
            }
        }
    }

    int coins(String what) {
        return mSeed.getAsJsonObject("coins").get(what).getAsInt();
    }

    JsonObject location(String id) {
        for (JsonElement e : mSeed.getAsJsonArray("locations")) {
            if (e.getAsJsonObject().get("LocationId").getAsString().equals(id)) {
                final JsonObject l = new JsonObject();
                l.addProperty("locationId", id);
                l.addProperty("locationName", e.getAsJsonObject().get("Name").getAsString());
                return l;
            }
        }
        return null;
    }

    // ---- queries

    User userByName(String name) {
        for (User u : mUsers.values()) {
            if (u.mUserName != null && u.mUserName.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    List<User> followers(long userId) {
        final List<User> out = new ArrayList<>();
        for (User u : mUsers.values()) {
            if (u.mFollowing.contains(userId)) {
                out.add(u);
            }
        }
        return out;
    }

    List<Post> postsBy(long userId) {
        final List<Post> out = new ArrayList<>();
        for (Post p : mPosts.descendingMap().values()) {
            if (p.mUserId == userId) {
                out.add(p);
            }
        }
        return out;
    }

    List<Post> reYaps(long postId) {
        final List<Post> out = new ArrayList<>();
        for (Post p : mPosts.descendingMap().values()) {
            if (p.mParentId == postId) {
                out.add(p);
            }
        }
        return out;
    }

    List<Story> storiesOf(Post p) {
        final List<Story> out = new ArrayList<>();
        for (Story s : mStories.descendingMap().values()) {
            if (s.mPosts.contains(p.mId)) {
                out.add(s);
            }
        }
        return out;
    }

    /** The categories of a post: its own and those of the brands it names. */
    Set<Integer> categoriesOf(Post p) {
        final Set<Integer> out = new LinkedHashSet<>(p.mCategories);
        for (long b : p.mBrands) {
            if (mBrands.containsKey(b)) {
                out.add(mBrands.get(b).get("CategoryId").getAsInt());
            }
        }
        return out;
    }

    boolean missionDone(User v, long missionId) {
        if (v != null) {
            for (Post p : postsBy(v.mId)) {
                if (p.mMissionId == missionId) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- JSON views (names as the app's models read them); v is the viewer, or null for a guest

    JsonObject user(User u, User v) {
        final JsonObject o = new JsonObject();
        o.addProperty("EntityKey", "User");
        o.addProperty("userId", u.mId);
        o.addProperty("userName", u.mUserName);
        o.addProperty("firstName", u.mFirstName);
        o.addProperty("lastName", u.mLastName);
        o.addProperty("email", u.mEmail);
        o.addProperty("birthDate", u.mBirthDate == null ? null : date(u.mBirthDate));
        o.addProperty("zipCode", u.mZipCode);
        o.addProperty("gender", u.mGender);
        o.addProperty("accountType", u.mAccountType);
        o.addProperty("facebookId", u.mFacebookId);
        o.addProperty("twitterId", u.mTwitterId);
        o.addProperty("foursquareId", u.mFoursquareId);
        o.addProperty("fbToken", u.mFbToken);
        o.addProperty("twToken", u.mTwToken);
        o.addProperty("fsToken", u.mFsToken);
        o.addProperty("hasRegularLogin", u.mPassword != null);
        o.addProperty("image", u.mImage);
        o.addProperty("totalCoins", u.mCoins);
        o.addProperty("description", u.mDescription);
        o.addProperty("webSite", u.mWebSite);
        o.addProperty("publicUrl", mBase + "/web/profiles/" + u.mId + "/" + u.mUserName);
        o.addProperty("followersCount", followers(u.mId).size());
        o.addProperty("followedCount", u.mFollowing.size());
        o.addProperty("postCount", postsBy(u.mId).size());
        o.addProperty("isBlocked", v != null && v.mBlocked.contains(u.mId));
        o.addProperty("following", v != null && v.mFollowing.contains(u.mId));
        o.addProperty("brandId", 0);
        final JsonArray favorites = new JsonArray();
        for (Long b : u.mFavorites) {
            favorites.add(b == null ? JsonNull.INSTANCE : brand(b, v));
        }
        o.add("favoriteBrands", favorites);
        o.add("categories", categoryList(u.mCategories, v));
        o.add("expertCategories", categoryList(u.mExpertCategories, v));
        o.add("expertBrands", new JsonArray());
        o.add("socialMediaNetworks", u.mSocial.deepCopy());
        o.add("notificationPreferences", u.mNotificationPrefs.deepCopy());
        return o;
    }

    private JsonArray categoryList(Set<Integer> ids, User v) {
        final JsonArray a = new JsonArray();
        for (int id : ids) {
            a.add(category(id, v));
        }
        return a;
    }

    /** A user as a CommunityLeader feed item. */
    JsonObject leader(User u, User v) {
        final JsonObject o = new JsonObject();
        o.addProperty("EntityKey", "CommunityLeader");
        o.addProperty("Id", u.mId);
        o.addProperty("Username", u.mUserName);
        o.addProperty("FirstName", u.mFirstName);
        o.addProperty("LastName", u.mLastName);
        o.addProperty("Image", u.mImage);
        o.addProperty("Text", u.mDescription);
        o.addProperty("IsExpert", u.mLeader);
        o.addProperty("Following", v != null && v.mFollowing.contains(u.mId));
        return o;
    }

    /** A user as a search row: the UserListDto names and the User names together. */
    JsonObject userRow(User u, User v) {
        final JsonObject o = user(u, v);
        o.addProperty("Id", u.mId);
        o.addProperty("Username", u.mUserName);
        o.addProperty("FirstName", u.mFirstName);
        o.addProperty("LastName", u.mLastName);
        o.addProperty("Image", u.mImage);
        o.addProperty("TotalCoins", u.mCoins);
        o.addProperty("Description", u.mDescription);
        o.addProperty("Gender", u.mGender);
        o.addProperty("IsExpert", u.mLeader);
        o.addProperty("Following", v != null && v.mFollowing.contains(u.mId));
        o.addProperty("Follower", v != null && u.mFollowing.contains(v.mId));
        o.addProperty("FollowersNo", followers(u.mId).size());
        return o;
    }

    JsonObject brand(long id, User v) {
        final JsonObject o = mBrands.get(id).deepCopy();
        o.addProperty("EntityKey", "Brand");
        int followers = 0, yaps = 0, missions = 0;
        for (User u : mUsers.values()) {
            followers += u.mBrands.contains(id) ? 1 : 0;
        }
        for (Post p : mPosts.values()) {
            yaps += p.mBrands.contains(id) ? 1 : 0;
        }
        for (JsonObject m : mMissions.values()) {
            missions += m.get("BrandId").getAsLong() == id ? 1 : 0;
        }
        o.addProperty("IsFollowing", v != null && v.mBrands.contains(id));
        o.addProperty("FollowerCount", followers);
        o.addProperty("YapCount", yaps);
        o.addProperty("MissionCount", missions);
        return o;
    }

    JsonObject category(int id, User v) {
        final JsonObject o = mCategories.get(id).deepCopy();
        o.addProperty("EntityKey", "Category");
        int followers = 0, yaps = 0, missions = 0;
        for (User u : mUsers.values()) {
            followers += u.mCategories.contains(id) ? 1 : 0;
        }
        for (Post p : mPosts.values()) {
            yaps += categoriesOf(p).contains(id) ? 1 : 0;
        }
        for (JsonObject m : mMissions.values()) {
            missions += m.get("CategoryID").getAsInt() == id ? 1 : 0;
        }
        o.addProperty("IsFollowing", v != null && v.mCategories.contains(id));
        o.addProperty("FollowerCount", followers);
        o.addProperty("YapCount", yaps);
        o.addProperty("MissionCount", missions);
        return o;
    }

    JsonObject mission(long id, User v) {
        final JsonObject o = mMissions.get(id).deepCopy();
        o.addProperty("EntityKey", "Mission");
        o.addProperty("Completed", missionDone(v, id));
        o.add("Category", category(o.get("CategoryID").getAsInt(), v));
        return o;
    }

    JsonObject badge(long id, User owner) {
        final JsonObject o = mBadges.get(id).deepCopy();
        final Long when = owner == null ? null : owner.mBadges.get(id);
        o.addProperty("Earned", when != null);
        o.addProperty("DateEarned", when == null ? null : date(when));
        o.addProperty("CoinsAwarded", o.get("CoinsAwarded").getAsString());
        return o;
    }

    JsonObject comment(Comment c, Map<Long, Integer> moods) {
        final User u = mUsers.get(c.mUserId);
        final JsonObject o = new JsonObject();
        o.addProperty("Id", c.mId);
        o.addProperty("UserId", u.mId);
        o.addProperty("UserName", u.mUserName);
        o.addProperty("UserImage", u.mImage);
        o.addProperty("UserTitle", u.mDescription);
        o.addProperty("UserIsCommunityLeader", u.mLeader);
        o.addProperty("MessageImage", c.mImage);
        o.addProperty("Text", c.mText);
        o.addProperty("AgeDescription", age(c.mCreated));
        o.addProperty("Created", date(c.mCreated));
        o.addProperty("MoodId", moods.getOrDefault(u.mId, 0));
        return o;
    }

    /** The user fields shared by posts and stories (UserFeedItem). */
    private void author(JsonObject o, long userId, User v, long created) {
        final User u = mUsers.get(userId);
        o.addProperty("userId", u.mId);
        o.addProperty("userName", u.mUserName);
        o.addProperty("userImage", u.mImage);
        o.addProperty("userTitle", u.mDescription);
        o.addProperty("userIsCommunityLeader", u.mLeader);
        o.addProperty("followingUser", v != null && v.mFollowing.contains(u.mId));
        o.add("userExpertCategories", categoryList(u.mExpertCategories, v));
        o.add("userExpertBrands", new JsonArray());
        o.addProperty("ageDescription", age(created));
        o.addProperty("created", date(created));
    }

    private JsonArray comments(List<Comment> list, Map<Long, Integer> moods) {
        final JsonArray a = new JsonArray();
        for (Comment c : list) {
            a.add(comment(c, moods));
        }
        return a;
    }

    /** A post as a feed item: EntityKey Post, or ReYap for a re-yap (then with its parent). */
    JsonObject post(Post p, User v) {
        final JsonObject o = new JsonObject();
        final Post parent = mPosts.get(p.mParentId);
        final Post body = parent != null ? parent : p;
        o.addProperty("EntityKey", parent != null ? "ReYap" : "Post");
        o.addProperty("postId", p.mId);
        author(o, p.mUserId, v, p.mCreated);
        o.addProperty("postText", p.mText);
        final JsonArray files = new JsonArray();
        body.mFiles.forEach(files::add);
        o.add("postFiles", files);
        o.add("postCommments", comments(p.mComments, p.mMoods));
        final JsonArray brands = new JsonArray();
        for (long b : body.mBrands) {
            brands.add(brand(b, v));
        }
        o.add("brandList", brands);
        o.addProperty("mood", p.mMood);
        o.addProperty("userMood", v == null ? 0 : p.mMoods.getOrDefault(v.mId, 0));
        o.addProperty("moodCount", p.mMoods.size());
        final List<Post> reYaps = reYaps(p.mId);
        o.addProperty("reYapCount", reYaps.size());
        o.addProperty("reYapUserName", reYaps.isEmpty() ? null : mUsers.get(reYaps.get(0).mUserId).mUserName);
        final List<Story> stories = storiesOf(p);
        o.addProperty("storyCount", stories.size());
        final JsonArray storyList = new JsonArray();
        for (Story s : stories) {
            storyList.add(storyHead(s, v));
        }
        o.add("storyList", storyList);
        o.addProperty("missionId", body.mMissionId);
        o.addProperty("missionName", mMissions.containsKey(body.mMissionId)
                ? mMissions.get(body.mMissionId).get("Name").getAsString() : null);
        o.add("location", body.mLocation);
        o.addProperty("sharableLink", mBase + "/web/posts/" + p.mId);
        o.addProperty("reYappable", v == null || v.mId != body.mUserId);
        if (parent != null) {
            o.addProperty("parentId", parent.mId);
            o.addProperty("parentText", parent.mText);
            o.addProperty("lastAction", mUsers.get(p.mUserId).mUserName + " re-yapped "
                    + mUsers.get(parent.mUserId).mUserName);
        }
        return o;
    }

    /** A story without its posts' details (as listed inside a post). */
    private JsonObject storyHead(Story s, User v) {
        final JsonObject o = new JsonObject();
        o.addProperty("EntityKey", "Story");
        o.addProperty("storyId", s.mId);
        o.addProperty("title", s.mTitle);
        String cover = null;
        for (long id : s.mPosts) {
            final Post p = mPosts.get(id);
            if (cover == null && p != null && !p.mFiles.isEmpty()) {
                cover = p.mFiles.get(0).get("image").getAsString();
            }
        }
        o.addProperty("coverImage", cover);
        o.addProperty("image", cover);
        o.addProperty("postCount", s.mPosts.size());
        author(o, s.mUserId, v, s.mCreated);
        o.addProperty("isUserCommunityLearder", mUsers.get(s.mUserId).mLeader);
        return o;
    }

    /** A story as a feed item (StorySliverData). */
    JsonObject story(Story s, User v) {
        final JsonObject o = storyHead(s, v);
        final User u = mUsers.get(s.mUserId);
        o.addProperty("lastAction", u.mUserName + (s.mPosts.isEmpty() ? " started a story" : " added to a story"));
        o.add("postCommments", comments(s.mComments, s.mMoods));
        final JsonArray files = new JsonArray(), brands = new JsonArray();
        for (long id : s.mPosts) {
            final Post p = mPosts.get(id);
            if (p != null) {
                p.mFiles.forEach(files::add);
                p.mBrands.forEach(b -> brands.add(brand(b, v)));
            }
        }
        o.add("postFiles", files);
        o.add("brandList", brands);
        o.addProperty("mood", 0);
        o.addProperty("userMood", v == null ? 0 : s.mMoods.getOrDefault(v.mId, 0));
        o.addProperty("moodCount", s.mMoods.size());
        o.addProperty("storyCount", 1);
        o.addProperty("sharableLink", mBase + "/web/stories/" + s.mId);
        o.addProperty("reYappable", false);
        return o;
    }

    JsonObject note(Note n) {
        final User from = mUsers.get(n.mFrom);
        final JsonObject o = new JsonObject();
        o.addProperty("EntityKey", "Notification");
        o.addProperty("Id", n.mId);
        o.addProperty("TargetId", n.mTarget);
        o.addProperty("NotificationType", n.mType);
        o.addProperty("Age", age(n.mCreated));
        o.addProperty("UserId", from == null ? null : from.mId);
        o.addProperty("UserName", from == null ? null : from.mUserName);
        o.addProperty("Thumbnail", from == null ? null : from.mImage);
        o.addProperty("Text", n.mText);
        o.addProperty("SubTitle", n.mSubTitle);
        o.addProperty("TargetName", n.mTargetName);
        return o;
    }

    /** The daily bonus state of u: a cycle of five days that starts over when a day is missed. */
    JsonObject dailyBonus(User u) {
        final JsonObject seed = mSeed.getAsJsonObject("dailyBonus");
        final JsonArray awards = seed.getAsJsonArray("awards");
        final LocalDate today = LocalDate.now();
        final boolean claimed = today.equals(u.mBonusLast);
        final int streak = claimed ? u.mBonusStreak
                : today.minusDays(1).equals(u.mBonusLast) ? u.mBonusStreak + 1 : 1;
        final int day = (streak - 1) % awards.size() + 1;
        final JsonObject o = new JsonObject();
        o.addProperty("Day", day);
        o.addProperty("claimed", claimed);
        o.addProperty("NextDayCoinCount", awards.get(day % awards.size()).getAsInt());
        for (int i = 0; i < awards.size(); i++) {
            o.addProperty("Level" + (i + 1) + "Award", awards.get(i).getAsInt());
        }
        for (int i = 0; i < 3; i++) {
            o.addProperty("Message" + (i + 1), seed.getAsJsonArray("messages").get(i).getAsString());
        }
        return o;
    }

    // ---- small helpers

    static String age(long created) {
        final long minutes = (System.currentTimeMillis() - created) / 60000L;
        return minutes < 1 ? "just now" : minutes < 60 ? minutes + "m" : minutes < 1440 ? minutes / 60 + "h" : minutes / 1440 + "d";
    }

    /** A date as the service writes it (ASP.NET JSON): /Date(milliseconds)/. */
    static String date(long millis) {
        return "/Date(" + millis + ")/";
    }

    /** A date sent by the app: /Date(milliseconds)/ or MM/dd/yyyy (GMT); null if it is neither. */
    static Long parseDate(String s) {
        final Matcher m = Pattern.compile("/Date\\((-?\\d+)").matcher(s == null ? "" : s);
        if (m.find()) {
            return Long.parseLong(m.group(1));
        }
        final SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return s == null ? null : format.parse(s.trim()).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** The first of the keys that o holds as a non-null value, as a string. */
    static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.get(k).isJsonNull()) {
                return o.get(k).getAsString();
            }
        }
        return null;
    }

    static long num(JsonObject o, String... keys) {
        final String s = str(o, keys);
        return s == null || s.isEmpty() ? 0 : (long) Double.parseDouble(s);
    }

    /** An array under key; a string holding a JSON array (as FollowMany sends) is read too. */
    static JsonArray arr(JsonObject o, String key) {
        final JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return new JsonArray();
        }
        return e.isJsonArray() ? e.getAsJsonArray() : JsonParser.parseString(e.getAsString()).getAsJsonArray();
    }
}
