/*
 * Seven filter choices with All first; declaration order sets each one's ordinal.
 */
package com.zalberen.io.model;

public enum ExploreFilter {
	All,
	Categories,
	Brands,
	Missions,
	Experts,
	Yaps,
	Stories
}
