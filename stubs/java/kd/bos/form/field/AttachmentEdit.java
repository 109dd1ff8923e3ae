// Stand-in for the host platform's AttachmentEdit: attachments posted back per entry row are
// recorded.
package kd.bos.form.field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentEdit extends FieldEdit {
    private final Map<Integer, List<Map<String, Object>>> rows = new HashMap<>();

    public void postBack(List<Map<String, Object>> attachments, int startRow, int endRow) {
        for (int row = startRow; row <= endRow; row++) {
            rows.put(row, attachments);
        }
    }

    public List<Map<String, Object>> getPostedBack(int row) {
        return rows.get(row);
    }
}
