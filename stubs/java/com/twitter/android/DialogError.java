package com.twitter.android;

/**
 * Stand-in for the Twitter dialog library's DialogError (a sign-in service that no registry
 * serves): the authorization dialog failed to load.
 */
public class DialogError extends Throwable {
}
