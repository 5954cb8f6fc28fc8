/*
 * Stand-in for the License of the outside licence library, which can't be had here. It holds no
 * vendor key to verify a key with, so check refuses every key and never hands back a License.
 */
package jetbrains.ring.license;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface License {
    int getUserCount();

    boolean isHosted();

    long getExpirationTime();

    long getUpgradeExpirationTime();

    @NotNull
    Product getProduct();

    boolean isGuestBanForbidden();

    interface Product {
        int getType();
    }

    /**
     * @return the license that the key grants the user for the product and version, or null when the key is refused
     */
    @Nullable
    static License check(@NotNull String userName,
                         @NotNull String key,
                         @Nullable String productId,
                         @Nullable Integer majorVersion,
                         @Nullable Integer minorVersion,
                         @Nullable Integer buildNumber,
                         @Nullable Date firstMajorReleaseDate) {
        return null;
    }
}
