package kd.pmc.pmts.business.helper.workbench;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Extension point MMC_PMTS_PROJECTTREE_FILTER_EXT: adds to the per-entity filters of the project
 * tree from the filters of the bench page.
 */
public interface BuildFilterInterface {
    void buildEntityFilterByPageData(Map<String, List<QFilter>> entityFilterMap, List<QFilter> pageFilters);
}
