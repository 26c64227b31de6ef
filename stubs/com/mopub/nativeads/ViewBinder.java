/*
 * Stand-in for the MoPub ad SDK's ViewBinder, which is not served here. ArticlesAdapter only
 * holds a field of this type.
 */
package com.mopub.nativeads;

/**
 * This is empty, unlike MoPub's, which carries layout and view ids.
 */
public class ViewBinder {
}
