/*
 * Hosts the instruments window, a singleton top component that places the instrument table above
 * the calibration sets pane and owns the explorer manager. Its lookup is built from that manager,
 * so the nodes selected in the table become the window's activated nodes, and the global Delete
 * action is routed to deleting them. getDefault creates the instance lazily, and the instruments
 * pane fetches the manager through it while being constructed.
 */
package org.obvorio.surveyui.editors;

import java.awt.BorderLayout;

import javax.swing.ActionMap;

import org.openide.actions.DeleteAction;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.util.actions.CallbackSystemAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class InstrumentsTopComponent extends TopComponent implements ExplorerManager.Provider {

    private static final long serialVersionUID = 1L;
    private transient InstrumentsPane instrumentsPane;
    private transient InstrCalibrationSetsPane setsPane;
    private static InstrumentsTopComponent instance;
    /**
     * Shared with InstrumentsPane, which sets its root context.
     */
    private final ExplorerManager mgr = new ExplorerManager();

    public InstrumentsTopComponent() {
        setLayout(new BorderLayout());

        ActionMap map = getActionMap();

        CallbackSystemAction globalDeleteAction = SystemAction.get(DeleteAction.class);
        Object deleteActionKey = globalDeleteAction.getActionMapKey();
        // Routes the global Delete action to deleting the manager's selected nodes, with true
        // asking for confirmation first.
        map.put(deleteActionKey, ExplorerUtils.actionDelete(mgr, true));

        associateLookup(ExplorerUtils.createLookup(mgr, map));
        // Must come before InstrumentsPane is created, because that pane's field initializer calls
        // getDefault, which would otherwise build a second instance.
        instance = this;
        instrumentsPane = new InstrumentsPane();
        add(instrumentsPane, BorderLayout.CENTER);
        setsPane = new InstrCalibrationSetsPane();
        add(setsPane, BorderLayout.SOUTH);
    }

    /**
     * Key under which the window system stores this window.
     */
    protected String preferredID() {
        return "InstrumentsWindow";
    }

    @Override
    public void open() {
        // Dock into the properties mode when it exists
        Mode mode = WindowManager.getDefault().findMode("properties");
        // Without a properties mode, the window opens wherever the window system places it by
        // default.
        if (mode != null) {
            mode.dockInto(this);
        }
        super.open();
    }

    /**
     * Obtain the InstrumentsTopComponent singleton instance, creating it if needed.
     */
    public static synchronized InstrumentsTopComponent getDefault() {
        if (instance == null) {
            instance = new InstrumentsTopComponent();
        }
        return instance;
    }

    protected void componentActivated() {
    }

    protected void componentDeactivated() {
    }

    @Override
    public String getDisplayName() {
        String displayName = super.getDisplayName();
        // Fallback until InstrumentsPane sets a project-specific name.
        if (displayName == null) {
            displayName = "Instruments";
        }
        return displayName;
    }

    public int getPersistenceType() {
        // Saved with the window layout only if the window is open when the application closes.
        return TopComponent.PERSISTENCE_ONLY_OPENED;
    }

    public ExplorerManager getExplorerManager() {
        return mgr;
    }
}
