// Stand-in for the host platform's ResManager: resource texts in the one language kept here, so
// the default text given by the caller is the text shown, formatted with the arguments when given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
