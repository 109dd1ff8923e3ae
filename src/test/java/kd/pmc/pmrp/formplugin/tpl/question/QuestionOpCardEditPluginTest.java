/*
 * Checks the operation card timeline, which shows one entry row per process row of the question.
 * The first row is the creation, with its receiver, panels and lines hidden. The later transfer
 * row shows the receiver, avatar, description and posted-back attachments. Clicking the icon on a
 * row sends a chat client action addressed to that row's author.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmrp.QuestionData;

class QuestionOpCardEditPluginTest {
    private QuestionData data;
    private FormView card;

    @BeforeEach
    void open() {
        data = new QuestionData();
        card = Host.openForm("pmrp_questionopcard", Collections.singletonMap("question_id", data.question));
    }

    @Test
    void oneCardPerProcessRow() {
        IDataModel model = card.getModel();
        // The fixture question has two process rows: its creation and one transfer.
        assertEquals(2, model.getEntryRowCount("entryentity"));
        assertEquals("Created", model.getValue("action", 0));
        assertEquals("Bob", model.getValue("name", 0));
        assertFalse(card.isVisible("receiver", 0));
        assertFalse(card.isVisible("cardentryflexpanelap12", 0));
        assertFalse(card.isVisible("cardentryflexpanelap15", 0));
        assertFalse(card.isVisible("line", 0));
        // Row 0 hides both line controls, "line" and "lastline1".
        assertFalse(card.isVisible("lastline1", 0));

        assertEquals("转交", model.getValue("action", 1));
        assertEquals("Me (person)", model.getValue("receiver", 1));
        assertEquals("me.png", model.getValue("picturefield", 1));
        assertEquals("Please check", model.getValue("desc1", 1));
        assertTrue(card.isVisible("receiver", 1));
        assertFalse(card.isVisible("lastline", 1));
        // Posted-back attachments are held per row index: row 1 has file f1, while row 0 has none
        // and returns null.
        assertEquals("f1", ((AttachmentEdit) card.getControl("download")).getPostedBack(1).get(0).get("uid"));
        assertNull(((AttachmentEdit) card.getControl("download")).getPostedBack(0));
    }

    @Test
    void iconOpensAChatWithTheAuthor() {
        // The clicked icon acts on the current entry row, so the row must be selected first.
        card.getModel().setEntryCurrentRowIndex("entryentity", 1);
        card.click("vectorap1");
        Object[] action = card.getClientActions().get(0);
        assertEquals("chatToYZJ_PC", action[0]);
        assertEquals("oid-me", ((Map<?, ?>) action[1]).get("oid"));
        card.getModel().setEntryCurrentRowIndex("entryentity", 0);
        card.click("vectorap1");
        // On the creation row the click adds no action, so the count stays at the one from row 1.
        assertEquals(1, card.getClientActions().size());
    }
}
