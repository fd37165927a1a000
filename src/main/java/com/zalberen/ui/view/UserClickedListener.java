/*
 * Callback for user taps, either by id or as a follower with an admin-or-team-member flag.
 */
package com.zalberen.ui.view;

import com.zalberen.io.model.User;

public interface UserClickedListener {

    public void onUserClicked(long userId);

    public void onUserFollowerClicked(User user, boolean isAdminOrTeamMember);
}
