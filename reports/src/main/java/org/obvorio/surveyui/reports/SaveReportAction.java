/*
 * Lets the user pick a file and saves a node's HTML report there: actionPerformed stores the
 * chosen path in fname, then hands itself as the ReportTarget to ReportDisplayer; setReport writes
 * to fname, so it relies on that path being set first.
 */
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

public class SaveReportAction extends AbstractAction implements ReportTarget {

	Node node;
	String fname;

	SaveReportAction(Node node) {
		this.node = node;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JFrame w = Lookup.getDefault().lookup(JFrame.class);
		FileDialog dial = new FileDialog(w,"Saving report " + node.getName(),FileDialog.SAVE); 
		dial.setLocation(150, 150);
		dial.setFile(node.getName() + "_report.html");
		dial.setVisible(true);
		// A null file name means the dialog was cancelled, so no report is built.
		if (dial.getFile() == null) return; 
		fname = dial.getDirectory() + dial.getFile();
		ReportDisplayer rd = new ReportDisplayer(this);
		rd.makeReport(node);
	}


	@Override
	public void setReport(String s) {
		File file = new File(fname);
		// The platform default charset is used, and any existing file is overwritten.
		try (FileOutputStream fos = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fos)) {
			osw.write(s);
		} catch (IOException ex) {
			// On failure the status shows the path and the exception, and the success message is
			// skipped.
			StatusDisplayer.getDefault().setStatusText("Can't write " + fname + "! Reason: " + ex);
			return;
		}
		StatusDisplayer.getDefault().setStatusText("Report saved.");
	}

	@Override
	public Node getNode() {
		return node;
	}
}
