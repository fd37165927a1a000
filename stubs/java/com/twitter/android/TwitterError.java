package com.twitter.android;

/**
 * Stand-in for the Twitter dialog library's TwitterError (a sign-in service that no registry
 * serves): an error Twitter answered during authorization.
 */
public class TwitterError extends Throwable {
}
