package kd.pmc.pmts.common.consts.workbench;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/** Constants of the single-project workbench. */
public class SingleProjectWorkBenchConst {
    /**
     * The entities whose published plan is kept as versioned copies: a copy carries the version in
     * "version" and the plan row it was copied from in "initid".
     */
    public static final Collection<String> VERSION_ENTITY_LIST = Collections.unmodifiableList(Arrays.asList("pmts_wbs", "pmts_task"));

    private SingleProjectWorkBenchConst() {
    }
}
