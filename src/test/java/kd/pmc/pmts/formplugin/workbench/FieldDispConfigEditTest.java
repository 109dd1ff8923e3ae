/*
 * Builds a field display definition with three rows and opens the field display configuration the
 * way the config plan does. It then checks how saved mappings are merged, edited and returned.
 * seed keeps the definition id and its row ids, because mappings are matched to definition rows by
 * those ids. The field picker fills a caption column and a key column, typing a caption by hand
 * drops the keys, and confirming hands the mappings back as JSON.
 */
package kd.pmc.pmts.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.MaterialData;
import kd.pmc.pmts.common.model.WorkBenchConfigFieldMappingModel;

/** The workbench field display configuration (pmts_wkbenchfielddisp), opened from a workbench config plan. */
class FieldDispConfigEditTest {
    private long def;
    private long[] entries = new long[3];
    private FormView plan;

    @BeforeEach
    void seed() {
        Host.reset();
        // The source entity must exist as a record; the bad-JSON test reads it back through
        // srcbills.
        MaterialData.save("bos_entityobject", "number", "pmts_materialreqlist", "name", "Material requirement");
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("pmts_wkbenchfield_def");
        d.set("number", "FD1");
        DynamicObjectCollection rows = d.getDynamicObjectCollection("fielddefentry");
        // Each array holds id, name, column width and project-structure flag. Only the first row
        // is marked as the project structure, which the confirm check relies on.
        Object[][] values = {{"prjname", "项目结构", 250, true}, {"qty", "数量", 80, false}, {"bill", "单据", 120, false}};
        for (Object[] v : values) {
            DynamicObject r = rows.addNew();
            r.set("fieldindentif", v[0]);
            r.set("fieldname", v[1]);
            r.set("colwidth", v[2]);
            r.set("isprojstruct", v[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {d});
        // Primary keys are only known after the save.
        def = (Long) d.getPkValue();
        for (int i = 0; i < 3; i++) {
            entries[i] = (Long) rows.get(i).getPkValue();
        }
        plan = Host.openForm("pmts_wkbenchconfplan", null);
    }

    /** Opens the configuration as the plan does: definition id, saved mappings (or none) and source entity. */
    private FormView openConfig(String configModels) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pmts_wkbenchfielddisp");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("fieldConfigId", String.valueOf(def));
        p.setCustomParam("configModels", configModels);
        p.setCustomParam("entityNumber", "pmts_materialreqlist");
        // The close callback names the plan's plugin class and the fieldconfig action, so the
        // returned data is routed to the plan.
        p.setCloseCallBack(new CloseCallBack(WorkBenchConfigPlanEdit.class.getName(), "fieldconfig"));
        plan.showForm(p);
        return plan.getShownForms().get(plan.getShownForms().size() - 1);
    }

    private static WorkBenchConfigFieldMappingModel saved(long entryId, String fieldName, String tag) {
        // Only entry id, field name and tag vary; the other constructor arguments are the same in
        // every mapping. The merge test shows the definition's name, width and flag are used
        // instead of them.
        return new WorkBenchConfigFieldMappingModel("x", fieldName, 1, "old", tag, entryId, false, 9);
    }

    private static Object cell(FormView v, String field, int row) {
        return v.getModel().getValue(field, row);
    }

    @Test
    void savedMappingsAreMergedWithTheCurrentDefinitionAndCaptioned() {
        String json = SerializationUtils.toJsonString(Arrays.asList(saved(entries[2], "old", "quantity"),
                saved(999L, "gone", "billno"), saved(entries[0], "old", "billno,quantity")));
        FormView v = openConfig(json);
        // The grid follows the definition: three rows in definition order, with the unmatched
        // mapping dropped.
        assertEquals(3, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("项目结构", cell(v, "fieldname", 0));
        assertEquals(true, cell(v, "isprojstruct", 0));
        // The caption column is built from the tag keys: billno,quantity becomes the two captions
        // joined by a comma in the same order.
        assertEquals("单据编号,数量", cell(v, "entityfield", 0));
        assertEquals("billno,quantity", cell(v, "entityfieldprop", 0));
        assertEquals("qty", cell(v, "fieldindentif", 1));
        // A definition row with no saved mapping gets an empty caption when mappings were passed;
        // with no mappings at all it stays null.
        assertEquals("", cell(v, "entityfield", 1));
        assertEquals("单据", cell(v, "fieldname", 2));
        // Width 120 comes from the definition, not from the 9 in the saved mapping.
        assertEquals(120, cell(v, "colwidth", 2));
        assertEquals("数量", cell(v, "entityfield", 2));
        assertEquals("quantity", cell(v, "entityfieldprop", 2));
    }

    @Test
    void typingACaptionClearsTheTagOfItsOwnRowOnly() {
        String json = SerializationUtils.toJsonString(Arrays.asList(saved(entries[0], "old", "billno"),
                saved(entries[2], "old", "quantity")));
        FormView v = openConfig(json);
        v.getModel().setEntryCurrentRowIndex("entryentity", 0);
        // Row 0 is current but row 2 is edited, so the clearing follows the edited row, not the
        // current one.
        v.getModel().setValue("entityfield", "typed", 2);
        assertEquals("billno", cell(v, "entityfieldprop", 0));
        assertNull(cell(v, "entityfieldprop", 2));
    }

    @Test
    void withoutSavedMappingsTheDefinitionAloneAndBadJsonLeavesTheGridEmpty() {
        FormView v = openConfig(null);
        assertEquals(3, v.getModel().getEntryRowCount("entryentity"));
        assertEquals(entries[1], cell(v, "fieldconfentryid", 1));
        assertNull(cell(v, "entityfield", 1));
        FormView bad = openConfig("[{");
        // Unparsable JSON gives an empty grid, while the source entity is still set.
        assertEquals(0, bad.getModel().getEntryRowCount("entryentity"));
        assertEquals("pmts_materialreqlist", ((DynamicObject) bad.getModel().getValue("srcbills")).getString("number"));
    }

    @Test
    void entityFieldPickerWritesTheCaptionsAndKeysOfThePickedFields() {
        FormView v = openConfig(null);
        v.getModel().setEntryCurrentRowIndex("entryentity", 1);
        v.click("entityfield");
        // The picker is the first form shown by the configuration, opened for the current row 1
        // and given the entity's fields as key and caption maps.
        FormView picker = v.getShownForms().get(0);
        assertEquals("msplan_billfieldlist", picker.getFormId());
        List<Map<String, Object>> fields = picker.getFormShowParameter().getCustomParam("fields");
        Map<String, Object> quantity = new HashMap<>();
        quantity.put("key", "quantity");
        quantity.put("caption", "数量");
        assertTrue(fields.contains(quantity), fields.toString());
        // The picker returns comma-joined keys, which the configuration turns into captions for
        // the current row.
        picker.returnDataToParent("billno,quantity");
        picker.close();
        assertEquals("单据编号,数量", cell(v, "entityfield", 1));
        assertEquals("billno,quantity", cell(v, "entityfieldprop", 1));
        v.getModel().setValue("entityfield", "typed", 1);
        assertNull(cell(v, "entityfieldprop", 1));
    }

    @Test
    void confirmReturnsTheMappingsToThePlanAndTheyLoadBack() {
        FormView v = openConfig(null);
        // Removing the only project-structure flag makes confirm show a message and return
        // nothing.
        v.getModel().setValue("isprojstruct", false, 0);
        v.invokeOperation("btok");
        assertEquals("请维护项目结构。", v.getMessages().get(0));
        assertNull(v.getReturnData());
        v.getModel().setValue("isprojstruct", true, 0);
        v.getModel().setEntryCurrentRowIndex("entryentity", 2);
        v.click("entityfield");
        FormView picker = v.getShownForms().get(0);
        picker.returnDataToParent("quantity");
        picker.close();
        v.invokeOperation("btok");
        v.close();
        String json = (String) v.getReturnData();
        // After confirm and close, the return data is the mappings as JSON, one per definition row
        // in definition order.
        List<WorkBenchConfigFieldMappingModel> models = JSON.parseArray(json, WorkBenchConfigFieldMappingModel.class);
        assertEquals(3, models.size());
        assertEquals("quantity", models.get(2).getFieldConfTag());
        assertEquals(entries[2], (long) models.get(2).getFieldConfEntryId());
        assertTrue(models.get(0).getProjStruct());
        // Feeding the returned JSON back in restores the picked caption and key, so the output
        // round-trips.
        FormView again = openConfig(json);
        assertEquals("数量", cell(again, "entityfield", 2));
        assertEquals("quantity", cell(again, "entityfieldprop", 2));
    }
}
