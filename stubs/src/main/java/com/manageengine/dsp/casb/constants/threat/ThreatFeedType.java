// Stand-in for the host's threat feed types: the FEED_TYPE values of table ThreatFeeds.
package com.manageengine.dsp.casb.constants.threat;

public enum ThreatFeedType {
    URL
}
