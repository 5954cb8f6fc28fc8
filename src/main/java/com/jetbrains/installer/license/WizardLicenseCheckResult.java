/*
 * Wraps one call to the licence library's License.check in an immutable result. checkLicense runs
 * the check and picks OK when a License comes back, or INVALID_KEY when it gets null. An OK result
 * then reads its limitations and product from that License through toMap and getProductType. A
 * result without a license answers with an empty map, a null product and no guest-ban restriction.
 * The string constants name the limitation fields, and ProductInfo passes three of them to choose
 * which fields to show.
 */
package com.jetbrains.installer.license;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.ring.license.License;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The licence library's answer for one key: OK with the license it grants, or INVALID_KEY with none.
 */
public class WizardLicenseCheckResult {
    public static final String USER_COUNT = "userCount";
    public static final String HOSTED = "hosted";
    public static final String EXPIRATION_TIME = "expirationTime";
    public static final String UPGRADE_EXPIRATION_TIME = "upgradeExpirationTime";

    public enum Status {
        OK,
        INVALID_KEY
    }

    private final String userName;

    private final Status status;

    @Nullable
    private final License license;

    /**
     * This public form always leaves the license null, so toMap, getProductType and
     * isGuestBanForbidden treat the result as unlicensed whatever status is passed.
     */
    public WizardLicenseCheckResult(String userName, Status status) {
        this(userName, status, null);
    }

    private WizardLicenseCheckResult(String userName, Status status, @Nullable License license) {
        this.userName = userName;
        this.status = status;
        this.license = license;
    }

    public static WizardLicenseCheckResult checkLicense(@NotNull String userName,
                                                        @NotNull String key,
                                                        @Nullable String licenseProductId,
                                                        @Nullable Integer distMajorVersion,
                                                        @Nullable Integer distMinorVersion,
                                                        @Nullable Integer distBuildNumber,
                                                        @Nullable Date firstMajorReleaseDate) {
        // A null from the library is the only sign of refusal, and the status is chosen from that
        // alone.
        License license = License.check(userName, key, licenseProductId, distMajorVersion, distMinorVersion,
                                        distBuildNumber, firstMajorReleaseDate);
        return license != null
                ? new WizardLicenseCheckResult(userName, Status.OK, license)
                : new WizardLicenseCheckResult(userName, Status.INVALID_KEY);
    }

    public Status getStatus() {
        return status;
    }

    @Nullable
    public License getLicense() {
        return license;
    }

    /**
     * @return the license's product, or null with no license or for a product that ProductType does not know
     */
    @Nullable
    public ProductInfo getProductType() {
        // The library's number is taken as a ProductType position: type 0 gives UPSOURCE, and any
        // other number gives null.
        return license != null ? ProductInfo.fromLicenseProductType(license.getProduct().getType()) : null;
    }

    /**
     * @param fieldsToShow the names of the limitations to give, or null for all of them
     * @return the license's limitations by name; empty with no license
     */
    public Map<String, String> toMap(@Nullable Collection<String> fieldsToShow) {
        // LinkedHashMap keeps insertion order, so the fields come out as userCount, hosted,
        // expirationTime and upgradeExpirationTime.
        Map<String, String> limitations = new LinkedHashMap<>();
        if (license != null) {
            limitations.put(USER_COUNT, String.valueOf(license.getUserCount()));
            limitations.put(HOSTED, String.valueOf(license.isHosted()));
            // Epoch milliseconds become ISO-8601 UTC text; for example, 0 becomes
            // 1970-01-01T00:00:00Z.
            limitations.put(EXPIRATION_TIME, Instant.ofEpochMilli(license.getExpirationTime()).toString());
            limitations.put(UPGRADE_EXPIRATION_TIME, Instant.ofEpochMilli(license.getUpgradeExpirationTime()).toString());
            if (fieldsToShow != null) {
                // Retaining on the key set removes entries from the map itself. Names in
                // fieldsToShow that are not among the four are ignored, and an empty collection
                // leaves the map empty.
                limitations.keySet().retainAll(fieldsToShow);
            }
        }
        return limitations;
    }

    public boolean isGuestBanForbidden() {
        // Without a license, the restriction is reported as off.
        return license != null && license.isGuestBanForbidden();
    }
}
