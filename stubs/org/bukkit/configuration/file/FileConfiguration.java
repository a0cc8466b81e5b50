// Stand-in for the Bukkit/Paper server API (stubs/): only what ObroRia and the stand-in server call.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The top-level keys of a YAML file; a value of another type than asked for gives the default. */
public class FileConfiguration {
    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) { this.values = values; }

    public int getInt(String path, int def) { return values.get(path) instanceof Number n ? n.intValue() : def; }

    public boolean getBoolean(String path, boolean def) { return values.get(path) instanceof Boolean b ? b : def; }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value != null ? value.toString() : def;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> l)
            for (Object o : l) if (o instanceof Number n) list.add(n.intValue());
        return list;
    }
}
