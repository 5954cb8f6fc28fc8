import com.fasterxml.jackson.databind.ObjectMapper;
import com.jetbrains.installer.model.blocks.DumpContext;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;

import java.util.Date;
import java.util.Properties;

/**
 * Does the installer's part: makes a key info, shows it as JSON, dumps it into properties, reads
 * it back and, given a key update as JSON, applies it.
 * Arguments: serviceId userName key [keyUpdateJson]
 */
public class LicenseKeyExample {
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper();

        LicenseKeyInfo info = new LicenseKeyInfo();
        info.setKey(new LicenseKeyInfo.LicenseKey(args[0], args[1], args[2], 1, 0, 100, new Date(0)));
        System.out.println("key info: " + mapper.writeValueAsString(info));

        Properties properties = new Properties();
        info.dump(properties, new DumpContext(false, new LicenseKeyInfo()));
        System.out.println("properties: " + properties);

        LicenseKeyInfo resolved = LicenseKeyInfo.resolveKnownKeysFromProperties(properties, info);
        System.out.println("read back: " + mapper.writeValueAsString(resolved));

        if (args.length > 3) {
            LicenseKeyInfo.LicenseKeyUpdateInfo update =
                    mapper.readValue(args[3], LicenseKeyInfo.LicenseKeyUpdateInfo.class);
            LicenseKeyInfo updated = new LicenseKeyInfo();
            updated.setKey(LicenseKeyInfo.LicenseKey.createKeyFrom(update.getUserName(), update.getKey(), resolved.getKey()));
            resolved.updateKeysFrom(updated);
            System.out.println("updated: " + mapper.writeValueAsString(resolved));
        }
    }
}
