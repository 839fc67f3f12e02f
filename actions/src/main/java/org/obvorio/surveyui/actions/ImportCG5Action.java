package org.obvorio.surveyui.actions;

import java.awt.FileDialog;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Import;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

/**
 *
 * @brief UI action for Scintrex CG-5/CG-3 TXT file import
 */
public final class ImportCG5Action extends CookieAction {

    boolean rewriteParms = false;	///< Overwrite project parameters with gravimeter parameters
    private Project project;	///< Project to import data into
    private String fname;
    private Scanner scanner;

    /**
     * @brief Reads gravity data from a CG-5/CG-3 file, then creates stations and gravity readings
     *
     * Checks license, then reads the CG-5 file selected by the user and adds gravity readings
     * to their stations in a project opened by the user (asts for data file and
     * destination project).
     *
     */
    @Override
    protected void performAction(final Node[] activatedNodes) {

        // The project is read before the license check, and a node without a Project ends the
        // action silently.
        project = activatedNodes[0].getLookup().lookup( Project.class);
        Licenses.check();
        if (!Licenses.isValid(1)) {
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        if (project == null) {
            return;
        }
        // A latitude and longitude of both zero is taken as unset project parameters, so the
        // import is told to overwrite them with the gravimeter's values.
        rewriteParms = (project.getLat() == 0) && (project.getLon() == 0);
        if (rewriteParms) {
            NotifyDescriptor nd = new NotifyDescriptor.Message("Project parameters not "
                    + "set. Gravimeter settings will be used. Please, check project "
                    + "parameters after import.", NotifyDescriptor.WARNING_MESSAGE);
            DialogDisplayer.getDefault().notify( nd);
        }
        JFrame frame = Lookup.getDefault().lookup( JFrame.class);
        FileDialog dial = new FileDialog(frame, "Open Scintrex CG-3/CG-5 file to import",
                FileDialog.LOAD);
        dial.setLocation(150, 150);
        dial.setFile("*.txt");
        dial.setVisible(true);
        fname = dial.getFile();
        String dirname = dial.getDirectory();
        // Null file or directory means the dialog was cancelled.
        if ((fname == null) || (dirname == null)) {
            return;
        }
        scanner = null;
        try {
            scanner =
                    new Scanner(new BufferedInputStream( new FileInputStream(
                    new File(dirname + fname))));
        } catch (FileNotFoundException ex) {
            NotifyDescriptor nd = new NotifyDescriptor.Message("File " + dirname +
                    fname + " not found", NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify( nd);
            return;
        }
        // The import runs on the project processor, off the event thread, on copies of the fields,
        // which a second import may change before this one has run. The message fields written
        // there are read later by the UI runnable.
        final Project project = this.project;
        final String fname = this.fname;
        final Scanner scanner = this.scanner;
        final boolean rewriteParms = this.rewriteParms;
        Project.getProcessor().post( new Runnable() {
            private String message;
            private String cg5Message;
            private int message_type = NotifyDescriptor.INFORMATION_MESSAGE;

            @Override
            public void run() {
                ProgressHandle progress = ProgressHandleFactory.createHandle("Importing " + fname);
                progress.start();
                Import imp = new Import();
                // The file name minus its extension names the imported data, e.g. "loop3.txt"
                // gives "loop3". The pattern is a regex and case-sensitive, so "LOOP3.TXT" keeps
                // its suffix.
                message = imp.importCG5(project, fname.replaceAll(
                        ".txt$", ""), scanner, rewriteParms);
                cg5Message = message;
                // fall back to the CG-3 format when the CG-5 import fails
                if (imp.status != 0) {
                    message = imp.importCG3(project, fname.replaceAll(
                            ".txt$", ""), scanner, rewriteParms);
                }
                message_type = NotifyDescriptor.INFORMATION_MESSAGE;
                // When both formats fail, both messages are shown as one error, with the CG-5
                // message first.
                if (imp.status != 0) {
                    message = cg5Message + "\n" + message;
                    message_type = NotifyDescriptor.ERROR_MESSAGE;
                }
                // A null message means there is nothing to report, and no dialog is shown.
                if (message != null) {
                    // The result dialog is shown on the UI thread, not on the processor thread.
                    WindowManager.getDefault().invokeWhenUIReady( new Runnable() {
                        @Override
                        public void run() {
                            NotifyDescriptor nd = new NotifyDescriptor.Message(
                                    message, message_type);
                            DialogDisplayer.getDefault().notify( nd);
                        }
                    });
                }
                progress.finish();
            }

        });
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ImportCG5Action.class,
                "CTL_ImportCGAction");
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{ProjectNode.class};
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("org.obvorio.surveyui.actions.import-cg5");
    }

    @Override
    protected String iconResource() {
        return "org/obvorio/theme/icons/Disk-download.png";
    }

    @Override
    protected boolean asynchronous() {
        // Synchronous, so performAction runs on the event thread where the file dialog can be
        // shown; the slow import is posted separately.
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }
}
