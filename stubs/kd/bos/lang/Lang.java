// Stand-in for the Kingdee Cosmic platform: the language of the request; here always Simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
