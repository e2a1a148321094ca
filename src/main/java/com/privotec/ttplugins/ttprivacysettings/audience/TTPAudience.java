/*
 * Holds the audience mode fixed at setup; there is no setter to change it afterwards.
 */
package com.privotec.ttplugins.ttprivacysettings.audience;

import com.privotec.ttplugins.ttpcore.enums.AudienceMode;

/**
 * The game's audience, from the host's settings.
 */
public class TTPAudience {
    private final AudienceMode mAudienceMode;

    public TTPAudience(AudienceMode audienceMode) {
        mAudienceMode = audienceMode;
    }

    public AudienceMode getAudienceMode() {
        return mAudienceMode;
    }

    /**
     * Only CHILDREN counts as under age; MIXED_UNKNOWN gives false.
     */
    public boolean isUnderAged() {
        return mAudienceMode == AudienceMode.CHILDREN;
    }
}
