/*
 * Serializable Gson model of a content category with follow state and counts. Equality and hash
 * both come straight from the int id. A static factory builds the synthetic "Everything" category,
 * and a second static method gives that category's local icon, because it has no thumbnail URL.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;
import com.zalberen.R;

import java.io.Serializable;

public class Category implements FeedItem, Serializable {

    private static final long serialVersionUID = -78148032765127597L;

    /**
     * An int here, unlike the long ids of other models; getFeedId widens it to long.
     */
    @SerializedName("Id")
    public int id;

    @SerializedName("Name")
    public String name;

    @SerializedName("Description")
    public String description;

    @SerializedName("Thumbnail")
    public String thumbnail;

    @SerializedName("IsFollowing")
    public boolean following;

    @SerializedName("FollowerCount")
    public int followerCount;

    @SerializedName("YapCount")
    public int yapCount;

    @SerializedName("MissionCount")
    public int missionCount;

    @Override
    public FeedType getFeedType() {
        return FeedType.Category;
    }

    @Override
    public long getFeedId() {
        return id;
    }

    /**
     * equals compares id, and hashCode is the id, so equal categories hash alike in hash-based
     * collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Category other = (Category) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Returning the id itself keeps equal categories in the same bucket. For example, id 7
        // hashes to 7.
        return id;
    }

    /**
     * Builds a new object on each call with id 0 and fixed text. The thumbnail stays null,
     * following stays false and the counts stay 0. Because equals compares only id, any category
     * with id 0 equals this one.
     */
    public static Category getEverythingCategory() {
        Category allCat = new Category();
        allCat.id = 0;
        allCat.name = "Everything";
        allCat.description = "All the great brand conversations found on Zalberen. There are no categories here, but the complete stream of every incredible Yap.";
        return allCat;
    }

    /**
     * Drawable resource to show in place of the null thumbnail of the Everything category.
     */
    public static int getEverythingCategoryImage() {
        return R.drawable.category_icon_earth;
    }
}
