package org.obvorio.surveyui.actions;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Tells the user that the program runs in viewer mode, without a valid licence, so the action
 * asked for is not available.
 */
public class ViewerModeNotifier {

    public static void viewerModeNotify() {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                NbBundle.getMessage(ViewerModeNotifier.class, "MSG_ViewerMode"),
                NotifyDescriptor.WARNING_MESSAGE));
    }
}
