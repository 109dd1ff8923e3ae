// Stand-in for the host platform's Lang: the current language (one language here).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
