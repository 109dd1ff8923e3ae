// Stand-in for the host platform's ResManager: resource texts in the one language kept here, so
// the default text given by the caller is the text shown, formatted with the arguments when given
// ({0}-style placeholders when the text has them, else %s-style).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args != null && args.length > 0 && text.contains("{0}")) {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return text;
        }
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
