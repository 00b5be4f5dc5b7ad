/*
 * Holds the list of DfpCustomPromo objects that Gson maps to the JSON key "cachedData"; the list
 * starts out empty.
 */
package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CachedCreativeData {
    @SerializedName("cachedData")
    public ArrayList<DfpCustomPromo> cachedDfpCustomPromoList = new ArrayList<>();
}
