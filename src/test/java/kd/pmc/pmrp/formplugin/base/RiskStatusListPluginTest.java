/*
 * Copy from the risk status list is refused for the type "0" and type "100" statuses, each with
 * its own message. Copying the type "50" status, or selecting both refused statuses together, adds
 * no message.
 */
package kd.pmc.pmrp.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmrp.RiskData;

class RiskStatusListPluginTest {
    @Test
    void uniqueStatusTypesCannotBeCopied() {
        RiskData data = new RiskData();
        ListView list = Host.openList("pmrp_riskstatus", null);
        list.selectRows(data.statusAdd);
        list.clickItem("copy");
        assertEquals("新增状态类型只允许存在一条，不可复制。", list.getMessages().get(0));
        list.selectRows(data.statusClose);
        list.clickItem("copy");
        assertEquals("关闭状态类型只允许存在一条，不可复制。", list.getMessages().get(1));
        list.selectRows(data.statusOpen);
        list.clickItem("copy");
        // With both refused rows selected together no third message appears, so the count stays 2,
        // and the tracking status row is still listed.
        list.selectRows(data.statusAdd, data.statusClose);
        list.clickItem("copy");
        assertEquals(2, list.getMessages().size());
        assertTrue(list.getRowPks().contains(data.statusOpen));
    }
}
