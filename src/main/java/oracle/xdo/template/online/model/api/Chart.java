/*
 * Defines the chart node kinds as shared constants, each a Type instance pairing a name string
 * with a numeric sequence id. mMap resolves a name string to its matching constant. The remaining
 * fields hold fixed strings for tuple selectors and for tuple and measure member names as they
 * appear in XSLT. Interface fields are implicitly public, static and final, so each constant is
 * built once when the interface is first initialised.
 */
package oracle.xdo.template.online.model.api;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A collection of constants which will be used to
 * decide what NodeHelper should be used for a certain node.
 *
 */
public interface Chart {

    // final class used as enum
    final class Type {
        static Hashtable mMap;
        /**
         * Name returned by both getTypeName and toString, so a Type placed in string concatenation
         * yields its name, e.g. "Chart".
         */
        String mType;
        /**
         * Set only by the constructor. Among the constants declared below, no two share an id; for
         * example CHART is 202 and GRAPH is 204.
         */
        int mIntSeqId = 0;

        /**
         * No check is made on either argument, so a null name or any int id is stored as given.
         */
        public Type(String typeName, int seqId) {
            mIntSeqId = seqId;
            mType = typeName;
        }

        public String getTypeName() {
            return mType;
        }

        // sequence id of this type
        public int getSeqId() {
            return mIntSeqId;
        }

        /**
         * Printing or concatenating a Type gives its plain name rather than the default object
         * text, e.g. PLOT_AREA prints as "PlotArea".
         */
        @Override
        public String toString() {
            return mType;
        }
    }

    /**
     * The explicit final static here and on the constants below repeats what an interface field
     * already is; removing it would change nothing.
     */
    final static Type CHART = new Type("Chart", 202);

    final static Type GRAPH = new Type("Graph", 204);

    final static Type LOCAL_GRID_DATA = new Type("LocalGridData", 398);

    final static Type COL_LABELS = new Type("ColLabels", 208);

    final static Type ROW_LABELS = new Type("RowLabels", 210);

    final static Type DATA_VALUES = new Type("DataValues", 212);

    final static Type ROW_DATA = new Type("RowData", 214);

    // image size
    final static Type IMAGE_SIZE = new Type("ImageSize", 322);

    // Graph
    // ...........................................................

    // title
    final static Type TITLE = new Type("Title", 352);

    // legend area
    final static Type LEGEND_AREA = new Type("LegendArea", 324);

    // legend text :
    // ...........................................................
    final static Type LEGEND_TEXT = new Type("LegendText", 326);

    // background and plot area:
    // ...........................................................
    final static Type BACKGROUND = new Type("Background", 320);

    // plot area:
    // ...........................................................
    final static Type PLOT_AREA = new Type("PlotArea", 348);

    final static Type X1MAJOR_TICK = new Type("X1MajorTick", 354);
    final static Type Y1MAJOR_TICK = new Type("Y1MajorTick", 360);
    final static Type Y2MAJOR_TICK = new Type("Y2MajorTick", 376);
    final static Type MARKER_TEXT = new Type("MarkerText", 328);

    final static Type O1TICK_LABEL = new Type("O1TickLabel", 340);
    final static Type O1AXIS = new Type("O1Axis", 332);

    final static Type O1TITLE = new Type("O1Title", 344);
    final static Type X1TITLE = new Type("X1Title", 346);
    final static Type X1AXIS = new Type("X1Axis", 355);
    final static Type Y1TICK_LABEL = new Type("Y1TickLabel", 364);
    final static Type Y1AXIS = new Type("Y1Axis", 356);
    final static Type Y1TITLE = new Type("Y1Title", 368);
    final static Type Y2TICK_LABEL = new Type("Y2TickLabel", 380);
    final static Type Y2AXIS = new Type("Y2Axis", 372);
    final static Type Y2TITLE = new Type("Y2Title", 384);

    final static Type GRAPH_FONT = new Type("GraphFont", 386);
    final static Type PIE_LABEL = new Type("PieLabel", 390);

    final static Type SERIES = new Type("Series", 410);
    final static Type SERIES_ITEMS = new Type("SeriesItems", 420);

    /**
     * Filled in its constructor with 27 entries, each keyed by the same string the constant was
     * built with, so get("PlotArea") returns PLOT_AREA. COL_LABELS, ROW_LABELS, DATA_VALUES,
     * ROW_DATA and X1AXIS have no entry, so get by their names returns null.
     */
    class ChartMap extends HashMap<String, Type> {
        public ChartMap() {
            super.put("Chart", CHART);
            super.put("PieLabel", PIE_LABEL);
            super.put("Graph", GRAPH);
            super.put("ImageSize", IMAGE_SIZE);
            super.put("LocalGridData", LOCAL_GRID_DATA);
            super.put("Title", TITLE);
            super.put("LegendArea", LEGEND_AREA);
            super.put("LegendText", LEGEND_TEXT);
            super.put("Background", BACKGROUND);
            super.put("PlotArea", PLOT_AREA);
            super.put("X1MajorTick", X1MAJOR_TICK);
            super.put("Y1MajorTick", Y1MAJOR_TICK);
            super.put("Y2MajorTick", Y2MAJOR_TICK);
            super.put("MarkerText", MARKER_TEXT);
            super.put("O1TickLabel", O1TICK_LABEL);
            super.put("O1Axis", O1AXIS);
            super.put("O1Title", O1TITLE);
            super.put("X1Title", X1TITLE);
            super.put("Y1TickLabel", Y1TICK_LABEL);
            super.put("Y1Axis", Y1AXIS);
            super.put("Y1Title", Y1TITLE);
            super.put("Y2TickLabel", Y2TICK_LABEL);
            super.put("Y2Axis", Y2AXIS);
            super.put("Y2Title", Y2TITLE);
            super.put("GraphFont", GRAPH_FONT);
            super.put("SeriesItems", SERIES_ITEMS);
            super.put("Series", SERIES);
        }
    }

    /**
     * One shared map for all callers. The field itself cannot be reassigned, but as a HashMap its
     * entries can still be changed through put or remove.
     */
    final static ChartMap mMap = new ChartMap();

    public static final String R_TUPLES = "r-tuples";
    public static final String C_TUPLES = "c-tuples";
    /**
     * Builds "$r-tuples/tuple", an XPath step over the tuple children of the variable named by
     * R_TUPLES. The next line gives "$c-tuples/tuple" in the same way.
     */
    public static final String R_TUPLES_SEL = "$" + R_TUPLES + "/tuple";
    public static final String C_TUPLES_SEL = "$" + C_TUPLES + "/tuple";
    // tuple member names, as appear in XSLT.
    public static final String[] TUPLE_MEMBER = { "first", "second", "third",
            "fourth", "fifth", "sixth", "seventh", "eighth" };
    // measure member names, as appear in XSLT.
    public static String[] MEASURE_MEMBER = { "measure_1", "measure_2",
            "measure_3", "measure_4", "measure_5", "measure_6", "measure_7",
            "measure_8" };

}
