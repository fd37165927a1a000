/*
 * Base fragment with title helpers that use a CustomTitleActionBarListener host when there is one
 * and otherwise the support action bar of an ActionBarActivity; backupTitle saves the current
 * title for restoreTitle.
 */
package com.zalberen.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.zalberen.ui.CustomTitleActionBarListener;

public abstract class ZalberenFragment extends Fragment{
    /**
     * Null until backupTitle runs, so calling restoreTitle first sets a null title.
     */
    private String previousTitle;

    protected void backupTitle(){
        previousTitle = getTitle();
    }

    protected void restoreTitle(){
        setTitle(previousTitle);
    }

    protected void setTitle(String title){
        if(getActivity() instanceof CustomTitleActionBarListener) {
            ((CustomTitleActionBarListener) getActivity()).setCustomTitle(title);
        } else {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    protected String getTitle(){
        return getActivity() instanceof CustomTitleActionBarListener ? ((CustomTitleActionBarListener) getActivity()).getCustomTitle() :
                ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle().toString();
    }
}
