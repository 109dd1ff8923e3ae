/*
 * Reads the attachments stored on one attachment panel of a bill, found by form id, primary key
 * and panel key, and returns them as a list of maps.
 */
package kd.pmc.pmrp.util;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 附件查询。
 */
public class AttachmentExtendHelper {

    /**
     * 单据某附件面板上保存的原始附件，形如附件字段 postBack 所需的数据（original 由调用方传入，附件均原样返回）。
     */
    public static List<Map<String, Object>> getOriginalAttachments(String formId, String pkId, String attachmentPanelKey,
                                                                    boolean original) {
        return AttachmentServiceHelper.getAttachments(formId, pkId, attachmentPanelKey);
    }
}
