/*
 * Exercises LicenseKeyInfo through building a key, its JSON form, dumping into and resolving from
 * properties, and moving keys between instances. The info helper gives each test a key for service
 * svc and user alice. Because License.check returns null for every key, the tests expect
 * INVALID_KEY, the "Not available" product name and empty limitations.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseKeyInfoTest {
    private final ObjectMapper mapper = new ObjectMapper();

    private static LicenseKeyInfo info(String key) {
        LicenseKeyInfo info = new LicenseKeyInfo();
        info.setKey(new LicenseKeyInfo.LicenseKey("svc", "alice", key, 1, 0, 100, new Date(0)));
        return info;
    }

    @Test
    void everyKeyIsRefusedWholeOrByParts() {
        // A plain key and a dotted key are both expected to be refused in the same way.
        for (String key : new String[] {"AAAA", "AAAA.BBBB"}) {
            LicenseKeyInfo info = info(key);
            assertEquals(WizardLicenseCheckResult.Status.INVALID_KEY, info.getKey().getStatus());
            assertEquals("Not available", info.getKey().getProductName());
            assertTrue(info.getKey().getLimitations().isEmpty());
            assertFalse(info.isGuestBanForbidden());
        }
    }

    @Test
    void jsonIsTheBareKey() throws Exception {
        JsonNode json = mapper.readTree(mapper.writeValueAsString(info("AAAA")));
        assertEquals("svc", json.get("id").asText());
        assertEquals("AAAA", json.get("key").asText());
        assertEquals("alice", json.get("userName").asText());
        assertEquals("Not available", json.get("productName").asText());
        assertEquals("INVALID_KEY", json.get("status").asText());
        assertTrue(json.get("limitations").isEmpty());
        // The internal check result and the product type must stay out of the JSON.
        assertFalse(json.has("checkResult") || json.has("productType"));

        // An info with no key serializes as JSON null rather than as an empty object.
        assertEquals("null", mapper.writeValueAsString(new LicenseKeyInfo()));

        LicenseKeyInfo.LicenseKeyUpdateInfo update =
                mapper.readValue("{\"key\":\"BBBB\",\"userName\":\"bob\"}", LicenseKeyInfo.LicenseKeyUpdateInfo.class);
        assertEquals("BBBB", update.getKey());
        assertEquals("bob", update.getUserName());
    }

    @Test
    void dumpedKeyIsReadBack() {
        LicenseKeyInfo info = info("AAAA");
        Properties properties = new Properties();
        info.dump(properties, new DumpContext(false, new LicenseKeyInfo()));
        // Dumped names follow the helper's serviceId.name scheme, with license-key and
        // license-user-name as the names.
        assertEquals("AAAA", properties.getProperty("svc.license-key"));
        assertEquals("alice", properties.getProperty("svc.license-user-name"));

        LicenseKeyInfo.LicenseKey read = LicenseKeyInfo.resolveKnownKeysFromProperties(properties, info).getKey();
        assertEquals("svc", read.getId());
        assertEquals("alice", read.getUserName());
        assertEquals("AAAA", read.getKey());

        // Resolving against an info with no key yields no key, even though the properties hold one
        // for svc.
        assertNull(LicenseKeyInfo.resolveKnownKeysFromProperties(properties, new LicenseKeyInfo()).getKey());
    }

    @Test
    void upgradeWithNoDefaultKeyWritesNothing() {
        Properties properties = new Properties();
        // With upgrade set and a default info that has no key, dump writes nothing.
        info("AAAA").dump(properties, new DumpContext(true, new LicenseKeyInfo()));
        assertTrue(properties.isEmpty());
    }

    @Test
    void keyWithoutUserNameFailsNamingTheProperty() {
        Properties properties = new Properties();
        properties.setProperty("svc.license-key", "AAAA");
        // A key without its user name must raise the mandatory-property error, and the message
        // must name the missing property.
        Exception error = assertThrows(IllegalArgumentException.class,
                () -> LicenseKeyInfo.resolveKnownKeysFromProperties(properties, info("AAAA")));
        assertTrue(error.getMessage().contains("svc.license-user-name"));
    }

    @Test
    void mergingKeys() {
        LicenseKeyInfo info = info("AAAA");
        LicenseKeyInfo other = info("BBBB");
        LicenseKeyInfo empty = new LicenseKeyInfo();

        // updateKeysFrom gives an empty info no key, and an empty source leaves the existing key
        // as it is. A source with a key replaces the target's key with that same object.
        empty.updateKeysFrom(other);
        assertNull(empty.getKey());
        info.updateKeysFrom(empty);
        assertEquals("AAAA", info.getKey().getKey());
        info.updateKeysFrom(other);
        assertSame(other.getKey(), info.getKey());

        // Unlike updateKeysFrom, addKeysFrom takes over the source's state even when it is empty,
        // which clears the key here.
        info.addKeysFrom(empty);
        assertNull(info.getKey());
        empty.addKeysFrom(other);
        assertSame(other.getKey(), empty.getKey());

        empty.clearKey();
        assertNull(empty.getKey());
    }

    @Test
    void helperPicksOnePropertyPerService() {
        Properties properties = new Properties();
        properties.setProperty("a.license-key", "A");
        properties.setProperty("b.license-key", "B");
        properties.setProperty("a.license-user-name", "alice");
        // Only names ending in .license-key are picked, so a.license-user-name is ignored and each
        // service gets one value.
        assertEquals(Map.of("a", "A", "b", "B"),
                PropertiesBasedConfigurationHelper.getHelper().getServicesPropertyValue(properties, "license-key"));
    }
}
