// Stand-in for the Baidu search SDK's reverse geocode result (MainActivity's listener method
// takes one; the stand-in GeoCoder never makes one).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {
}
