/*
 * Runs the queries behind the issue pages: the person id for a user, one issue row, an issue's
 * process history ordered by time, and display helpers for dates and status names.
 */
package kd.pmc.pmrp.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.enums.IssueStatusEnum;

/**
 * 我的问题（pmrp_myquestion）及其处理记录（pmrp_myquestionprocess）的查询。
 */
public class MyQuestionUtils {

    /** 用户对应的人员（bd_person），问题处理人 handlersys 取自人员；没有时为 null。 */
    public static Long getHmResPoForUserId(long userId) {
        DynamicObject person = QueryServiceHelper.queryOne("bd_person", "id", new QFilter("user", "=", userId).toArray());
        // Gives null rather than 0 when the user has no person row, so callers must check before
        // unboxing.
        return person == null ? null : person.getLong("id");
    }

    public static DynamicObject getMyQuestionForId(Long id, String selectFields) {
        return QueryServiceHelper.queryOne("pmrp_myquestion", selectFields, new QFilter("id", "=", id).toArray());
    }

    /** 问题描述的富文本即为展示用的 HTML。 */
    public static String getExpositionHtml(String richTextTag) {
        return richTextTag == null ? "" : richTextTag;
    }

    /** 问题的处理记录，按处理时间从早到晚。 */
    public static DynamicObject[] getMyQuestionProcess(String questionId) {
        // questionId must be a numeric string, since Long.parseLong throws NumberFormatException
        // on anything else, blank text included.
        DynamicObject[] rows = BusinessDataServiceHelper.load("pmrp_myquestionprocess",
                "id,creator,handlersys,createtime,active,statustaggroup,desc",
                new QFilter("myquestion", "=", Long.parseLong(questionId)).toArray());
        // Sorts in memory by createtime, with records lacking a time placed first; Arrays.sort on
        // objects is stable, so records with equal times keep their load order.
        Arrays.sort(rows, Comparator.comparing((DynamicObject row) -> row.getDate("createtime"),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return rows;
    }

    public static String getDateStr(Date date) {
        // Builds a new formatter on each call because SimpleDateFormat is not thread-safe; output
        // is year-month-day with 24-hour time to the second.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String getIssueStatusName(Integer status) {
        for (IssueStatusEnum issueStatus : IssueStatusEnum.values()) {
            // Calling equals on the enum's number copes with a null status, which matches nothing
            // and yields an empty string.
            if (issueStatus.getNumber().equals(status)) {
                return issueStatus.getName();
            }
        }
        return "";
    }
}
