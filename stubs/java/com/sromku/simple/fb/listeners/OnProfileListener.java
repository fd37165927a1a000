package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/**
 * Stand-in for the simple-facebook library's profile listener (a sign-in service that no registry
 * serves); a class, as callers call super.onComplete.
 */
public abstract class OnProfileListener {
    public void onComplete(Profile response) {
    }
}
