/*
 * Exports a CSV report for exactly one selected project node. performAction asks for a target path
 * with a save dialog, stores it in fname, and passes the node to a ReportDisplayer built with this
 * action as its ReportTarget. setReport then writes the report text it receives to that path, so
 * fname must be set by performAction before setReport runs.
 */
package org.obvorio.surveyui.actions;

import java.awt.FileDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JFrame;

import org.obvorio.surveyui.nodes.ProjectNode;
import org.obvorio.surveyui.reports.ReportDisplayer;
import org.obvorio.surveyui.reports.ReportTarget;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.actions.CookieAction;

public class ExportReportCSVAction extends CookieAction implements ReportTarget {

    String fname;

    @Override
    public void setReport(String report) {
        File file = new File(fname);

        // Creates or overwrites the file and writes with the platform default charset;
        // try-with-resources closes both streams even when writing fails.
        try (FileOutputStream fs = new FileOutputStream(file);
                OutputStreamWriter w = new OutputStreamWriter(fs)) {
            w.write(report);
        } catch (IOException ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    "Can't write " + fname + "!\n Reason: " + ex, NotifyDescriptor.ERROR_MESSAGE));
            // On failure the error dialog is shown and the status text is not set.
            return;
        }
        StatusDisplayer.getDefault().setStatusText("Export finished.");
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[] { ProjectNode.class };
    }

    @Override
    public String getName() {
        return "Export results (CSV)";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("loopsProcessing-report-save");
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        Node node = activatedNodes[0];
        JFrame frame = Lookup.getDefault().lookup(JFrame.class);
        FileDialog dial = new FileDialog(frame, "Exporting report " + node.getName(), FileDialog.SAVE);
        dial.setLocation(150, 150);
        // Suggested file name: a node named North gives North_gravdata.csv.
        dial.setFile(node.getName() + "_gravdata.csv");
        dial.setVisible(true);
        // A cancelled dialog yields null, leaving fname unchanged and producing no report.
        if (dial.getFile() == null) {
            return;
        }
        fname = dial.getDirectory() + dial.getFile();
        ReportDisplayer rd = new ReportDisplayer(this);
        rd.makeReport(node);
    }

    @Override
    public Node getNode() {
        return null;
    }
}
