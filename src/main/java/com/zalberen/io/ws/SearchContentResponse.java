/*
 * Holds the result of a content search: separate lists of missions, brands or categories, users
 * and posts, each with the server's total for that group. Every item type implements SearchItem, a
 * FeedItem that also exposes an image, a title and a subtitle, so rows from any group can be read
 * through the same calls. SearchHeader supplies a section title row built in code rather than
 * parsed. getFeedId and getFeedType give each row's identity and entity kind.
 */
package com.zalberen.io.ws;

import com.google.gson.annotations.SerializedName;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.PostFile;
import com.zalberen.util.parser.TagParser;

import java.util.List;

public class SearchContentResponse {
	@SerializedName("SearchMissions")
	public List<SearchMission> missionList;
	
	@SerializedName("TotalMissions")
	public int totalMissions;
	
	/**
	 * Brands and categories share this one list of SearchBrands; each entry's type, read from
	 * EntityKey, tells which it is.
	 */
	@SerializedName("SearchBrandsCategories")
	public List<SearchBrands> brandList;
	
	@SerializedName("TotalBrandsCategories")
	public int totalBrandsCategories;
	
	@SerializedName("SearchUsers")
	public List<SearchUser> userList;
	
	@SerializedName("TotalUsers")
	public int totalUsers;
	
	@SerializedName("SearchPosts")
	public List<SearchPost> postList;
	
	@SerializedName("TotalPosts")
	public int totalPosts;
	
	/**
	 * Row contract for search results. getSubTitle returns a CharSequence so styled text, such as
	 * a tagged post span, can be returned.
	 */
	public static interface SearchItem extends FeedItem  {
		public String getImage();
		public String getTitle();
		public CharSequence getSubTitle();
	}
	
	/**
	 * Section title row created in code, not parsed. It has no image or subtitle and a null feed
	 * type, and getFeedId returns the type number passed to the constructor, e.g. type 2 gives id
	 * 2.
	 */
	public static class SearchHeader implements SearchItem {
		public String headerTitle;
		public int headerIconId;
		public int type;
		
		public SearchHeader(int headerIconId, String headerTitle, int type) {
			this.headerIconId = headerIconId;
			this.headerTitle = headerTitle;
			this.type = type;
		}
		
		@Override
		public long getFeedId() {
			return type;
		}
		
		@Override
		public String getImage() {
			return null;
		}
		
		@Override
		public String getTitle() {
			return headerTitle;
		}
		@Override
		public CharSequence getSubTitle() {
			return null;
		}
		
		@Override
		public FeedType getFeedType() {
			return null;
		}
	}
	/**
	 * Mission row whose subtitle is its tag with a leading hash, e.g. tag "summer" gives
	 * "#summer"; its feed type is always Mission.
	 */
	public static class SearchMission implements SearchItem {
		@SerializedName("Id")
		public long missionId;
		
		@SerializedName("Image")
		public String image;
		
		@SerializedName("Tag")
		public String tag;
		
		@SerializedName("Name")
		public String name;
		
		@SerializedName("Descrition")
		public String description;
		
		@Override
		public String getImage() {
			return image;
		}
		
		@Override
		public String getTitle() {
			return name;
		}
		
		@Override
		public CharSequence getSubTitle() {
			return "#" + tag;
		}
		
		@Override
		public long getFeedId() {
			return missionId;
		}
		
		@Override
		public FeedType getFeedType() {
			return FeedType.Mission;
		}
	}
	
	/**
	 * Brand or category row. Unlike most items here, its feed type is read from the JSON rather
	 * than fixed, and it shows no subtitle.
	 */
	public static class SearchBrands implements SearchItem {
		@SerializedName("Id")
		public long brandId;
		
		@SerializedName("Image")
		public String brandImage;
		
		@SerializedName("EntityKey")
		public FeedType type;
		
		@SerializedName("Name")
		public String name;
		
		@SerializedName("Handle")
		public String handle;
		
		@SerializedName("IsFavoritedByUser")
		public boolean favorite;
		
		@SerializedName("IsFollowedByUser")
		public boolean followed;
		
		@Override
		public long getFeedId() {
			return brandId;
		}
		
		@Override
		public String getImage() {
			return brandImage;
		}
		
		@Override
		public String getTitle() {
			return name;
		}
		
		@Override
		public CharSequence getSubTitle() {
			return null;
		}
		
		@Override
		public FeedType getFeedType() {
			return type;
		}
	}
	
	/**
	 * Same shape as SearchBrands, with the feed type also taken from EntityKey.
	 */
	public static class SearchCategory implements SearchItem {
		@SerializedName("Id")
		public long id;
		
		@SerializedName("IsFavoritedByUser")
		public boolean favorite;
		
		@SerializedName("IsFollowedByUser")
		public boolean followed;
		
		@SerializedName("Handle")
		public String handle;
		
		@SerializedName("EntityKey")
		public FeedType type;
		
		@SerializedName("Name")
		public String name;
		
		@SerializedName("Image")
		public String image;
		
		@Override
		public long getFeedId() {
			return id;
		}
		
		@Override
		public String getImage() {
			return image;
		}
		
		@Override
		public String getTitle() {
			return name;
		}
		
		@Override
		public CharSequence getSubTitle() {
			return null;
		}
		
		@Override
		public FeedType getFeedType() {
			return type;
		}
	}
	
	/**
	 * User row titled by user name rather than first and last name; its feed type is always User.
	 */
	public static class SearchUser implements SearchItem {
		@SerializedName("Id")
		public long userId;
		
		@SerializedName("UserName")
		public String userName;
		
		@SerializedName("Image")
		public String image;
		
		@SerializedName("FirstName")
		public String firstName;
		
		@SerializedName("LastName")
	 	public String lastName;
		
		@SerializedName("IsFollowedByUser")
		public boolean followed;
		
		@SerializedName("IsFavoritedByUser")
		public boolean favorite;
		
		@Override
		public String getImage() {
			return image;
		}
		
		@Override
		public String getTitle() {
			return userName;
		}
		
		@Override
		public CharSequence getSubTitle() {
			return null;
		}
		
		@Override
		public long getFeedId() {
			return userId;
		}
		
		@Override
		public FeedType getFeedType() {
			return FeedType.User;
		}
	}
		
	/**
	 * Post row titled by its author's user name; its feed type is always Post.
	 */
	public static class SearchPost implements SearchItem {
		@SerializedName("Id")
		public long postId;
	
		@SerializedName("UserId")
		public long userId;
		
		@SerializedName("UserImage")
		public String userImage;
		
		@SerializedName("Username")
		public String userName;
		
		@SerializedName("Text")
		public String postText;
		
		@SerializedName("Created")
		public String createdDate;
		
		@SerializedName("PostFiles")
		public List<PostFile> postFiles;

		@Override
		public long getFeedId() {
			return postId;
		}
		
		@Override
		public FeedType getFeedType() {
			return FeedType.Post;
		}


		/**
		 * The image is the first attached file's image, or null when there are no files, e.g.
		 * three files give the first one's image.
		 */
		@Override
		public String getImage() {
			String image = null;
			if (postFiles != null && postFiles.size() > 0) {
				image = postFiles.get(0).image;
			}
			return image;
		}

		@Override
		public String getTitle() {
			return userName;
		}

		/**
		 * Styles the post text with TagParser against the application's resources, so the
		 * application instance must exist. The span is rebuilt on every call.
		 */
		@Override
		public CharSequence getSubTitle() {
			return TagParser.toSpan(ZalberenApplication.getInstance().getResources(), postText);
		}
	}
	
	/**
	 * Parsed from the same JSON keys as SearchPost and behaves identically, including reporting
	 * FeedType.Post rather than a story type.
	 */
	public static class SearchStory implements SearchItem {
		@SerializedName("Id")
		public long postId;
	
		@SerializedName("UserId")
		public long userId;
		
		@SerializedName("UserImage")
		public String userImage;
		
		@SerializedName("Username")
		public String userName;
		
		@SerializedName("Text")
		public String postText;
		
		@SerializedName("Created")
		public String createdDate;
		
		@SerializedName("PostFiles")
		public List<PostFile> postFiles;

		@Override
		public long getFeedId() {
			return postId;
		}
		
		@Override
		public FeedType getFeedType() {
			return FeedType.Post;
		}
		
		@Override
		public String getImage() {
			String image = null;
			if (postFiles != null && postFiles.size() > 0) {
				image = postFiles.get(0).image;
			}
			return image;
		}

		@Override
		public String getTitle() {
			return userName;
		}

		@Override
		public CharSequence getSubTitle() {
			return TagParser.toSpan(ZalberenApplication.getInstance().getResources(), postText);
		}
	}

	/**
	 * User row with a wider field set. EntityKey is kept as a raw string here, and the feed type
	 * is always User whatever it holds. The title is the user name and the subtitle is the plain
	 * Text value.
	 */
	public static class UserListDto implements SearchItem {

		@SerializedName("BrandName")
		public String brandName ;

		@SerializedName("Image")
		public String image;

		@SerializedName("LargeImage")
		public String largeImage;

		@SerializedName("Suggested")
		public boolean suggested;

		@SerializedName("TotalCoins")
		public int totalCoins;

		@SerializedName("Type")
		public int type;

		@SerializedName("Description")
		public String description;

		@SerializedName("EarningsLevel")
		public String earningsLevel;

		@SerializedName("EntityKey")
		public String entityKey;

		@SerializedName("ExtId")
		public String extId;

		@SerializedName("Favorite")
		public boolean favorite;

		@SerializedName("FirstName")
		public String firstName;

		@SerializedName("Follower")
		public boolean follower;

		@SerializedName("FollowersNo")
		public int followersNo;

		@SerializedName("Following")
		public boolean following;

		@SerializedName("Gender")
		public String gender;

		@SerializedName("Id")
		public long id;

		@SerializedName("IsExpert")
		public boolean isExpert;

		@SerializedName("LastName")
		public String lastName;

		@SerializedName("Text")
		public String text;

		@SerializedName("Username")
		public String userName;

		@SerializedName("BrandId")
		public long brandId ;

		@Override
		public long getFeedId() {
			return id;
		}

		@Override
		public FeedType getFeedType() {
			return FeedType.User;
		}

		@Override
		public String getImage() {
			return image;
		}

		@Override
		public String getTitle() {
			return userName;
		}

		@Override
		public CharSequence getSubTitle() {
			return text;
		}
	}
}
