/*
 * Opens the group-selection dialog for the readings of exactly one selected loop node.
 * performAction checks the license, then stores the loop and project in fields that run reads when
 * the window system calls it back through invokeWhenUIReady. The dialog is modal and is disposed
 * once it is closed.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.GroupSelectReadingsDialog;
import org.obvorio.surveyui.nodes.LoopNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

public class GroupSelectReadingsAction extends CookieAction implements Runnable {

    Loop target = null;
    Project project = null;

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[] { LoopNode.class };
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        Licenses.check();
        if (!Licenses.isValid(1)) {
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        // Cleared first so a loop from an earlier call is never reused; the loop stops at the
        // first node whose lookup holds a Loop.
        target = null;
        for (int i = 0; (i < activatedNodes.length) && (target == null); i++) {
            target = activatedNodes[i].getLookup().lookup(
                    Loop.class);
        }
        // The project is always taken from the first node, even when the loop came from a later
        // one.
        project = activatedNodes[0].getLookup().lookup(
                Project.class);
        WindowManager.getDefault().invokeWhenUIReady( this);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ShiftReadingsTimeAction.class,
                "CTL_GroupSelectReadingsAction");
    }

    @Override
    protected String iconResource() {
        return "org/obvorio/theme/icons/Flag-Green.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx(
                "groupSelectReadings");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }

    @Override
    public void run() {
        GroupSelectReadingsDialog dialog = new GroupSelectReadingsDialog(
                WindowManager.getDefault().getMainWindow(), true, target, project);
        // Modal dialog: setVisible blocks until the dialog is closed, after which dispose frees
        // it.
        dialog.setLocation(200, 200);
        dialog.setVisible(true);
        dialog.dispose();
    }
}
