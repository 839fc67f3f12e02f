package org.obvorio.surveyui.actions;

import java.awt.FileDialog;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Scanner;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Import;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.LineNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

/**
 * @brief UI action for GNSS coordinates import from CSV file
 */
public final class ImportCsv extends CookieAction {

    private Project project;
    private String fname;
    private Scanner scanner;
    private Line line;

    /**
     * @brief Reads GNSS coordinates from a CSV file, then creates stations
     *
     * Checks license, then reads the GNSS coordinates CSV file selected by the
     * user and adds them to stations in projects opened by the user (asts for
     * data file and destination project).
     */
    @Override
    protected void performAction( final Node[] activatedNodes) {

        // The action is enabled for either a project node or a line node, so only one of these
        // lookups is expected to find something.
        ProjectNode projectNode = activatedNodes[0].getLookup().lookup( ProjectNode.class);
        LineNode lineNode = activatedNodes[0].getLookup().lookup( LineNode.class);

        // Reset on every call because the action instance is shared and the fields would otherwise
        // keep values from an earlier import.
        project = null;
        if (projectNode != null) {
            project = projectNode.getLookup().lookup( Project.class);
        }

        Licenses.check();
        if (!Licenses.isValid(1)) {
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        line = null;
        String lineName = "N/A";
        if (lineNode != null) {
            line = lineNode.getLookup().lookup( Line.class);
        }

        // From a line node, the project is taken from that node's lookup and coordinates go to
        // that line. From a project node, line stays null.
        if (project == null) {
            // A node with neither a project nor a line ends the action without a message.
            if (line == null) {
                return;
            }
            project = lineNode.getLookup().lookup( Project.class);
        }
        FileDialog dial = new FileDialog(
                WindowManager.getDefault().getMainWindow(),
                "Open file with coordinates to import", FileDialog.LOAD);
        dial.setFile("*.csv");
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
        // The import runs on copies of the fields, which a second import may change before this
        // one has run.
        final Project project = this.project;
        final String fname = this.fname;
        final Scanner scanner = this.scanner;
        final Line line = this.line;
        Project.getProcessor().post( new Runnable() {
            private String message;
            private String csvMessage;
            private int message_type = NotifyDescriptor.INFORMATION_MESSAGE;

            @Override
            public void run() {
                ProgressHandle progress = ProgressHandleFactory.createHandle("Importing " + fname);
                progress.start();
                Import imp = new Import();
                message = imp.importCoordsCSV(project, line, scanner);
                // fall back to the GNSS format when the CSV format is not recognized
                if (imp.status == 1) {
                    csvMessage = message;
                    message = imp.importCoordsGNSS(project, line, scanner);
                }
                message_type = NotifyDescriptor.INFORMATION_MESSAGE;
                // If the GNSS attempt also reports status 1, both messages are shown together as
                // an error, with the CSV message first.
                if (imp.status == 1) {
                    message_type = NotifyDescriptor.ERROR_MESSAGE;
                    message = csvMessage + " <br>\n" + message;
                }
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

    /**
     * @brief Returns CookieAction mode
     */
    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    /**
     * @brief Returns action name
     */
    @Override
    public String getName() {
        return NbBundle.getMessage(ImportCsv.class,
            "CTL_ImportGNSSCsv");
    }

    /**
     * @brief Returns target cookie class for this action
     */
    @Override
    protected Class[] cookieClasses() {
        // Either a project node or a line node enables this action.
        return new Class[]{ProjectNode.class, LineNode.class};
    }

    /**
     * @brief Return resource path to the action icon
     */
    @Override
    protected String iconResource() {
        return "org/obvorio/theme/icons/Doc-Add.png";
    }

    /**
     * @brief Returns action help content map ID
     */
    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("import-csv-csv");
    }

    /**
     * @brief Returns information whether the action runs asynchronously
     */
    @Override
    protected boolean asynchronous() {
        // Synchronous, so the file dialog opens on the event thread; the import itself runs on the
        // project processor.
        return false;
    }

    /**
     * @brief This method is needed to display the action in the main menu
     */
    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }
}
