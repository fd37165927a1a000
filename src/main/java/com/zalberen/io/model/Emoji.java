/*
 * Six reaction values from None to Love; declaration order fixes each ordinal from 0 to 5.
 */
package com.zalberen.io.model;

public enum Emoji {
	None,
	Angry,
	Sad,
	Indifferent,
	Happy,
	Love
}
