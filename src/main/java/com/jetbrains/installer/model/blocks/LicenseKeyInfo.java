/*
 * Holds one license key for the installer model, serializes it to JSON as the bare key object and
 * writes it into Properties as license-key and license-user-name entries prefixed by the product
 * id. resolveKnownKeysFromProperties rebuilds a key from extracted service properties, reusing the
 * id, distribution version data and product type of an already known key. Each LicenseKey
 * validates itself once in its constructor through WizardLicenseCheckResult, including
 * dot-separated multipart keys. The stored check result then drives the status, limitations and
 * guest-ban answers.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.jetbrains.installer.license.ProductInfo;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import jetbrains.ring.license.License;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseKeyInfo implements DumpableBlock {
    private static final String PRODUCT_ID_PROPERTY = "id";
    private static final String PRODUCT_NAME_PROPERTY = "productName";
    private static final String STATUS_PROPERTY = "status";
    private static final String LIMITATIONS_PROPERTY = "limitations";
    public static final String KEY_PROPERTY = "key";
    public static final String USER_NAME_PROPERTY = "userName";

    /**
     * Null until a key is set, and null again after clearKey; dump and isGuestBanForbidden
     * dereference it in their main paths.
     */
    @JsonIgnore
    private LicenseKey licenseKey;

    @JsonValue
    public LicenseKey getKey() {
        return licenseKey;
    }

    public void setKey(LicenseKey key) {
        licenseKey = key;
    }

    /**
     * Returns a fresh block; it stays empty when the known block has no key. The id, versions and
     * product type come from the known key, not from the service id, so only the user name and key
     * string are taken from the properties.
     */
    public static LicenseKeyInfo resolveKnownKeysFromProperties(@NotNull Properties extractedProperties,
                                                                @NotNull LicenseKeyInfo knownLicenseKey) {
        LicenseKeyInfo licenseKeyInfo = new LicenseKeyInfo();

        if (knownLicenseKey.getKey() != null) {
            Map<String, String> serviceToLicenseKey =
                    PropertiesBasedConfigurationHelper.getHelper().getServicesPropertyValue(
                            extractedProperties,
                            "license-key"
                    );

            // Each service overwrites the block's single key, so with several services only the
            // last one in the map's iteration order survives.
            for (String serviceId : serviceToLicenseKey.keySet()) {
                LicenseKey knownKey = knownLicenseKey.getKey();
                if (knownKey != null) {
                    String licenseKey = serviceToLicenseKey.get(serviceId);

                    String licenseUserName = PropertiesBasedConfigurationHelper.getHelper()
                            .getMandatoryServiceProperty(
                                    extractedProperties,
                                    serviceId,
                                    "license-user-name"
                            );

                    // The constructor behind createKeyFrom runs the full license check right away,
                    // so this call already validates the extracted key.
                    LicenseKey extractedKey = LicenseKey.createKeyFrom(
                            licenseUserName,
                            licenseKey,
                            knownKey
                    );

                    licenseKeyInfo.setKey(extractedKey);
                } else {
                    getLogger().warn("Skipping license key for service " + serviceId + " ...");
                }
            }
        }
        return licenseKeyInfo;
    }

    @JsonIgnore
    public void clearKey() {
        licenseKey = null;
    }

    @JsonIgnore
    public void addKeysFrom(@NotNull LicenseKeyInfo other) {
        this.licenseKey = other.getKey();
    }

    @JsonIgnore
    public void updateKeysFrom(@NotNull LicenseKeyInfo otherLicenseKeyInfo) {
        LicenseKey otherKey = otherLicenseKeyInfo.getKey();
        if (licenseKey != null && otherKey != null) {
            licenseKey = otherKey;
        }
    }

    @Override
    public void dump(@NotNull Properties properties, @NotNull DumpContext dumpContext) {
        /* Dump key only if there is key set, to prevent overriding it to default value */
        boolean notUpgradeOrDefaultKeyIsSet = !dumpContext.isUpgrade()
                || dumpContext.getDefaultUpgradeLicenseKeyInfo().getKey() != null;
        if (notUpgradeOrDefaultKeyIsSet) {
            String productId = licenseKey.getId();
            String key = licenseKey.getKey();
            String licenseUserName = licenseKey.getUserName();

            properties.setProperty(
                PropertiesBasedConfigurationHelper.getHelper()
                    .getPrefixedPropertyName(productId,
                                             "license-key"),
                    key
            );

            properties.setProperty(
                PropertiesBasedConfigurationHelper.getHelper()
                    .getPrefixedPropertyName(productId,
                                             "license-user-name"),
                    licenseUserName
            );
        }
    }

    /**
     * @return true if the license check passed and the license forbids banning guests
     */
    @JsonIgnore
    public boolean isGuestBanForbidden() {
        // Needs a set key; the guest-ban flag counts only when the stored check status is OK, so a
        // failed check always yields false.
        boolean isGuestBanForbidden = false;
        if (WizardLicenseCheckResult.Status.OK.equals(licenseKey.getStatus())) {
            if (licenseKey.getCheckResult().isGuestBanForbidden()) {
                isGuestBanForbidden = true;
            }
        }
        return  isGuestBanForbidden;
    }

    /**
     * Looks the logger up on every call instead of holding it in a static field.
     */
    private static Logger getLogger() {
        return LoggerFactory.getLogger(LicenseKeyInfo.class);
    }

    /**
     * Carries only a key string and user name, bound by Jackson through the annotated private
     * fields since there are no setters.
     */
    public static class LicenseKeyUpdateInfo {
        @JsonProperty(KEY_PROPERTY)
        private String key;

        @JsonProperty(USER_NAME_PROPERTY)
        private String userName;

        public String getKey() {
            return key;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * JSON exposes id, key and userName plus the derived productName, status and limitations. The
     * check result is computed once in the constructor and never recomputed, so changing its
     * inputs needs a new instance, as createKeyFrom does.
     */
    public static class LicenseKey {
        @JsonProperty(PRODUCT_ID_PROPERTY)
        private String id;

        @JsonProperty(KEY_PROPERTY)
        private String key;

        @JsonProperty(USER_NAME_PROPERTY)
        private String userName;

        @JsonIgnore
        private WizardLicenseCheckResult checkResult = null;

        @JsonIgnore
        private ProductInfo productType;

        private final Integer distMajorVersion;

        private final Integer distMinorVersion;

        private final Integer distBuildNumber;

        private final Date firstMajorReleaseDate;

        @JsonProperty(PRODUCT_NAME_PROPERTY)
        public String getProductName() {
            // The product type is null when neither the caller nor the license check could supply
            // it.
            return productType != null ? productType.toString() : "Not available";
        }

        @JsonProperty(STATUS_PROPERTY)
        public WizardLicenseCheckResult.Status getStatus() {
            // checkResult is assigned in every constructor call, so this reads the status of the
            // initial check.
            return checkResult.getStatus();
        }

        @JsonProperty(LIMITATIONS_PROPERTY)
        public Map<String, String> getLimitations() {
            // Passes the product's field filter, or null when the product type is unknown.
            return checkResult.toMap(productType != null ? productType.getFieldsToShow() : null);
        }

        /**
         * Constructor for first key info
         */
        public LicenseKey(@NotNull String id,
                          @NotNull String userName,
                          @NotNull String key,
                          @Nullable Integer distMajorVersion,
                          @Nullable Integer distMinorVersion,
                          @Nullable Integer distBuildNumber,
                          @Nullable Date firstMajorReleaseDate) {
            // Passes no product type, so the constructor infers it from the check result when the
            // license parses.
            this(id, userName, key, distMajorVersion, distMinorVersion, distBuildNumber, firstMajorReleaseDate, null);
        }

        private LicenseKey(@NotNull String id,
                          @NotNull String userName,
                          @NotNull String key,
                          @Nullable Integer distMajorVersion,
                          @Nullable Integer distMinorVersion,
                          @Nullable Integer distBuildNumber,
                          @Nullable Date firstMajorReleaseDate,
                          @Nullable ProductInfo productType) {
            this.id = id;
            this.userName = userName;
            this.key = key;
            this.distMajorVersion = distMajorVersion;
            this.distMinorVersion = distMinorVersion;
            this.distBuildNumber = distBuildNumber;
            this.firstMajorReleaseDate = firstMajorReleaseDate;
            this.productType = productType;
            // Must run after every other field is assigned, because the check reads key, userName,
            // productType and the version fields through this.
            this.checkResult = checkLicense();

            // A caller-supplied product type wins; otherwise the parsed license's type is adopted.
            if (this.productType == null && checkResult.getLicense() != null) {
                this.productType = checkResult.getProductType();
            }
        }

        public static LicenseKey createKeyFrom(@NotNull String userName,
                                               @NotNull String key,
                                               @NotNull LicenseKey other) {
            // Keeps the other key's id, distribution data and product type while taking a new user
            // name and key; the result is checked anew.
            return new LicenseKey(
                    other.id,
                    userName,
                    key,
                    other.distMajorVersion,
                    other.distMinorVersion,
                    other.distBuildNumber,
                    other.firstMajorReleaseDate,
                    other.productType
            );
        }

        public String getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getUserName() {
            return userName;
        }

        private WizardLicenseCheckResult checkLicense() {
            // The regex escape makes the split happen on literal dots, so "a.b.c" yields three
            // parts; a key without dots goes straight to the single-part check.
            String[] licenseKeys = key.split("\\.");
            if (licenseKeys.length == 1) {
                return checkLicense(key, this);
            }

            List<WizardLicenseCheckResult> checkResults = new ArrayList<>();
            for (int i = 0; i < licenseKeys.length; i += 1) {
                // Returns the first failing part's own result, so its status reaches the caller
                // unchanged.
                final WizardLicenseCheckResult checkResult = checkLicense(licenseKeys[i], this);
                if (checkResult.getStatus() != WizardLicenseCheckResult.Status.OK) {
                    getLogger().debug("Invalid part " + i + " of multipart license key, status " + checkResult.getStatus().toString());
                    return checkResult;
                }
                checkResults.add(checkResult);
            }

            // The first part is the reference license for all later comparisons and supplies the
            // final result.
            final License youtrackLicense = checkResults.get(0).getLicense();
            // With three or more parts, parts one and two are read as agents and reporters, and
            // agents ≤ users ≤ reporters must hold. For example 50 users, 10 agents and 100
            // reporters pass, while 50 users with 60 agents fail. Two-part keys skip this rule,
            // and parts beyond the third only face the consistency checks below.
            if (licenseKeys.length >= 3) {
                final int youtrackUsers = youtrackLicense.getUserCount();
                final int helpdeskAgents = checkResults.get(1).getLicense().getUserCount();
                final int helpdeskReporters = checkResults.get(2).getLicense().getUserCount();

                if (helpdeskReporters < youtrackUsers || youtrackUsers < helpdeskAgents) {
                    getLogger().debug("Invalid multipart license submitted with "
                                + youtrackUsers + " users, "
                                + helpdeskAgents + " agents, "
                                + helpdeskReporters + " reporters");

                    return new WizardLicenseCheckResult(userName, WizardLicenseCheckResult.Status.INVALID_KEY);
                }
            }

            // Runs only after every part passed individually; "k1.k1" gives one distinct key
            // against two parts and is rejected.
            final ArrayList<String> distinctKeys = new ArrayList<>(new HashSet(Arrays.asList(licenseKeys)));
            if (distinctKeys.size() < licenseKeys.length) {
                getLogger().debug("Multipart license contains duplicates, rejecting");
                return new WizardLicenseCheckResult(userName, WizardLicenseCheckResult.Status.INVALID_KEY);
            }

            final boolean hosted = youtrackLicense.isHosted();
            final long freeUpgradeEnd = youtrackLicense.getUpgradeExpirationTime();
            final long expiration = youtrackLicense.getExpirationTime();
            final int productType = youtrackLicense.getProduct().getType();

            // Every later part must match the first in hosting mode and product type, and in
            // expiration and upgrade expiration within one day.
            for (int i = 1; i < checkResults.size(); i += 1) {
                final License license = checkResults.get(i).getLicense();
                if (license.isHosted() != hosted) {
                    getLogger().debug("All parts of multipart license key should be either for standalone or cloud instance");
                    return new WizardLicenseCheckResult(userName, WizardLicenseCheckResult.Status.INVALID_KEY);
                }
                if (license.getProduct().getType() != productType) {
                    getLogger().debug("All parts of multipart license key should have the same product type");
                    return new WizardLicenseCheckResult(userName, WizardLicenseCheckResult.Status.INVALID_KEY);
                }
                // One day is 86,400,000 ms: parts expiring 12 hours apart pass, 25 hours apart
                // fail.
                if (Math.abs(license.getExpirationTime() - expiration) > TimeUnit.DAYS.toMillis(1)) {
                    getLogger().debug("All parts of multipart license key should have the same expiration time");
                    return new WizardLicenseCheckResult(userName, WizardLicenseCheckResult.Status.INVALID_KEY);
                }
                if (Math.abs(license.getUpgradeExpirationTime() - freeUpgradeEnd) > TimeUnit.DAYS.toMillis(1)) {
                    getLogger().debug("All parts of multipart license key should have the same upgrade expiration time");
                    return new WizardLicenseCheckResult(userName, WizardLicenseCheckResult.Status.INVALID_KEY);
                }
            }

            // On success the caller sees only the first part's result, so status and limitations
            // describe that part.
            return checkResults.get(0);
        }

        /**
         * Checks once without the build number so the product type can be learned from the license
         * when none is known yet. Unless that type is Upsource, the check is repeated with the
         * build number and that second result replaces the first. Upsource keeps the result
         * without the build number. When the type stays unknown, the second check runs with a null
         * product id.
         */
        private static WizardLicenseCheckResult checkLicense(String key, LicenseKey licenseKey) {
            ProductInfo currentProductType = licenseKey.productType;

            WizardLicenseCheckResult checkResult = WizardLicenseCheckResult.checkLicense(
                    licenseKey.userName,
                    key,
                    currentProductType != null ? currentProductType.getLicenseProductId() : null,
                    licenseKey.distMajorVersion,
                    licenseKey.distMinorVersion,
                    /* omit build number check */ null,
                    licenseKey.firstMajorReleaseDate
            );

            if (currentProductType == null && checkResult.getLicense() != null) {
                currentProductType = checkResult.getProductType();
            }

            //provide null build number for Upsource
            if (currentProductType == null || !currentProductType.getType().equals(ProductInfo.ProductType.UPSOURCE)) {
                checkResult = WizardLicenseCheckResult.checkLicense(
                        licenseKey.userName,
                        key,
                        currentProductType != null ? currentProductType.getLicenseProductId() : null,
                        licenseKey.distMajorVersion,
                        licenseKey.distMinorVersion,
                        licenseKey.distBuildNumber,
                        licenseKey.firstMajorReleaseDate
                );
            }
            return checkResult;
        }

        public WizardLicenseCheckResult getCheckResult() {
            return checkResult;
        }

        public Date getFirstMajorReleaseDate() {
            return firstMajorReleaseDate;
        }

        public Integer getDistMajorVersion() {
            return distMajorVersion;
        }

        public Integer getDistMinorVersion() {
            return distMinorVersion;
        }

        public Integer getDistBuildNumber() {
            return distBuildNumber;
        }

        /**
         * Either passed in through createKeyFrom or inferred from the license during construction;
         * null if neither applied.
         */
        public ProductInfo getProductType() {
            return productType;
        }

    }
}
