/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.zalberen.io.model;

public class ExploreItem {
}
