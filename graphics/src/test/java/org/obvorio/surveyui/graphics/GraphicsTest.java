/*
 * Opens the example project's map, line and drift-plot windows through their nodes and checks what
 * they draw and save. Each test calls open, which reads the example, waits for recalculation, runs
 * the node's Open on the Swing event thread and stores the project in the shared static field that
 * anomaly and the tests read. So open must come before anomaly. Settings are changed as a user
 * would: pick selects a palette item, apply fills the panel's private fields by reflection and
 * presses a button, then drawn waits for the replot. waitFor and edt keep every Swing step on the
 * event thread.
 */
package org.obvorio.surveyui.graphics;

import java.awt.*;
import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.*;
import java.util.stream.*;
import javax.imageio.*;
import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.*;
import static org.junit.Assert.*;
import org.junit.Test;
import org.geotools.map.*;
import org.geotools.styling.*;
import org.netbeans.api.visual.widget.Widget;
import org.netbeans.core.api.multiview.*;
import org.netbeans.modules.progress.spi.*;
import org.netbeans.spi.palette.PaletteController;
import org.obvorio.surveyapi.*;
import org.obvorio.surveyui.editors.Installer;
import org.obvorio.surveyui.nodes.*;
import org.opengis.feature.simple.SimpleFeature;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.SharedClassObject;
import org.openide.windows.TopComponent;

/** The map window with its palette, and the line and drift plots, opened as the program opens them. */
public class GraphicsTest {

    /**
     * Like Runnable, but it may throw checked exceptions; edt passes them back to the calling
     * thread.
     */
    interface Body {
        void run() throws Exception;
    }

    /** Answers the messages at once instead of in a modal dialog; registered in META-INF/services. */
    public static class Dialogs extends DialogDisplayer {
        @Override
        public Object notify(NotifyDescriptor descriptor) {
            // Every message is answered OK at once, so no code path waits for a user.
            return NotifyDescriptor.OK_OPTION;
        }

        @Override
        public Dialog createDialog(DialogDescriptor descriptor) {
            // Any call that builds a dialog through this displayer fails with an exception instead
            // of showing one.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Replaced by every call to open, so it always holds the project behind the window opened
     * last.
     */
    private static Project project;

    /** Runs the Open of a node of the README's example (group 0 loops, 1 lines, 3 maps); returns the window. */
    private static TopComponent open(int group, String name) throws Exception {
        // findObject with true creates the Installer singleton if none exists yet; restored then
        // runs as it would at module start, before any project is read.
        SharedClassObject.findObject(Installer.class, true).restored();
        project = Project.read("../example/example.fsp");
        // dirtyAll marks everything for recalculation; the loop then polls every 50 ms and has no
        // timeout, so a calculation that never ends hangs the test.
        project.dirtyAll();
        while (project.isDirty() || project.calculating()) {
            Thread.sleep(50);
        }
        // getNodes(true) computes the children at once rather than lazily; findChild returns null
        // for an unknown name, which then fails on the next line.
        Node node = new ProjectNode(project).getChildren().getNodes(true)[group].getChildren().findChild(name);
        // Open is found on the node's runtime class, so any node type with a public open method
        // works; it runs on the event thread like a menu action.
        edt(() -> node.getClass().getMethod("open").invoke(node));
        // Relies on Open having activated the window it opened.
        return TopComponent.getRegistry().getActivated();
    }

    /**
     * The FutureTask catches whatever the body throws on the event thread; invokeAndWait blocks
     * until it has run, and get rethrows that failure wrapped in an ExecutionException.
     * invokeAndWait throws if called on the event thread itself, so edt must not be nested.
     */
    private static void edt(Body body) throws Exception {
        FutureTask<Void> task = new FutureTask<>(() -> {
            body.run();
            return null;
        });
        SwingUtilities.invokeAndWait(task);
        task.get();
    }

    /** Waits up to about 30 s. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // 600 rounds of 50 ms is the 30 s limit; each round trip goes through the event queue, so
        // events queued earlier run before the next check.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            edt(() -> Thread.sleep(50));
        }
        // Checked once more after the loop, so a timeout fails the test here.
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses; setAccessible
        // opens private Swing fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static MapLayerDef anomaly() {
        return project.getMaps().get("Map 1").getLayers().get("Bouguer anomaly");
    }

    /** Waits until the map window has drawn every layer; returns them: grid, contours, stations. */
    private static Layer[] drawn(ProjectMapComponentImpl map) throws Exception {
        // Returns only after the replot ends, so the layers read are the finished ones.
        waitFor(() -> !map.isReplotting());
        return map.map.getLayers();
    }

    /** Clicks a palette item (the palette window, a stand-in here, takes the focus first). */
    private static TopComponent pick(ProjectMapComponentImpl map, String category, String item) throws Exception {
        // The palette's root holds its node in its lookup; categories and items are found by
        // display name.
        PaletteController palette = map.getLookup().lookup(PaletteController.class);
        Node cat = palette.getRoot().lookup(Node.class).getChildren().findChild(category);
        edt(() -> {
            TopComponent paletteWindow = new TopComponent();
            paletteWindow.open();
            paletteWindow.requestActive();
            // Selecting the item is what opens that item's properties panel.
            palette.setSelectedItem(cat.getLookup(), cat.getChildren().findChild(item).getLookup());
        });
        // Reads the static panel that the selection is expected to set; if the selection set
        // nothing, an earlier panel comes back.
        return MapPaletteSupport.propsComponent;
    }

    /** Fills the panel's fields (checkbox, combo index or text) and presses its button. */
    private static void apply(TopComponent panel, String button, Object... fields) throws Exception {
        edt(() -> {
            // fields holds name and value pairs: Boolean for a checkbox, Integer for a combo
            // index, String for a text field; other types or an odd count throw. Every field is
            // set before the button is pressed, all in one event-thread task.
            for (int i = 0; i < fields.length; i += 2) {
                Object c = field(panel, (String) fields[i]);
                if (c instanceof JCheckBox) {
                    ((JCheckBox) c).setSelected((Boolean) fields[i + 1]);
                } else if (c instanceof JComboBox) {
                    ((JComboBox<?>) c).setSelectedIndex((Integer) fields[i + 1]);
                } else {
                    ((JTextField) c).setText((String) fields[i + 1]);
                }
            }
            ((JButton) field(panel, button)).doClick();
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Object> values(Layer layer, String attribute) {
        // Casts the layer's feature collection to Iterable and returns one attribute value per
        // feature, in iteration order; a layer that isn't a FeatureLayer throws.
        return StreamSupport.stream(((Iterable<SimpleFeature>) ((FeatureLayer) layer).getFeatureCollection())
                .spliterator(), false).map(f -> f.getAttribute(attribute)).collect(Collectors.toList());
    }

    @Test
    public void openingTheMapGridsTheAnomalyWithColoursAndContoursUnderTheStations() throws Exception {
        Layer[] layers = drawn((ProjectMapComponentImpl) open(3, "Map 1"));
        // Only stations of state 30 and over count as read; the sorted set makes comparison
        // independent of order and duplicates.
        Set<Object> read = new TreeSet<>();
        DoubleSummaryStatistics ba = new DoubleSummaryStatistics();
        project.getLines().values().forEach(l -> l.getStations().getStations().values().stream()
                .filter(s -> s.getState() >= 30).forEach(s -> {
                    read.add(s.getName());
                    ba.accept(s.computeBouguerAnomaly(project));
                }));
        // Station 0 must be shown, since the hide-bases check later expects it to disappear.
        assertTrue(read.contains("0"));
        assertEquals(read, new TreeSet<>(values(layers[2], "Name")));
        assertNotNull(anomaly().getGridForPlot());
        // colours from blue at the least anomaly to magenta at the greatest
        ColorMapEntry[] stops = ((RasterSymbolizer) ((GridCoverageLayer) layers[0]).getStyle().featureTypeStyles()
                .get(0).rules().get(0).symbolizers().get(0)).getColorMap().getColorMapEntries();
        // The colour map has at least seven entries: the first sits at the smallest Bouguer
        // anomaly of the read stations and the seventh at the largest, within 1e-9.
        assertEquals(ba.getMin(), stops[0].getQuantity().evaluate(null, Double.class), 1e-9);
        assertEquals(ba.getMax(), stops[6].getQuantity().evaluate(null, Double.class), 1e-9);
        // a 2.6 mGal range: contours every 0.1 mGal, labelled every 0.5
        List<Object> contours = values(layers[1], "Value");
        assertTrue(contours.size() > 20 && contours.contains(-10.5));
        // Contour features carry either NANVALUE or a value that is an exact multiple of 0.5;
        // -10.5 % 0.5 is -0.0, which equals 0. Halves are exact in binary, so exact comparison
        // works.
        assertTrue(contours.stream().allMatch(v -> (Double) v == Gridding.NANVALUE || (Double) v % 0.5 == 0));
    }

    @Test
    public void mapParametersHideTheBasesAndFixTheScaleOfTheSavedPng() throws Exception {
        ProjectMapComponentImpl map = (ProjectMapComponentImpl) open(3, "Map 1");
        drawn(map);
        // Keeps the grid array itself, so a later identity check can show that a regrid happened.
        float[][] grid = anomaly().getGridForPlot();
        // Hides the bases, turns off automatic fitting and sets 300 dpi at 1:5000, then replots.
        apply(pick(map, "Map", "Map parameters"), "replotButton", "hideBasesItem", true, "autoFitItem", false,
                "dpiItem", "300", "scaleItem", "5000");
        assertFalse(values(drawn(map)[2], "Name").contains("0"));
        assertNotSame(grid, anomaly().getGridForPlot());
        // "Save map...": at 1:5000 and 300 dpi (11811 px/m)
        File png = File.createTempFile("map", ".png");
        edt(() -> MapPaletteSupport.saveMap(map.node, png));
        ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        reader.setInput(ImageIO.createImageInputStream(png));
        // The area of interest is in metres: a 1000 m width is 1000 / 0.0254 = 39370 in, which at
        // 1:5000 is 7.87 in, or 2362 px at 300 dpi. The saved image must be wider than that.
        assertTrue(reader.getWidth(0) > map.map.getAreaOfInterest().getWidth() / 0.0254 / 5000 * 300);
        // pHYs is the PNG chunk for physical pixel size, read from the standard PNG metadata tree;
        // its unit is the metre.
        IIOMetadataNode phys = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0)
                .getAsTree("javax_imageio_png_1.0")).getElementsByTagName("pHYs").item(0);
        // 300 / 0.0254 = 11811.02, stored as the whole number 11811.
        assertEquals("11811", phys.getAttribute("pixelsPerUnitXAxis"));
        // Reached only if every check passed.
        png.delete();
    }

    @Test
    public void layerPanelsRestyleTheStationsContoursAndColourScale() throws Exception {
        ProjectMapComponentImpl map = (ProjectMapComponentImpl) open(3, "Map 1");
        // The contour count at the automatic interval, kept for the later comparison.
        int contours = values(drawn(map)[1], "Value").size();
        // Combo index 2 is expected to give a square symbol.
        apply(pick(map, "Stations", "Stations parameters"), "replotMapItem", "showNamesItem", false,
                "symbolShapeItem", 2);
        List<Symbolizer> symbols = ((FeatureLayer) drawn(map)[2]).getStyle().featureTypeStyles().get(0).rules()
                .get(0).symbolizers();
        // a square, and no names
        assertEquals(1, symbols.size());
        assertEquals("square", ((PointSymbolizer) symbols.get(0)).getGraphic().graphicalSymbols().get(0)
                .getWellKnownName());
        apply(pick(map, "Bouguer anomaly", "Contours"), "replotMapItem", "autoContourIntervalItem", false,
                "contourIntervalItem", "0.05", "contourLabelIntervalItem", "0.25");
        List<Object> finer = values(drawn(map)[1], "Value");
        // Halving the interval from the automatic one should more than add half again as many
        // contours; -10.25 is a multiple of 0.25 but not of 0.5.
        assertTrue(finer.size() > contours * 3 / 2 && finer.contains(-10.25));
        // The same child list is checked again after the replot, so it has to reflect widgets
        // added later.
        List<Widget> frame = map.getScene().getChildren().get(1).getChildren();
        assertFalse(frame.stream().anyMatch(w -> w instanceof ColorScaleWidget));
        apply(pick(map, "Bouguer anomaly", "Color scale"), "replotMapItem", "drawColorScaleItem", true);
        drawn(map);
        assertTrue(frame.stream().anyMatch(w -> w instanceof ColorScaleWidget));
    }

    @Test
    public void theMapDrawsWithoutContoursWithALineWithoutStationsAndWithoutLines() throws Exception {
        ProjectMapComponentImpl map = (ProjectMapComponentImpl) open(3, "Map 1");
        drawn(map);
        // contours every 100 mGal cross none of the 2.6 mGal of data
        apply(pick(map, "Bouguer anomaly", "Contours"), "replotMapItem", "autoContourIntervalItem", false,
                "contourIntervalItem", "100", "contourLabelIntervalItem", "500");
        Layer[] layers = drawn(map);
        // No contour crosses the data, so no contour layer is made and only two layers remain.
        assertEquals(2, layers.length);
        assertTrue(layers[0] instanceof GridCoverageLayer && layers[1] != null);
        // a line as "Add line" makes it, still without stations
        Line line = new Line();
        line.setName("3");
        project.getLines().put(line.getName(), line);
        // An empty line adds nothing to draw, so the layer count stays the same.
        assertEquals(2, drawn(map).length);
        // every line deleted, then regridded: no station to show
        project.getLines().clear();
        // Only the regrid button is pressed; no field changes.
        apply(pick(map, "Bouguer anomaly", "Grid parameters"), "regridButton");
        layers = drawn(map);
        assertTrue(layers[0] instanceof GridCoverageLayer);
        // The station layer is still drawn at the second place, but with no features.
        assertEquals(0, values(layers[1], "Name").size());
    }

    @Test
    public void contourHalosTakeTheLastColourPastTheEndOfTheColourMap() {
        ColorMap cm = ProjectMapLayer.styleFactory.createColorMap();
        // Each round adds one entry and asks for the colour at 3.0, past every quantity so far
        // (1.0, 2.0, 2.0). The answer must be the colour just added, so the later of the two
        // entries at 2.0 wins, giving blue.
        for (Object[] e : new Object[][]{{Color.RED, 1.0}, {Color.GREEN, 2.0}, {Color.BLUE, 2.0}}) {
            ColorMapEntry entry = ProjectMapLayer.styleFactory.createColorMapEntry();
            entry.setColor(ProjectMapLayer.filterFactory.literal(e[0]));
            entry.setQuantity(ProjectMapLayer.filterFactory.literal(e[1]));
            cm.addColorMapEntry(entry);
            ColorAdapter halo = new ColorAdapter();
            // The parameters are the colour map and the value looked up in it.
            halo.setParameters(Arrays.asList(ProjectMapLayer.filterFactory.literal(cm),
                    ProjectMapLayer.filterFactory.literal(3.0)));
            assertEquals(e[0], halo.evaluate(null));
        }
    }

    @Test
    public void stationsPanelTakesShapeColoursAndTheNextLayerWhileTheSymbolSizeIsInvalid() throws Exception {
        ProjectMapComponentImpl map = (ProjectMapComponentImpl) open(3, "Map 1");
        drawn(map);
        TopComponent panel = pick(map, "Stations", "Stations parameters");
        // The size field gets text that isn't a number, and combo index 3 gets a shape that is
        // never applied.
        edt(() -> {
            ((JTextField) field(panel, "symbolSizeItem")).setText("x");
            ((JComboBox<?>) field(panel, "symbolShapeItem")).setSelectedIndex(3);
        });
        // a new line colour, then a new fill colour, chosen in the colour dialog
        for (String[] button : new String[][]{{"foregroundItem", "Select symbol line color"},
                {"backgroundItem", "Select symbol fill color"}}) {
            // The click opens a modal colour dialog, so it is posted with invokeLater:
            // invokeAndWait would block until the dialog closes.
            FutureTask<Void> click = new FutureTask<>(() -> {
                ((JButton) field(panel, button[0])).doClick();
                return null;
            });
            SwingUtilities.invokeLater(click);
            // Finds the colour dialog by its title among the windows now showing.
            Supplier<Optional<Dialog>> chooser = () -> Arrays.stream(Window.getWindows())
                    .filter(w -> w.isShowing() && w instanceof Dialog && button[1].equals(((Dialog) w).getTitle()))
                    .map(w -> (Dialog) w).findFirst();
            waitFor(() -> chooser.get().isPresent());
            edt(() -> {
                // Takes a darker version of the chooser's colour and confirms it with the dialog's
                // default button.
                Color color = find(chooser.get().get(), JColorChooser.class).getColor();
                find(chooser.get().get(), JColorChooser.class).setColor(color.darker());
                getRootPane(chooser.get().get()).getDefaultButton().doClick();
            });
            // Waits for the button handler to finish after its dialog closes, and rethrows
            // anything it threw.
            click.get();
        }
        // the size field left with the invalid text, the stations layer is loaded again
        pick(map, "Map", "Map parameters");
        pick(map, "Stations", "Stations parameters");
        // The invalid size and the unapplied shape are gone: the panel shows 5 and combo index 0
        // again.
        assertEquals("5", ((JTextField) field(panel, "symbolSizeItem")).getText());
        assertEquals(0, ((JComboBox<?>) field(panel, "symbolShapeItem")).getSelectedIndex());
    }

    private static JRootPane getRootPane(Dialog dialog) {
        // The cast holds only for Swing dialogs; a plain AWT dialog throws here.
        return ((RootPaneContainer) dialog).getRootPane();
    }

    @Test
    public void gridPanelShowsAndKeepsTheReplotIntervalSavedWithTheLayer() throws Exception {
        ProjectMapComponentImpl map = (ProjectMapComponentImpl) open(3, "Map 1");
        drawn(map);
        // first a layer with replotting on, every 1000 iterations
        pick(map, "Bouguer anomaly", "Grid parameters");
        pick(map, "Bouguer anomaly", "Contours");
        // then one saved with replotting off, every 250
        anomaly().getParameters().put("replotwhilegridding", "false");
        anomaly().getParameters().put("replotiterations", "250");
        TopComponent panel = pick(map, "Bouguer anomaly", "Grid parameters");
        assertEquals("250", ((JTextField) field(panel, "replotIterationsItem")).getText());
        // Opening the panel must not write its own interval back into the layer.
        assertEquals("250", anomaly().getParameters().get("replotiterations"));
        drawn(map);
    }

    @Test
    public void aNewMapWithoutLayersOpensAndEachWindowKeepsItsOwnPaletteAndNode() throws Exception {
        ProjectMapComponentImpl map = (ProjectMapComponentImpl) open(3, "Map 1");
        drawn(map);
        // "Add new map" makes a map without layers
        Mapdef empty = new Mapdef();
        empty.setName("Map 2");
        project.getMaps().put(empty.getName(), empty);
        // The new map node shares the project node of the first window.
        MapNode node = new MapNode(map.node.getLookup().lookup(ProjectNode.class), empty);
        edt(node::open);
        // The window that Open made is found through the node's lookup.
        ProjectMapComponentImpl second = node.getLookup().lookup(ProjectMapComponentImpl.class);
        assertSame(node, second.node);
        waitFor(() -> !second.isReplotting());
        // A map without layers leaves the window with no map content.
        assertNull(second.map);
        // the first window's palette still opens the first map's panels
        MapPaletteSupport.propsComponent = null;
        assertTrue(pick(map, "Stations", "Stations parameters") instanceof StationsLayerPropertiesComponent);
        // the first window turned to the new map holds that map's node alone
        edt(() -> map.setNode(node));
        // After setNode, only the new map's node remains in the window's lookup; the old one is
        // gone.
        assertEquals(Arrays.asList(node), new ArrayList<>(map.getLookup().lookupAll(MapNode.class)));
        waitFor(() -> !map.isReplotting());
    }

    @Test
    public void gridParametersRegridByEitherMethodAndAGriddingCanBeCancelled() throws Exception {
        ProjectMapComponentImpl map = (ProjectMapComponentImpl) open(3, "Map 1");
        drawn(map);
        float[][] first = anomaly().getGridForPlot();
        TopComponent panel = pick(map, "Bouguer anomaly", "Grid parameters");
        apply(panel, "regridButton", "methodItem", 0);
        drawn(map);
        float[][] inverseDistance = anomaly().getGridForPlot();
        assertNotSame(first, inverseDistance);
        // Method 0 reproduces the opening grid value for value, but as a new array.
        assertArrayEquals(first, inverseDistance);
        apply(panel, "regridButton", "methodItem", 1);
        drawn(map);
        assertEquals("1", anomaly().getParameters().get("method"));
        // Method 1 is stored in the parameters as "1" and gives a different grid.
        assertFalse(Arrays.deepEquals(inverseDistance, anomaly().getGridForPlot()));
        // minimum curvature far too long to wait for, cancelled from its progress handle
        apply(panel, "regridButton", "maxIterationsItem", "100000000", "thresholdItem", "0");
        // The progress handle is found by its display name in the progress model.
        Supplier<Optional<InternalHandle>> gridding = () -> Arrays.stream(Controller.getDefault().getModel()
                .getHandles()).filter(h -> h.getDisplayName().equals("Gridding data")).findFirst();
        waitFor(() -> gridding.get().isPresent());
        gridding.get().get().requestCancel();
        drawn(map);
        // After the cancel, the layer still has a grid to plot.
        assertNotNull(anomaly().getGridForPlot());
    }

    /** Turns the window to the named view; returns it. */
    private static <T> T view(TopComponent tc, String name, Class<T> type) throws Exception {
        MultiViewHandler handler = MultiViews.findMultiViewHandler(tc);
        // get throws if no view has that display name.
        edt(() -> handler.requestActive(Arrays.stream(handler.getPerspectives())
                .filter(p -> p.getDisplayName().equals(name)).findFirst().get()));
        // Gives the plot a definite size, which saved later compares with the PNG.
        edt(() -> SwingUtilities.getWindowAncestor(tc).setSize(800, 600));
        return find(tc, type);
    }

    private static <T> T find(Component c, Class<T> type) {
        // Depth-first and in order: the component itself, then each child's subtree; returns null
        // if nothing matches.
        T found = type.isInstance(c) ? type.cast(c) : null;
        for (int i = 0; found == null && c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            found = find(((Container) c).getComponent(i), type);
        }
        return found;
    }

    /** Saves the plot as its Save action does once the file is chosen; checks the PNG. */
    private static void saved(JComponent plot, Consumer<File> save) throws Exception {
        File png = File.createTempFile("plot", ".png");
        edt(() -> save.accept(png));
        Image image = ImageIO.read(png);
        // The PNG must have exactly the plot's current size in pixels.
        assertEquals(plot.getSize(), new Dimension(image.getWidth(null), image.getHeight(null)));
        png.delete();
    }

    @Test
    public void linePlotShowsTheStationsAndTogglesTheComputedReductionDensity() throws Exception {
        LineGraphTopComponent plot = view(open(1, "1"), "View line plot", LineGraphTopComponent.class);
        LineGraphScene scene = field(plot, "scene");
        Line line = project.getLines().get("1");
        // Stations of state 30 and over, each expected as a scene node named by the station name
        // and the suffix _elevation.
        Set<String> read = line.getStations().getStations().values().stream().filter(st -> st.getState() >= 30)
                .map(st -> st.getName() + "_elevation").collect(Collectors.toSet());
        // Passes only once the elevation nodes are exactly those stations, with none extra.
        waitFor(() -> read.equals(scene.getNodes().stream().filter(n -> n.endsWith("_elevation"))
                .collect(Collectors.toSet())));
        // The computed-density nodes appear only after the toggle.
        assertFalse(scene.getNodes().stream().anyMatch(n -> n.endsWith("_dbouguer")));
        // the popup's "Toggle show computed reduction density"
        edt(() -> ((JMenuItem) ((JPopupMenu) field(plot, "menu")).getComponent(0)).doClick());
        waitFor(() -> scene.getNodes().stream().anyMatch(n -> n.endsWith("_dbouguer")));
        // The chart title shows the density from computeReductionDensity, rounded to three
        // decimals.
        assertEquals("Computed reduction density (Jung method): "
                + new DecimalFormat("0.000").format(line.computeReductionDensity(project)),
                scene.getBouguerChartd().title);
        saved(plot, new SaveLineGraphAction(plot)::save);
    }

    @Test
    public void driftPlotShowsTheReadingsOfStates3And4AtGravityLessObserved() throws Exception {
        LoopGraphTopComponent plot = view(open(0, "20250512a"), "View drift plot", LoopGraphTopComponent.class);
        LoopGraphScene scene = field(plot, "scene");
        // Only enabled readings of states 3 and 4 are plotted, one node each.
        List<GravityReading> readings = project.getLoops().get("20250512a").getReadings().getReadings().values()
                .stream().filter(r -> r.isEnabled() && r.getState() > 2 && r.getState() < 5)
                .collect(Collectors.toList());
        waitFor(() -> scene.getNodes().size() == readings.size());
        // Each pin is placed at the reading's time and its gravity minus observed gravity, less
        // that of the first reading, so the first reading is plotted at 0.
        double first = readings.get(0).getGravity() - readings.get(0).getObservedGravity();
        for (GravityReading r : readings) {
            assertTrue(scene.getPins().contains(scene.getChart().coords(r.getLocalDatetime().getTime(),
                    r.getGravity() - r.getObservedGravity() - first)));
        }
        // the drift labels sit at the axis, left of their ticks
        List<AxisLabel> labels = scene.getChart().chartLayer.getChildren().stream()
                .filter(w -> w instanceof AxisLabel && !((AxisLabel) w).xAxisLabel).map(w -> (AxisLabel) w)
                .collect(Collectors.toList());
        assertFalse(labels.isEmpty());
        for (AxisLabel label : labels) {
            // Every drift label must sit exactly at the y axis, with zero tolerance.
            assertEquals(scene.getChart().yAxis, label.x, 0);
        }
        saved(plot, new SaveLoopGraphAction(plot)::save);
    }
}
