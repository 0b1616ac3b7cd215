// Stand-in for the Kingdee Cosmic platform: message texts; here the Chinese text itself, formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String group, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String group) {
        return new LocaleString(text);
    }
}
