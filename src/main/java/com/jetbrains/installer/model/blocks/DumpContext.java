package com.jetbrains.installer.model.blocks;

import org.jetbrains.annotations.NotNull;

/**
 * What a block needs to know about the install while it dumps itself.
 */
public class DumpContext {
    private final boolean upgrade;

    private final LicenseKeyInfo defaultUpgradeLicenseKeyInfo;

    public DumpContext(boolean upgrade, @NotNull LicenseKeyInfo defaultUpgradeLicenseKeyInfo) {
        this.upgrade = upgrade;
        this.defaultUpgradeLicenseKeyInfo = defaultUpgradeLicenseKeyInfo;
    }

    public boolean isUpgrade() {
        return upgrade;
    }

    public LicenseKeyInfo getDefaultUpgradeLicenseKeyInfo() {
        return defaultUpgradeLicenseKeyInfo;
    }
}
