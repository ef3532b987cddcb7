// Stand-in for the smartads ad service's banner positions.
package com.smartads.ads;

public enum AdBannerType {
	CENTER_BOTTOM
}
