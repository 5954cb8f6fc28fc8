package com.jetbrains.installer.license;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A product that a license key can be for.
 */
public class ProductInfo {
    /**
     * The products in the order of the licence library's product type numbers.
     */
    public enum ProductType {
        UPSOURCE
    }

    private final ProductType type;

    private ProductInfo(ProductType type) {
        this.type = type;
    }

    /**
     * @return the product of the licence library's product type number, or null for one that ProductType does not know
     */
    @Nullable
    public static ProductInfo fromLicenseProductType(int licenseProductType) {
        ProductType[] types = ProductType.values();
        return licenseProductType >= 0 && licenseProductType < types.length
                ? new ProductInfo(types[licenseProductType])
                : null;
    }

    public ProductType getType() {
        return type;
    }

    /**
     * @return the product id that the licence library checks a key against
     */
    public String getLicenseProductId() {
        return type.name();
    }

    /**
     * @return the names of the limitations shown for this product
     */
    public List<String> getFieldsToShow() {
        return Arrays.asList(WizardLicenseCheckResult.USER_COUNT,
                             WizardLicenseCheckResult.EXPIRATION_TIME,
                             WizardLicenseCheckResult.UPGRADE_EXPIRATION_TIME);
    }

    @Override
    public String toString() {
        return type.name();
    }
}
