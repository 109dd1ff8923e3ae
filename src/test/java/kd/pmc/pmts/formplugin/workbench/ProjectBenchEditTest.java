/*
 * Exercises the project bench host form through the BenchData fixture. Opening the host embeds the
 * single-project bench in a container, and the "mytodo" tab opens a to-do bench on each selection.
 * Closing the host lets another host take the same project. Each test gets a freshly opened
 * fixture, and otherBench opens a second host and searches for the fixture's project to probe
 * whether it is still held.
 */
package kd.pmc.pmts.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmts.BenchData;

/** The project bench host form (pmts_projectbench, ProjectBenchEdit). */
class ProjectBenchEditTest {
    private BenchData d;

    @BeforeEach
    void open() {
        d = new BenchData();
        d.open();
    }

    @Test
    void openShowsTheSingleProjectBenchInItsContainer() {
        ListView bench = d.bench;
        assertEquals("pmts_single_project_bench", bench.getFormId());
        // The embedded bench's page id is the container key joined to the host's page id, so each
        // host gets its own bench page.
        assertEquals("singletabpageap_" + d.host.getPageId(), bench.getPageId());
        assertEquals("singletabpageap", bench.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(ShowType.InContainer, bench.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(bench.getPageId(), d.host.getPageCache().get("single_project_bench_pageId"));
    }

    @Test
    void myTodoTabShowsTheTodoBenchEachTime() {
        Tab tab = d.host.getControl("maintabap");
        tab.select("mytodo");
        tab.select("other");
        tab.select("mytodo");
        List<FormView> shown = d.host.getShownForms();
        // Three selections give three shown forms, so reselecting "mytodo" opens a new to-do bench
        // rather than reusing the first.
        assertEquals(3, shown.size());
        assertEquals("pmts_mytodo_bench", shown.get(2).getFormId());
        assertEquals("mytodo", shown.get(2).getFormShowParameter().getOpenStyle().getTargetKey());
    }

    @Test
    void closingReleasesTheBenchsProject() {
        d.choose(d.project);
        ListView second = otherBench();
        assertTrue(second.getMessages().contains("当前项目正在其他工作台页面中编辑，请稍后再试。"));

        d.host.close();
        assertFalse(otherBench().getMessages().contains("当前项目正在其他工作台页面中编辑，请稍后再试。"));
    }

    private ListView otherBench() {
        ListView bench = (ListView) Host.openForm("pmts_projectbench", null).getShownForms().get(0);
        bench.search("project.id", String.valueOf(d.project));
        // Runs the queued client callbacks so that any message they raise is present when the
        // caller reads the messages.
        bench.runClientCallBacks();
        return bench;
    }
}
