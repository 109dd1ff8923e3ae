// Stand-in for the report engine's SrcBlockConf: one source block of a report, i.e. the source
// entity, which source column fills each report column and the block's data filter.
package kd.bplat.scmc.report.conf;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SrcBlockConf {
    private final String srcEntity;
    private final Map<String, String> repoColFullSrcColMap;
    private final QFilter dataFs;

    public SrcBlockConf(String srcEntity, Map<String, String> repoColFullSrcColMap, QFilter dataFs) {
        this.srcEntity = srcEntity;
        this.repoColFullSrcColMap = repoColFullSrcColMap;
        this.dataFs = dataFs;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    /** Report column to the full source column path (e.g. qty_o to billentry.qty). */
    public Map<String, String> getRepoColFullSrcColMap() {
        return repoColFullSrcColMap;
    }

    /** The block's data filter, or null. */
    public QFilter getDataFs() {
        return dataFs;
    }
}
