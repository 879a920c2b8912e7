// Stands in for the ERP platform's entity metadata cache: one MainEntityType per entity number,
// read from a plain metadata file on the class path where one exists.
//
// Metadata file format: class-path file metadata/<entity number>.properties (UTF-8), one line per
// field, blank lines and lines starting with # ignored:
//   <field>=<type>                 type: string, long, int, decimal, date, boolean,
//                                  ref:<entity number>, multiref:<entity number>, entry
//   <entry>.<field>=<type>         a field of the rows of entry <entry>
//   <field>.items=<value>:<name>,<value>:<name>    the combo items of <field>
// A multiref field holds rows whose fbasedataid refers to the given entity (<field>.fbasedataid is
// declared with it). id (long) is always declared. Without a file, the fields are the properties
// the entity's stored objects carry.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Property;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, number -> new MainEntityType(number, readFields(number)));
    }

    private static Map<String, Property> readFields(String number) {
        String path = "metadata/" + number + ".properties";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader != null ? loader.getResourceAsStream(path) : null;
        if (in == null) {
            in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            return null;
        }
        Map<String, Property> fields = new LinkedHashMap<>();
        Map<String, String> items = new LinkedHashMap<>();
        fields.put("id", new Property("id", "long"));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(eq + 1).trim();
                if (key.endsWith(".items")) {
                    items.put(key.substring(0, key.length() - ".items".length()), value);
                    continue;
                }
                fields.put(key, new Property(key, value));
                if (value.startsWith("multiref:")) {
                    fields.put(key + ".fbasedataid", new Property(key + ".fbasedataid", "ref:" + value.substring("multiref:".length())));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, String> entry : items.entrySet()) {
            Property field = fields.get(entry.getKey());
            if (field == null) {
                field = new Property(entry.getKey(), "string");
                fields.put(entry.getKey(), field);
            }
            for (String item : entry.getValue().split(",")) {
                int colon = item.indexOf(':');
                if (colon > 0) {
                    field.getComboItems().add(new ValueMapItem(item.substring(0, colon).trim(), new LocaleString(item.substring(colon + 1).trim())));
                }
            }
        }
        return fields;
    }
}
