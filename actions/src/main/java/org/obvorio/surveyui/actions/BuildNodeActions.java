/*
 * Builds the context-menu action lists and the default action for the survey tree nodes, as the
 * ActionsListBuilder service. Both methods dispatch on the node's exact runtime class, so a
 * subclass of a listed node type matches none of the branches. build first derives one editable
 * flag from the license check and the project's lock state, then uses it to leave out editing
 * actions; the default action does not depend on it. Actions are the shared instances returned by
 * SharedClassObject.findObject and SystemAction.get, and null entries in the returned arrays act
 * as menu separators.
 */
package org.obvorio.surveyui.actions;

import java.util.ArrayList;

import javax.swing.Action;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Line;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.ActionsListBuilder;
import org.obvorio.surveyui.nodes.GravityReadingNode;
import org.obvorio.surveyui.nodes.InstrumentNode;
import org.obvorio.surveyui.nodes.InstrumentsNode;
import org.obvorio.surveyui.nodes.LineNode;
import org.obvorio.surveyui.nodes.LoopNode;
import org.obvorio.surveyui.nodes.LoopsNode;
import org.obvorio.surveyui.nodes.MapLayerNode;
import org.obvorio.surveyui.nodes.MapNode;
import org.obvorio.surveyui.nodes.MapsNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.obvorio.surveyui.nodes.StationNode;
import org.openide.actions.CopyAction;
import org.openide.actions.DeleteAction;
import org.openide.actions.PasteAction;
import org.openide.actions.PropertiesAction;
import org.openide.actions.RenameAction;
import org.openide.nodes.Node;
import org.openide.util.SharedClassObject;
import org.openide.util.actions.SystemAction;

/**
 *
 * @brief Service to get actions for nodes from layers written over SurveyAPI
 */
public class BuildNodeActions implements ActionsListBuilder {

    /**
     * @brief Generates array of actions for a given node
     * @param node Reference for Open Gravimetry Data tree node
     * @return Array of actions that can be executed on a given node
     */
    @Override
    public Action[] build(Node node) {
        // Stays null and is returned only when the node's class matches none of the branches
        // below.
        Action[] result = null;
        // Editing actions depend on the license check with argument 1; when a project is found in
        // the node's lookup, a locked project turns them off too. With no project in the lookup
        // only the license decides.
        boolean editable = Licenses.isValid(1);
        Project project = node.getLookup().lookup( Project.class);
        if (project != null) {
            editable = editable && (!project.isLock());
        }
        // Exact class comparison, not instanceof: each branch matches one node type only.
        if (node.getClass().equals(GravityReadingNode.class)) {
            GravityReadingNode grn = (GravityReadingNode) node;
            Loop loop = grn.getParentNode().getLookup().lookup( Loop.class);
            GravityReading reading = grn.getLookup().lookup( GravityReading.class);
            ArrayList<Action> actions = new ArrayList<>();
            if (editable) {
                // When editable, at most one creation action comes first. AddNewLine is offered if
                // the reading's line name is not a key in the project's lines; otherwise
                // AddNewStation is offered if that line has no station under the reading's station
                // key. If both exist, neither is offered.
                if (project.getLines().containsKey( reading.getLine())) {
                    Line line = project.getLines().get( reading.getLine());
                    if (!line.getStations().getStations().containsKey( reading.getStation())) {
                        actions.add( SharedClassObject.findObject(
                                AddNewStationAction.class, true));
                    }
                } else {
                    actions.add( SharedClassObject.findObject(
                            AddNewLineAction.class, true));
                }
                actions.add( SystemAction.get( CopyAction.class));
                actions.add( SystemAction.get( PasteAction.class));
                // A null entry is drawn as a separator, so the menu reads Copy, Paste, separator,
                // Delete.
                actions.add( null);
                actions.add( SystemAction.get( DeleteAction.class));
            }
            // A read-only reading gets an empty array, not null.
            return actions.toArray( new Action[0]);
        } else if (node.getClass().equals( InstrumentNode.class)) {
            // Read-only instruments get no actions at all.
            if (!editable) {
                return new Action[0];
            }
            Instrument instrument = node.getLookup().lookup( Instrument.class);
            // Adding a calibration set is offered only for instruments whose calibration table is
            // enabled; Delete is offered in both cases.
            if (!instrument.isUseCalibrationTable()) {
                return new Action[]{SystemAction.get(
                    DeleteAction.class)};
            } else {
                return new Action[]{SystemAction.get(
                    DeleteAction.class),
                    SharedClassObject.findObject(AddNewInstrCalSet.class, true)};
            }
        } else if (node.getClass().equals( InstrumentsNode.class)) {
            // Open stays available in read-only mode; editing only adds the add-instrument action.
            if (!editable) {
                return new Action[]{SystemAction.get(
                    NodeOpenAction.class)};
            } else {
            return new Action[]{SystemAction.get(
                    NodeOpenAction.class),
                    SharedClassObject.findObject(AddNewInstrumentAction.class, true)
                };
            }
        } else if (node.getClass().equals( LineNode.class)) {
            if (!editable) {
                return new Action[]{SystemAction.get(
                    NodeOpenAction.class)};
            } else {
            // Editable line menu: Open, CSV import, separator, Rename, Delete.
            return new Action[]{SystemAction.get(
                    NodeOpenAction.class),
                    SystemAction.get( ImportCsv.class),
                    null,
                    SystemAction.get( RenameAction.class),
                    SystemAction.get( DeleteAction.class)};
            }
        } else if (node.getClass().equals( LoopNode.class)) {
            if (!editable) {
                return new Action[]{SystemAction.get(
                    NodeOpenAction.class)};
            } else {
                // The editable loop menu has four groups split by null separators: open; adding a
                // reading; group selection with Delete and Properties; and tidal-correction
                // recompute.
                return new Action[]{SystemAction.get(
                        NodeOpenAction.class), null,
                        SharedClassObject.findObject(
                        AddNewReadingAction.class, true),
                        null, SharedClassObject.findObject(
                        GroupSelectReadingsAction.class, true),
                        SystemAction.get( DeleteAction.class),
                        SystemAction.get( PropertiesAction.class),
                        null, SharedClassObject.findObject(
                        RecomputeTidalCorrsAction.class, true)};
            }
        } else if (node.getClass().equals( LoopsNode.class)) {
            // Only creating a new loop is offered, so a read-only loops folder has an empty menu.
            if (!editable) {
                return new Action[0];
            } else {
            return new Action[]{SharedClassObject.findObject(
                    AddNewLoopAction.class, true)};
            }
        } else if (node.getClass().equals( ProjectNode.class)) {
            ArrayList<Action> actions = new ArrayList<>();
            // The missing-SRTM-files entry depends only on the project having at least one missing
            // file, so it shows even in read-only mode.
            if (project.missingSrtmFiles().length > 0 ) {
                actions.add( SharedClassObject.findObject(
                        ShowMissingSrtmFilesAction.class, true));
            }
            if (editable) {
                actions.add( SharedClassObject.findObject(
                        ImportCG5Action.class, true));
            }
            if (editable) {
                actions.add( SharedClassObject.findObject(
                        ImportCsv.class, true));
                // The shared import instance is given the project's current count of terrain-data
                // entries each time this menu is built. It therefore holds the count from the last
                // menu build, for example 0 for a project without terrain data.
                ImportTerrainDataCSV impDataAction = SharedClassObject.findObject(
                            ImportTerrainDataCSV.class, true);
                impDataAction.setDatasize( node.getLookup().lookup( Project.class).getTerrainData().size());
                actions.add( impDataAction);
                actions.add( null);
            }
            // Export, save, close and properties are added regardless of the editable flag, so a
            // read-only project still has them.
            actions.add(SharedClassObject.findObject(
                    ExportReportCSVAction.class, true));
            if (editable) {
                actions.add( SystemAction.get( AddNewMapAction.class));
            }
            actions.add( null);
            actions.add( SharedClassObject.findObject(
                    SaveProjectAction.class, true));
            actions.add( SharedClassObject.findObject(
                    ProjectCloseAction.class, true));
            actions.add( null);
            actions.add( SystemAction.get( ProjectPropertiesAction.class));
            return actions.toArray( new Action[0]);
        } else if (node.getClass().equals( StationNode.class)) {
            ArrayList<Action> actions = new ArrayList<>();
            // Station menu when editable: Copy, Paste, separator, Delete, Properties; read-only
            // stations get an empty array.
            if (editable) {
                actions.add( SystemAction.get( CopyAction.class));
                actions.add( SystemAction.get( PasteAction.class));
                actions.add( null);
                actions.add( SystemAction.get( DeleteAction.class));
            }
            if (editable) {
                actions.add( SystemAction.get( PropertiesAction.class));
            }
            return actions.toArray( new Action[0]);
        } else if (node.getClass().equals( MapsNode.class)) {
            ArrayList<Action> actions = new ArrayList<>();
            if (editable) {
                actions.add( SystemAction.get( AddNewMapAction.class));
            }
            return actions.toArray( new Action[0]);
        } else if (node.getClass().equals( MapNode.class)) {
            ArrayList<Action> actions = new ArrayList<>();
            // Open is always first; editing adds a new layer action, a separator, Rename and
            // Delete.
            actions.add( SystemAction.get( NodeOpenAction.class));
            if (editable) {
                actions.add( SystemAction.get( AddNewMapLayerAction.class));
                actions.add( null);
                actions.add( SystemAction.get( RenameAction.class));
                actions.add( SystemAction.get( DeleteAction.class));
            }
            return actions.toArray( new Action[0]);
        } else if (node.getClass().equals( MapLayerNode.class)) {
            ArrayList<Action> actions = new ArrayList<>();
            if (editable) {
                actions.add( SystemAction.get( DeleteAction.class));
            }
            return actions.toArray( new Action[0]);
        }
        return result;
    }

    /**
     * @brief Returns default action for a node
     * @param node Reference for Open Gravimetry Data tree node
     * @return Default action for the given node (if any, or null otherwise)
     */
    @Override
    public Action defaultAction(Node node) {
        // Only the five node classes below get Open as their default action; any other node gets
        // null.
        Action result = null;
        if (node.getClass().equals( LoopNode.class)) {
            result = SystemAction.get( NodeOpenAction.class);
        } else if (node.getClass().equals( LineNode.class)) {
            result = SystemAction.get( NodeOpenAction.class);
        } else if (node.getClass().equals( ProjectNode.class)) {
            result = SystemAction.get( NodeOpenAction.class);
        } else if (node.getClass().equals( MapNode.class)) {
            result = SystemAction.get( NodeOpenAction.class);
        } else if (node.getClass().equals( InstrumentsNode.class)) {
            result = SystemAction.get( NodeOpenAction.class);
        }
        return result;
    }
    
}
