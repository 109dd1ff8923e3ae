// Stand-in for the basic-data app's requirement-type service: the default requirement type
// (bd_requiretype, audited and enabled, of the org) for a bill type and the material's property
// (mpdm_materialplan.materialattr; a type with a blank defaultmaterialattr serves every property).
package kd.bd.sbd.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class RequireTypeService {
    /** Keyed by org id and material id written one after the other ("100" + "200" → "100200"). */
    public Map<String, Long> getRequireType(Map<Long, Set<Long>> orgMaterials, String billType) {
        Map<String, Long> types = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> e : orgMaterials.entrySet()) {
            for (Long material : e.getValue()) {
                String attr = null;
                for (DynamicObject plan : Store.get().find("mpdm_materialplan", new QFilter("masterid", "=", material).toArray())) {
                    attr = plan.getString("materialattr");
                }
                for (DynamicObject type : Store.get().find("bd_requiretype", new QFilter[] {new QFilter("createorg", "=", e.getKey()),
                        new QFilter("status", "=", "C"), new QFilter("enable", "=", true), new QFilter("defaultbilltype", "=", billType)})) {
                    String typeAttr = type.getString("defaultmaterialattr");
                    if (typeAttr == null || typeAttr.isEmpty() || typeAttr.equals(attr)) {
                        types.put(String.valueOf(e.getKey()) + material, (Long) type.getPkValue());
                        break;
                    }
                }
            }
        }
        return types;
    }
}
