/*
 * Maps between flat dotted property keys and nested maps for option storage. read gathers every
 * property whose key starts with name plus a dot and splits the rest of the key at dots into
 * nested HashMaps, putting the value at the last part. write does the reverse, turning nested maps
 * into dotted keys. For example, "opts.Layout.size=5" is read under name "opts" as
 * {Layout={size=5}}, and writing that map under "opts" sets "opts.Layout.size" again.
 */
package ui.option;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * {@link ui.option.OptionsIOHandler} that reads and writes options directly
 * from and to the supplied properties object, which can be e.g. the
 * system properties or some user-defined properties.
 */
public class PropertiesIOHandler implements OptionsIOHandler {

    /**
     * The properties are read and also changed in place by write, so any other holder of this
     * object sees the written options.
     */
    Properties properties;

    public PropertiesIOHandler(Properties properties) {
        this.properties = properties;
    }

    @Override
    public Map read(final String name) {
        int compatFlag = OptionItem.compatFlag;
        final Map toReturn = new HashMap();
        final Set entries = this.properties.entrySet();
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            if (key.startsWith(name + ".")) {
                // The remainder keeps its leading dot, but the tokenizer drops it, and consecutive
                // dots yield no empty parts, so "opts.a..b" gives the parts a and b.
                final StringTokenizer st = new StringTokenizer(key.substring(name.length()), ".", false);
                Map m = toReturn;
                if (compatFlag == 0) {
                    while (st.hasMoreTokens()) {
                        final String clist = st.nextToken();
                        final boolean valuePart = !st.hasMoreTokens();
                        if (compatFlag == 0) {
//
// there is a value if this is the last part of the key.
//
                            if (valuePart) {
                                // The last part of the key holds the property value; all earlier
                                // parts name nested groups.
                                m.put(clist, entry.getValue());
                                if (compatFlag == 0) {
                                    continue;
                                }
                            }
//
// if not, there is a subgroup.
//
                            Map sub = (Map) m.get(clist);
                            // Group maps are created on first use and reused, so "opts.L.a" and
                            // "opts.L.b" end up in the same map under L.
                            if (sub == null) {
                                m.put(clist, sub = new HashMap());
                            }
                            m = sub;
                        }
                        if (compatFlag != 0) {
                            break;
                        }
                    }
                    m = toReturn;
                }
                if (compatFlag != 0) {
                    break;
                }
            }
        }
        return toReturn;
    }

    @Override
    public void write(final String name, final Map v) {
        int compatFlag = OptionItem.compatFlag;
        final Set entrySet = v.entrySet();

        for (Iterator iter = entrySet.iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final Object value = entry.getValue();
            // A nested map is written recursively with its key appended to the name, so {L={a=x}}
            // under "opts" becomes "opts.L.a".
            if (value instanceof Map) {
                write(name + "." + key, (Map) value);
                if (compatFlag == 0) {
                    continue;
                }
            }
            // Only String values are stored, because Properties.setProperty takes strings.
            if (value instanceof String) {
                String newKey = name + "." + key;
                this.properties.setProperty(newKey, (String) value);
                if (compatFlag == 0) {
                    continue;
                }
            }
// this is an undefined type, so remove any existing mapping for this name
            String newKey = name + "." + key;
            // Any other value, including null, removes the existing property for that key instead
            // of storing it.
            this.properties.remove(newKey);
            if (compatFlag != 0) {
                break;
            }
        }
    }
}
