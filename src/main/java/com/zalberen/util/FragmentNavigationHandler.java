/*
 * Switches the fragment shown in one container between menu items and pushes further fragments
 * over it. Each NavigationItem keeps its fragment once created, so switching detaches the old
 * item's fragment and attaches or adds the new one instead of recreating it, while addFragment
 * replaces the container's content. Both paths update the shared currentDisplayedFragment.
 */
package com.zalberen.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.zalberen.ui.MainNavigationHandler;

import java.util.ArrayList;
import java.util.List;

public class FragmentNavigationHandler {

    private boolean mIsAddingToBackStack;

    private ActionBarActivity mActivity;

    public Fragment currentDisplayedFragment;

    public MainNavigationHandler.NavigationItem mSelectedItem;

    public List<MainNavigationHandler.NavigationItem> mMenuItems;

    private int mContainerId;

    public FragmentNavigationHandler(ActionBarActivity activity, int containerId) {
        this.mActivity = activity;
        this.mContainerId = containerId;
        mMenuItems = new ArrayList<>();
    }

    public void setAddToBackStack(boolean addToBackStack) {
        mIsAddingToBackStack = addToBackStack;
    }

    public void setNavigationItemSelected(MainNavigationHandler.NavigationItem navItem) {
        // Reselecting the current item does nothing unless fragments were pushed over it, in which
        // case the stack is cleared to return to the item's own fragment.
        if (mSelectedItem != navItem || hasBackStack()) {
            clearBackStack();
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            if (mSelectedItem != null) {
                if (mSelectedItem.mTabView != null) {
                    mSelectedItem.mTabView.setSelected(false);
                }
                if (mSelectedItem.mFragment != null) {
                    ft.detach(mSelectedItem.mFragment);
                }
            }
            if (navItem.mFragment == null) {
                // Created lazily on first selection and tagged with the class's simple name; later
                // selections reattach this same instance.
                navItem.mFragment = Fragment.instantiate(mActivity, navItem.clazz.getName(), null);
                ft.add(mContainerId, navItem.mFragment, navItem.clazz.getSimpleName());
            } else {
                ft.attach(navItem.mFragment);
            }
            if (navItem.mTabView != null) {
                navItem.mTabView.setSelected(true);
            }
            // The first selection never makes a back stack entry, so back cannot return to an
            // empty container.
            if (mIsAddingToBackStack && mSelectedItem != null) {
                ft.addToBackStack(null);
            }
            mSelectedItem = navItem;
            currentDisplayedFragment = mSelectedItem.mFragment;
            ft.commit();
        }
    }

    public void setNavigationItemSelected(int index) {
        setNavigationItemSelected(mMenuItems.get(index));
    }

    public void addFragment(Fragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        FragmentManager manager = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(mContainerId, fragment, tag);
        // Only a fragment pushed over one already shown gets a back stack entry.
        if (currentDisplayedFragment != null) {
            ft.addToBackStack(null);
        }
        currentDisplayedFragment = fragment;
        ft.commit();
    }

    public boolean hasBackStack() {
        return mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0;
    }


    public void clearBackStack() {
        if (hasBackStack()) {
            FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
            // Popping the first entry inclusively removes every entry, not just the top one.
            int rootEntryId = fragmentManager.getBackStackEntryAt(0).getId();
            fragmentManager.popBackStack(rootEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public int getSelectedIndex() {
        // Gives -1 when nothing has been selected yet or the selected item is not in mMenuItems.
        return mMenuItems.indexOf(mSelectedItem);
    }
}
