/*
 * Turns page filters on project.id into id filters on pmpd_project, the project entity of the
 * tree.
 */
package kd.pmc.pmts.business.helper.workbench;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** The tree's own filter: the project chosen on the page (project.id) limits the project root. */
public class BuildFilterImpl implements BuildFilterInterface {
    private static final String PROJECT_ENTITY = "pmpd_project";

    @Override
    public void buildEntityFilterByPageData(Map<String, List<QFilter>> entityFilterMap, List<QFilter> pageFilters) {
        if (pageFilters == null) {
            return;
        }
        for (QFilter filter : pageFilters) {
            // Only filters whose property is exactly project.id are taken. Null entries and all
            // other page filters are ignored.
            if (filter != null && "project.id".equals(filter.getProperty())) {
                // The operator and value are kept as they are, so an "in" filter with several ids
                // passes through. The list is created on first use and appended to, which keeps
                // filters already present for the entity.
                entityFilterMap.computeIfAbsent(PROJECT_ENTITY, e -> new ArrayList<>())
                        .add(new QFilter("id", filter.getCP(), filter.getValue()));
            }
        }
    }
}
