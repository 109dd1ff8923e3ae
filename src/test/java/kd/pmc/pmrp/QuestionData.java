/*
 * Seeds a question with its process rows on a fresh host, using RiskData.save for every row, so
 * ids come back from the platform except the fixed id of me. The fields keep those ids for tests
 * to look up, and question() adds more questions that share the same project and creation time.
 */
package kd.pmc.pmrp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Host;
import kd.bos.host.Store;

/** Seeds a question (created by Bob, handled by the current user) with two process rows. */
public class QuestionData {
    /**
     * Fixed id: the constructor saves this user with an explicit "id" pair, while every other id
     * here is the one save returns.
     */
    public final long me = 1L;
    public final long bob;
    public final long mePerson;
    public final long bobPerson;
    public final long project;
    public final long question;
    public final long noted;
    public final long transferred;
    /**
     * Fixed instant, so the process rows can be placed exactly 60000 and 120000 ms after it.
     */
    public final Date created = new Date(1_700_000_000_000L);

    public QuestionData() {
        Host.reset();
        // The "id" pair makes the saved user's key equal to me, and the "useropenid" and
        // "picturefield" values are only set for this user.
        RiskData.save("bos_user", "id", me, "name", "Me", "picturefield", "me.png", "useropenid", "oid-me");
        bob = RiskData.save("bos_user", "name", "Bob");
        mePerson = RiskData.save("bd_person", "name", "Me (person)", "user", me);
        bobPerson = RiskData.save("bd_person", "name", "Bob (person)", "user", bob);
        long customer = RiskData.save("bd_customer", "name", "ACME");
        project = RiskData.save("pmpd_project", "number", "P001", "name", "Pump station", "customer", customer);
        long type = RiskData.save("pmrp_issuetype", "name", "Quality");
        // The handler is the person row linked to me, not the user id itself.
        question = RiskData.save("pmrp_myquestion", "billno", "Q001", "billname", "Leak", "issuestatus", "2",
                "issuetype", type, "priority", "1", "creator", bob, "createtime", created, "project", project,
                "richtexteditorap_data_tag", "<p>Pump leaks</p>", "desc", "Leak at the pump", "handlersys", mePerson);
        noted = RiskData.save("pmrp_myquestionprocess", "myquestion", question, "creator", bob, "active", "Created",
                "createtime", new Date(created.getTime() + 60_000L));
        // Created by me and handed to mePerson, one minute after the first process row.
        transferred = RiskData.save("pmrp_myquestionprocess", "myquestion", question, "creator", me, "handlersys", mePerson,
                "desc", "Please check", "createtime", new Date(created.getTime() + 120_000L));
        // Only this second process row carries an attachment, the file map built for uid "f1".
        Store.get().attachments("pmrp_myquestionprocess", transferred, "attachmentpanelap").add(file("f1"));
    }

    /** A question with a bill number, issue status, creator and handling person. */
    public long question(String billNo, String status, long creator, long handler) {
        // Unlike the seeded question, these have no issue type or description and always get
        // priority "2".
        return RiskData.save("pmrp_myquestion", "billno", billNo, "issuestatus", status, "priority", "2", "creator", creator,
                "handlersys", handler, "createtime", created, "project", project);
    }

    /**
     * Attachment entry for a uid, e.g. "f1" gives name "f1.pdf" and url "/attachments/f1".
     */
    public static Map<String, Object> file(String uid) {
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", uid + ".pdf");
        file.put("url", "/attachments/" + uid);
        return file;
    }
}
