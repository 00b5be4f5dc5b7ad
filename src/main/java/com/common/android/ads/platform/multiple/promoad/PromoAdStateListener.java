/*
 * Callbacks added to a PromoAdCreative through handlePromoAdCreativeJson, each given the
 * DfpCustomPromo concerned.
 */
package com.common.android.ads.platform.multiple.promoad;

import com.common.android.ads.platform.multiple.videonative.DfpCustomPromo;

public interface PromoAdStateListener {
    void onPromoAdAssetDownloaded(DfpCustomPromo dfpCustomPromo);

    void onPromoAdChanged(DfpCustomPromo dfpCustomPromo);

    void onPromoAdUpdated(DfpCustomPromo dfpCustomPromo);
}
