package org.obvorio.surveyui.reports;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

/**
 * Action class for exporting processing report into a text file
 */
public class ExportReportAction extends AbstractAction implements ReportTarget {

	Node node;
	String fname;

	ExportReportAction(Node node) {
		this.node = node;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
                JFrame frame = Lookup.getDefault().lookup(JFrame.class);
		FileDialog dial = new FileDialog(frame, "Exporting report " + node.getName(), FileDialog.SAVE);
		dial.setLocation(150, 150);
		dial.setFile(node.getName() + "_gravdata.txt");
		dial.setVisible(true);
		// getFile returns null when the dialog is cancelled; nothing is exported, and fname keeps
		// the value from any earlier export.
		if (dial.getFile() == null) return;
		fname = dial.getDirectory() + dial.getFile();
		// setReport writes to fname, so fname must be assigned before the report is requested.
		ReportDisplayer rd = new ReportDisplayer(this);
		rd.makeReport(node);
	}

        /**
         * Saves the incoming report in a file given by user
         * @param report Processing report to be exported
         */
	@Override
	public void setReport(String report) {
		// Overwrites an existing file with the report text, encoded in the platform default
		// charset.
		File file = new File(fname);
		// FileOutputStream opened without append, so a previous export under the same name is
		// replaced.
		try (FileOutputStream fs = new FileOutputStream(file);
				OutputStreamWriter w = new OutputStreamWriter(fs)) {
			w.write(report);
		}
		catch (IOException ex) {
			StatusDisplayer.getDefault().setStatusText("Can't write " + fname + "! Reason: " + ex);
			return;
		}
		StatusDisplayer.getDefault().setStatusText("Export finished.");
	}

        /**
         * @return Project or Line or Loop for which export is requested
         */
	@Override
	public Node getNode() {
		return node;
	}
}
