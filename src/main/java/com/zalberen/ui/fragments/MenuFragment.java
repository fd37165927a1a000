/*
 * Builds the side menu: a header with the logged-in user's photo, name and coin count, and a list
 * of navigation items drawn by the inner adapter. The adapter reads the fragment's mMenuItems list
 * directly, so setMenuList and invalidateMenu only swap or refresh that list and ask the list view
 * to redraw. Taps on rows, the header and the settings icon are passed to the host activity
 * through the NavigationCallback stored in onAttach, while the help icon opens a BrowserActivity
 * page. onCreateView must run before the refresh methods, since it creates the adapter and the
 * header views they use.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.User;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.activities.BrowserActivity;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener
{

    /**
     * Host activity as a NavigationCallback; every navigation from this menu goes through it.
     */
    private NavigationCallback listener;
    private MenuAdapter        mAdapter;
    /**
     * Shared with MenuAdapter, which reads items by position from it; while it is null the list
     * shows no rows.
     */
    private List<MainNavigationHandler.NavigationItem> mMenuItems;
    private ImageView          mProfileImageView;
    private TextView           mUserNameTextView;
    private TextView           mCoinsTextView;
    private View mSettingsView;
    private View mHelpView;
    private ListView           mMenuListView;
    private View               menuView;

    public static MenuFragment newInstance()
    {
        return new MenuFragment();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Stored so that row, header and settings clicks can ask the host to navigate.
            listener = (NavigationCallback) activity;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        menuView = inflater.inflate(R.layout.fragment_menu, null);
        mMenuListView = (ListView) menuView.findViewById(R.id.menu_list);
        mMenuListView.setSelector(R.drawable.side_menu_selector);
        mAdapter = new MenuAdapter(getActivity());
        mMenuListView.setAdapter(mAdapter);
        mMenuListView.setOnItemClickListener(this);

        mHelpView = menuView.findViewById(R.id.help_icon);
        mHelpView.setOnClickListener(this);

        mProfileImageView = (ImageView) menuView.findViewById(R.id.user_profile_imageview);
        // The profile image and the user name share this fragment's onClick, which sends both to
        // item 0.
        mProfileImageView.setOnClickListener(this);

        mSettingsView = menuView.findViewById(R.id.settings);
        mSettingsView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.navigateTo(new EditUserProfileFragment());
            }
        });

        mUserNameTextView = (TextView) menuView.findViewById(R.id.user_name_textview);
        mUserNameTextView.setOnClickListener(this);

        mCoinsTextView = (TextView) menuView.findViewById(R.id.user_coins_textview);

        // Fills the header now so it matches the login state before any menu list arrives.
        invalidateUserHeader();

        return menuView;
    }

    public void invalidateMenu()
    {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list by reference, so changes the caller later makes to it show after the
     * next invalidateMenu.
     */
    public void setMenuList(List<MainNavigationHandler.NavigationItem> menuItemList)
    {
        if (mMenuItems != menuItemList)
        {
            mMenuItems = menuItemList;
        }

        mAdapter.notifyDataSetChanged();

        // Also redraws the header, so a change in the logged-in user shows together with the new
        // list.
        invalidateUserHeader();
    }

    private void invalidateUserHeader()
    {
        // The header is shown only for a logged-in user; with none, its views are made INVISIBLE
        // rather than GONE, so they keep their space in the layout.
        User currentUser = ZalberenApplication.getInstance().getLoggedUser();
        if (currentUser != null)
        {

            mProfileImageView.setVisibility(View.VISIBLE);
            mSettingsView.setVisibility(View.VISIBLE);
            mUserNameTextView.setVisibility(View.VISIBLE);
            mCoinsTextView.setVisibility(View.VISIBLE);

            YappImageLoader.getInstance().loadProfileImage(
                    ZalberenApplication.getInstance().getLoggedUser().image, mProfileImageView, R.drawable.icon_profile_tall);

            // US grouping is used whatever the device locale, so 1234567 coins shows as 1,234,567.
            mCoinsTextView.setText(NumberFormat.getNumberInstance(Locale.US).format(currentUser.totalCoins));

            mUserNameTextView.setText(currentUser.userName);
        }
        else
        {
            mProfileImageView.setVisibility(View.INVISIBLE);
            mSettingsView.setVisibility(View.INVISIBLE);
            mUserNameTextView.setVisibility(View.INVISIBLE);
            mCoinsTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes straight into mMenuItems, the same list the adapter draws; the
        // refresh then redraws the rows so each item's isSelected shows again.
        listener.navigateToItem(mMenuItems.get(position));
        mAdapter.notifyDataSetChanged();
    }

    public void onSideMenuSecondActionClick(int position)
    {
        // Every row's action icon opens the search screen; the position is passed in but not read.
        listener.navigateTo(new SearchFragment());
    }

    @Override
    public void onClick(View v)
    {
        // Apart from the help icon, only the profile image and the user name use this listener,
        // and both navigate to item 0 through the host.
        if (v == mHelpView)
        {
            BrowserActivity.launch(getActivity(), getString(R.string.help), getString(R.string.url_zalberen_help));
        }
        else
        {
            listener.navigateToItem(0);
        }
    }

    /**
     * Rows are built from the outer fragment's mMenuItems; getItem and getItemId both return the
     * position itself, so clicks are resolved through mMenuItems and not through the adapter.
     */
    private class MenuAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public MenuAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return mMenuItems == null ? 0 : mMenuItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            // Rows are recycled, with a ViewHolder kept in the view's tag, so every field below is
            // set in both branches of each check; otherwise a reused row would keep the previous
            // item's text, listener or colours.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.menu_item, null);
                holder = new ViewHolder();
                holder.mIcon = (ImageView) convertView.findViewById(R.id.menu_icon);
                holder.mTitle = (TextView) convertView.findViewById(R.id.menu_title);
                holder.mAction = (ImageView) convertView.findViewById(R.id.menu_action);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            final MainNavigationHandler.NavigationItem item = mMenuItems.get(position);
            // A value of -1 means the item has no title; the recycled row's old title is cleared.
            if (item.menuTitle != -1)
            {
                holder.mTitle.setText(item.menuTitle);
            }
            else
            {
                holder.mTitle.setText(null);
            }

            // -1 means the item has no action icon; the icon is made INVISIBLE, so it keeps its
            // space, and its listener is removed so a recycled row does not fire the old one.
            if (item.menuAction != -1)
            {
                holder.mAction.setImageResource(item.menuAction);
                holder.mAction.setVisibility(View.VISIBLE);
                holder.mAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onSideMenuSecondActionClick(position);
                    }
                });
            }
            else
            {
                holder.mAction.setVisibility(View.INVISIBLE);
                holder.mAction.setOnClickListener(null);
            }

            holder.mAction.setSelected(item.isSelected);

            holder.mIcon.setImageResource(item.sideMenuIcon);
            holder.mIcon.setSelected(item.isSelected);

            // Selected rows get the highlighted background and white text, the others a
            // transparent background and black text.
            if (item.isSelected)
            {
                convertView.setBackgroundResource(R.drawable.side_menu_selected_selector);
                holder.mTitle.setTextColor(getResources().getColor(R.color.zalberen_white));
            }
            else
            {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                holder.mTitle.setTextColor(getResources().getColor(R.color.zalberen_black));
            }

            return convertView;
        }

        class ViewHolder
        {
            ImageView mIcon;
            TextView  mTitle;
            ImageView mAction;
        }
    }
}
