/*
 * Chooses what to produce for a selected node: a CSV export for a project node, and for a node
 * with a loop either a loop export, a CSV export or an HTML LoopReport depending on the target's
 * class. A node with no loop gets a fixed "no report" page.
 */
package org.obvorio.surveyui.reports;

import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.nodes.Node;

public class ReportDisplayer {

    ReportTarget target;

    public ReportDisplayer(ReportTarget target) {
        this.target = target;
    }

    public void makeReport(final Node node) {
        String s = "<html>"
                + "<head> </head><body><center>"
                + "<h2>No report available for this item.</h2></center></body></html>";

        Project project = node.getLookup().lookup(Project.class);
        Loop loop = node.getLookup().lookup(Loop.class);

        // The match is on the exact class, so a subclass of ProjectNode falls through to the loop
        // checks. Only this branch passes true to make().
        if (node.getClass().equals(ProjectNode.class)) {
            new LoopExport(target, "csv").make(project, loop, true);
            return;
        }

        if (loop != null) {
            // Only these two exact target classes produce exports. Any other target gets the HTML
            // report.
            if (target.getClass().equals(ExportReportAction.class)) {
                new LoopExport(target).make(project, loop, false);
            } else if (target.getClass().equals(ExportReportCSVAction.class)) {
                new LoopExport(target, "csv").make(project, loop, false);
            } else {
                new LoopReport(target).make(project, loop);
            }
        } else {
            target.setReport(s);
        }

    }
}
