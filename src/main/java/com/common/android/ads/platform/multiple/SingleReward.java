package com.common.android.ads.platform.multiple;

/**
 * Element type of MkMultipleRewards' container. It has no members.
 */
@SuppressWarnings({"unused", "rawtypes"})
public class SingleReward {
}
