// Stand-in for the host platform's AttachmentServiceHelper: attachments kept in the in-memory
// store per form, row and attachment panel.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> file : Store.get().attachments(formId, pk, attachKey)) {
            copies.add(new HashMap<>(file));
        }
        return copies;
    }
}
