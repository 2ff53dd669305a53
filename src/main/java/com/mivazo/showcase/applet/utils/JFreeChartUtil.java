package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.widgets.ShowcaseChartPanel;
import com.mivazo.showcase.applet.utils.wigets.DayTimeMinuteTimeParser;
import com.mivazo.showcase.applet.utils.wigets.TimeMinuteTimeParser;
import com.mivazo.showcase.applet.utils.wigets.TimeParser;
import com.mivazo.showcase.applet.utils.wigets.ToolTipHelper;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.CombinedDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.general.SeriesDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Minute;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.DefaultOHLCDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.OHLCDataItem;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.Layer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds JFreeChart datasets from the XML source, re-fills them for scrolling, and keeps range
 * markers and pie thresholds per plot.
 */
public class JFreeChartUtil {

    private JFreeChartUtil() {
    }

    /**
     * Returns the pie node.
     */
    public static Node getPieNode(final Node chartPartNode) {
        try {
            return DomUtil.getChildNodeForName("pie", chartPartNode);
        } catch (final Exception e) {
            ExceptionUtil.logException(e);
        }
        return null;
    }

    /**
     * Each entry gives a name and a value. A value that fails to parse throws out of this method,
     * and a repeated name replaces the earlier value.
     */
    public static PieDataset createPieDataset(final Document source) {
        final DefaultPieDataset dataset = new DefaultPieDataset();
        List<Node> entryNodeList = GraphUtil.getEntryNodes(source);
        for (final Node currentNode : entryNodeList) {
            final String[] array = GraphUtil.getNameValueForEntryNode(currentNode);
            dataset.setValue(array[0], Double.parseDouble(array[1]));
        }
        return dataset;
    }

    private static void createSeries(final int viewInt,
            final Node n,
            final DefaultCategoryDataset dcd) {
        try {
            List pointsList;
            int size;

            Node seriesNameNode;
            String seriesName;
            Node yValueNode;
            String yValueString;
            float yValueFloat;
            Node curNode;
            Node categoryNode;
            String categoryValueString;

            seriesNameNode = DomUtil.getChildNodeForName("name", n);
            seriesName = DomUtil.getText(seriesNameNode);
            pointsList = DomUtil.getDescendantNodesForName("point", n);
            size = pointsList.size();
            int startIndex;
            // Keeps the last viewInt points, or all of them when there are fewer.
            if (viewInt > size) {
                startIndex = 0;
            } else {
                startIndex = size - viewInt;
            }
            // Any failing point ends the whole series through the outer catch; points already
            // added stay in the dataset. A repeated x value replaces the earlier y for this
            // series.
            for (int ii = startIndex; ii < size; ii++) {
                curNode = (Node) pointsList.get(ii);
                yValueNode = DomUtil.getChildNodeForName("yValue", curNode);
                yValueString = DomUtil.getText(yValueNode);
                yValueFloat = Float.parseFloat(yValueString);
                categoryNode = DomUtil.getChildNodeForName("xValue", curNode);
                categoryValueString = DomUtil.getText(categoryNode);
                dcd.addValue(yValueFloat, seriesName, categoryValueString);
            }
        } catch (final Exception e) {
            ExceptionUtil.exceptionOccured(e);
        }
    }

    public static DefaultCategoryDataset createDefaultCategoryDataset(final Document source) {

        int viewInt;
        DefaultCategoryDataset dcd;
        List<Node> seriesNodeList;

        viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        seriesNodeList = GraphUtil.getSeriesNodes(source);
        dcd = new DefaultCategoryDataset();
        for (final Node seriesNode : seriesNodeList) {
            createSeries(viewInt, seriesNode, dcd);
        }
        return dcd;
    }

    /**
     * Creates an JFreeChart CategoryDataset for a pie.
     */
    public static CategoryDataset createCategoryDatasetForPieData(final Document source) {

        DefaultCategoryDataset dcd = new DefaultCategoryDataset();
        List<Node> entryNodeList;

        entryNodeList = DomUtil.getDescendantNodesForName("entry", source);
        for (final Node currentNode : entryNodeList) {
            final String[] array = GraphUtil.getNameValueForEntryNode(currentNode);
            dcd.addValue(Double.parseDouble(array[1]), array[0], "");
        }
        return dcd;
    }

    /**
     * Returns the Range Axis Name resident in the Chart.
     */
    public static String getRangeAxisName(final JFreeChart chart) {
        String axisName = "";
        Plot plotUncast;
        plotUncast = chart.getPlot();
        // Any plot other than a CategoryPlot is taken to be an XYPlot. A category plot's range
        // axis must be a NumberAxis.
        if (plotUncast instanceof CategoryPlot) {
            final CategoryPlot plot = (CategoryPlot) plotUncast;
            final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
            axisName = rangeAxis.getLabel();
        } else {
            final XYPlot plot = (XYPlot) plotUncast;
            final ValueAxis valueAxis = plot.getRangeAxis();
            axisName = valueAxis.getLabel();
        }
        return axisName;
    }

    /**
     * Returns the Domain Axis Name resident in the Chart.
     */
    public static String getDomainAxisName(final JFreeChart chart) {
        String axisName = "";
        Plot plotUncast = chart.getPlot();
        if (plotUncast instanceof CategoryPlot) {
            final CategoryPlot plot = (CategoryPlot) plotUncast;
            final CategoryAxis domainAxis = plot.getDomainAxis();
            axisName = domainAxis.getLabel();
        } else {
            final XYPlot plot = (XYPlot) plotUncast;
            final ValueAxis valueAxis = plot.getDomainAxis();
            axisName = valueAxis.getLabel();
        }
        return axisName;
    }

    public static void addValueToCategoryDataset(final Node pointNode, final Comparable rowKey, final DefaultCategoryDataset cd) {
        try {
            Node xValueNode;
            Node yValueNode;
            String xValueString;
            String yValueString;
            float yValueFloat;
            xValueNode = DomUtil.getDescendantNodeForName("xValue", pointNode);
            xValueString = DomUtil.getText(xValueNode);
            yValueNode = DomUtil.getDescendantNodeForName("yValue", pointNode);
            yValueString = DomUtil.getText(yValueNode);
            yValueFloat = Float.parseFloat(yValueString);
            cd.addValue(yValueFloat, rowKey, xValueString);
        } catch (final Exception e) {
            ExceptionUtil.exceptionOccured(e);
        }
    }

    private static void createTimeSeries(int viewInt,
            final Node n,
            final TimeSeriesCollection tsc,
            final TimeParser tp) {

        try {
            TimeSeries ts;
            List pointsList;
            int size;

            Node seriesNameNode;
            String seriesName;
            Node yValueNode;
            String yValueString;
            double yValueDouble;
            Node curNode;
            Node xValueNode;
            String xValueString;

            seriesNameNode = DomUtil.getChildNodeForName("name", n);
            seriesName = DomUtil.getText(seriesNameNode);
            // The series only takes Minute periods. A parsed period of another class, or a second
            // point with a period already present, throws in add; that point alone is logged and
            // skipped.
            ts = new TimeSeries(seriesName, Minute.class);
            pointsList = DomUtil.getDescendantNodesForName("point", n);
            size = pointsList.size();
            int startIndex;
            if (viewInt > size) {
                viewInt = size;
            }
            // Keeps the last viewInt points. With 10 points and viewInt 4, points 6 to 9 are
            // added; a viewInt above 10 is clamped so all 10 are added.
            startIndex = size - viewInt;
            for (int ii = startIndex; ii < size; ii++) {
                curNode = (Node) pointsList.get(ii);
                yValueNode = DomUtil.getChildNodeForName("yValue", curNode);
                yValueString = DomUtil.getText(yValueNode);
                yValueDouble = Double.parseDouble(yValueString);
                xValueNode = DomUtil.getChildNodeForName("xValue", curNode);
                xValueString = DomUtil.getText(xValueNode);
                try {
                    ts.add(tp.parse(xValueString), yValueDouble);
                } catch (Exception e) {
                    ExceptionUtil.logException(e);
                }
            }
            // Inside the outer try: if the name or a y value fails, the series is never added, so
            // the collection can hold fewer series than the source.
            tsc.addSeries(ts);
        } catch (final Exception e) {
            ExceptionUtil.exceptionOccured(e);
        }
    }

    public static RegularTimePeriod parsePointNodeForXTimePeriod(final Node pointNode, final TimeParser tp) {
        Node xValueNode = null;
        try {
            xValueNode = DomUtil.getChildNodeForName("xValue", pointNode);
        } catch (Exception e) {
            ExceptionUtil.logException(e);
        }
        // When the lookup fails, the failure is logged and parsing goes on with a null node.
        String xValueString = DomUtil.getText(xValueNode);
        return tp.parse(xValueString);
    }

    public static double parsePointNodeForYValue(final Node pointNode) {
        Node yValueNode = null;
        try {
            yValueNode = DomUtil.getChildNodeForName("yValue", pointNode);
        } catch (Exception e) {
            ExceptionUtil.logException(e);
        }
        String yValueString = DomUtil.getText(yValueNode);
        return Double.parseDouble(yValueString);
    }

    /**
     * There is no per-point catch, so one bad point fails the whole map. Points with the same
     * period keep the last y.
     */
    public static Map<RegularTimePeriod, Double> createMinuteToDoubleValueMap(final Node seriesNode, final TimeParser tp) {

        Map<RegularTimePeriod, Double> map;
        List<Node> pointNodeList;
        Double d;
        RegularTimePeriod rtp;

        map = new HashMap<RegularTimePeriod, Double>();
        pointNodeList = DomUtil.getDescendantNodesForName("point", seriesNode);
        for (final Node pointNode : pointNodeList) {
            rtp = parsePointNodeForXTimePeriod(pointNode, tp);
            d = Double.valueOf(parsePointNodeForYValue(pointNode));
            map.put(rtp, d);
        }
        return map;
    }

    @SuppressWarnings({"unused"})
    private static <T> void scrollToSeries(
            final int scrollTo, final int viewInt,
            final DatasetWrapper datasetWrapper,
            final SeriesNodeWrapper seriesNodeWrapper) {
        // The scroll window counts from the start: scrollTo 3 with viewInt 4 gives points 3 to 6.
        // The wrappers clamp the ends, but a scrollTo past the series size makes the start exceed
        // the end, and List.subList throws.
        datasetWrapper.changeTo(seriesNodeWrapper.subList(scrollTo, scrollTo + viewInt), seriesNodeWrapper.getSeriesName());
    }

    /**
     * A bad point is logged and skipped; points with the same date keep the last y.
     */
    public static Map<Date, Double> createDateToDoubleMapForSeries(final Node seriesNode) {

        List<Node> pointNodes;
        int size;
        Node curPoint;
        Node xValueNode;
        Node yValueNode;
        String xValueString;
        String yValueString;
        String cleanDateString;
        Date date;
        Double yValue;
        Map<Date, Double> dateToDoubleMap;

        pointNodes = GraphUtil.getPoints(seriesNode);
        size = pointNodes.size();
        dateToDoubleMap = new HashMap<Date, Double>();
        for (int ii = 0; ii < size; ii++) {
            try {
                curPoint = pointNodes.get(ii);
                xValueNode = DomUtil.getChildNodeForName("xValue", curPoint);
                yValueNode = DomUtil.getChildNodeForName("yValue", curPoint);
                xValueString = DomUtil.getText(xValueNode);
                yValueString = DomUtil.getText(yValueNode);
                cleanDateString = DateUtil.convertTimeStringIfNeccessary(xValueString);
                date = DateUtil.parseDateTime(cleanDateString);
                yValue = Double.valueOf(Double.parseDouble(yValueString));
                dateToDoubleMap.put(date, yValue);
            } catch (final Exception ignorable) {
                ExceptionUtil.logException(ignorable);
            }
        }
        return dateToDoubleMap;
    }

    public static Map<String, String> createXStringToYStringMapForSeries(final Node seriesNode) {

        List<Node> pointNodes;
        int size;
        Node curPoint;
        String xValueString;
        String yValueString;
        Node xValueNode;
        Node yValueNode;
        Map<String, String> xToYMap;

        pointNodes = GraphUtil.getPoints(seriesNode);
        size = pointNodes.size();
        xToYMap = new HashMap<String, String>();
        for (int ii = 0; ii < size; ii++) {
            try {
                curPoint = pointNodes.get(ii);
                xValueNode = DomUtil.getChildNodeForName("xValue", curPoint);
                yValueNode = DomUtil.getChildNodeForName("yValue", curPoint);
                xValueString = DomUtil.getText(xValueNode);
                yValueString = DomUtil.getText(yValueNode);
                xToYMap.put(xValueString, yValueString);
            } catch (final Exception ignorable) {
                ExceptionUtil.logException(ignorable);
            }
        }
        return xToYMap;
    }

    /**
     * Keeps the y node itself, since hi-lo points hold open, high, low and close under it.
     */
    public static Map<String, Node> createXStringToYNodeMapForSeries(final Node seriesNode) {

        List<Node> pointNodes;
        int size;
        Node curPoint;
        String xValueString;
        Node xValueNode;
        Node yValueNode;
        Map<String, Node> xToYNodeMap;

        pointNodes = GraphUtil.getPoints(seriesNode);
        size = pointNodes.size();
        xToYNodeMap = new HashMap<String, Node>();
        for (int ii = 0; ii < size; ii++) {
            try {
                curPoint = pointNodes.get(ii);
                xValueNode = DomUtil.getChildNodeForName("xValue", curPoint);
                yValueNode = DomUtil.getChildNodeForName("yValue", curPoint);
                xValueString = DomUtil.getText(xValueNode);
                xToYNodeMap.put(xValueString, yValueNode);
            } catch (final Exception ignorable) {
                ExceptionUtil.logException(ignorable);
            }
        }
        return xToYNodeMap;
    }

    /**
     * Bad points are dropped without logging. The dates are sorted ascending and repeats are kept.
     */
    public static List<Date> getOrderedDateListForSeries(final Node seriesNode) {

        List<Node> pointList = GraphUtil.getPoints(seriesNode);
        List<Date> returnMe = new ArrayList<Date>(pointList.size());
        String dateString;
        Date d;
        Node xValueNode;
        for (final Node pointNode : pointList) {
            try {
                xValueNode = DomUtil.getDescendantNodeForName("xValue", pointNode);
                dateString = DomUtil.getText(xValueNode);
                String goodDateString = DateUtil.convertTimeStringIfNeccessary(dateString);
                d = DateUtil.parseDateTime(goodDateString);
                returnMe.add(d);
            } catch (final Exception ignorable) {
            }
        }
        Collections.sort(returnMe);
        return returnMe;
    }

    private static class TimeSeriesDatasetWrapper implements DatasetWrapper {

        private TimeSeries timeSeries;

        private TimeParser timeParser;

        public TimeSeriesDatasetWrapper(final TimeSeries timeSeries, final TimeParser timeParser) {
            this.timeSeries = timeSeries;
            this.timeParser = timeParser;
        }

        /** {@inheritDoc} */
        public void changeTo(final List<String[]> to, final String series) {

            // Notification is off while the series is emptied and refilled, so listeners do not
            // see each step. The change is fired afterwards by finished or by the caller.
            timeSeries.setNotify(false);
            timeSeries.clear();
            final int size = to.size();
            for (int ii = 0; ii < size; ii++) {
                final String[] array = to.get(ii);
                timeSeries.add(timeParser.parse(array[0]), Double.parseDouble(array[1]), false);
            }
            timeSeries.setNotify(true);

        }

        /** {@inheritDoc} */
        public void finished() {
            timeSeries.fireSeriesChanged();
        }
    }

    public static void scrollToTimeSeriesCollectionDataset(
            final int scrollTo,
            final TimeSeriesCollection dataset,
            final Document source)
            throws Exception {

        int viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        TimeParser tp = JFreeChartUtil.getTimeParserForXAxis(source);
        Node seriesNameNode;
        String seriesName;
        TimeSeries ts;
        List<Node> seriesSet = GraphUtil.getSeriesNodes(source);
        for (final Node seriesNode : seriesSet) {
            seriesNameNode = DomUtil.getChildNodeForName("name", seriesNode);
            seriesName = DomUtil.getText(seriesNameNode);
            // Each series name in the source must already name a series of the dataset; getSeries
            // returns null for an unknown name.
            ts = dataset.getSeries(seriesName);
            scrollToSeries(scrollTo, viewInt, new TimeSeriesDatasetWrapper(ts, tp), new SeriesNodeWrapperImpl(seriesNode));
        }
        // The wrappers do not fire while refilling, so one change is fired per series once all are
        // replaced.
        fireTimeSeriesCollectionChanged(dataset);
    }

    public static void fireTimeSeriesCollectionChanged(final TimeSeriesCollection tsc) {
        int length = tsc.getSeriesCount();
        TimeSeries ts;
        for (int ii = 0; ii < length; ii++) {
            ts = tsc.getSeries(ii);
            ts.fireSeriesChanged();
        }
    }

    public static void scrollToTimeSeriesCollectionDatasetMX(
            final int scrollTo,
            final List<TimeSeriesCollection> datasetList,
            final Document source)
            throws Exception {

        int viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        TimeParser tp = JFreeChartUtil.getTimeParserForXAxis(source);
        String name;
        TimeSeries ts;
        Node seriesNode;
        Map<String, Node> nameNodeMap;

        nameNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
        for (final TimeSeriesCollection dataset : datasetList) {
            // Each collection holds one series, at index 0; its key must be a String that names a
            // series of the source.
            ts = dataset.getSeries(0);
            name = (String) ts.getKey();
            seriesNode = nameNodeMap.get(name);
            scrollToSeries(scrollTo, viewInt, new TimeSeriesDatasetWrapper(ts, tp), new SeriesNodeWrapperImpl(seriesNode));
            ts.fireSeriesChanged();
        }
    }

    /**
     * Collects one OHLC dataset per changeTo call and puts them all on the plot as one
     * CombinedDataset in finished. The list is never cleared, so each instance serves one scroll
     * only.
     */
    public static class HiLoDatasetWrapper implements DatasetWrapper {

        private XYPlot plot;
        private List<DefaultOHLCDataset> datasets;

        public HiLoDatasetWrapper(final XYPlot plot) {
            this.plot = plot;
            this.datasets = new LinkedList<DefaultOHLCDataset>();
        }

        /** {@inheritDoc} */
        public void changeTo(final List<String[]> to, final String seriesName) {

            final int toSize = to.size();
            final OHLCDataItem[] odia = new OHLCDataItem[toSize];
            int numItems = 0;
            String[] array;
            for (int ii = 0; ii < toSize; ii++) {
                try {
                    array = to.get(ii);
                    odia[numItems] = new OHLCDataItem(
                            DateUtil.parseDateTime(DateUtil.convertTimeStringIfNeccessary(array[0])),
                            Double.parseDouble(array[1]),
                            Double.parseDouble(array[2]),
                            Double.parseDouble(array[3]),
                            Double.parseDouble(array[4]),
                            0d);
                    numItems++;
                } catch (final Throwable problem) {
                    ExceptionUtil.logException(problem);
                }
            }
            // only the points read, as in createOHLCDataItemArray
            datasets.add(new DefaultOHLCDataset(seriesName, Arrays.copyOf(odia, numItems)));
        }

        /** {@inheritDoc} */
        public void finished() {
            int numDatasets = datasets.size();
            SeriesDataset[] sda = new SeriesDataset[numDatasets];
            for (int ii = 0; ii < numDatasets; ii++) {
                sda[ii] = datasets.get(ii);
            }
            CombinedDataset cd = new CombinedDataset(sda);
            plot.setDataset(cd);
        }
    }

    public static void scrollToHiLoCombinedDataset(
            final int scrollTo,
            final XYPlot plot,
            final Document source)
            throws Exception {

        int viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        List<Node> seriesNodeList;
        SeriesNodeWrapper seriesNodeWrapper;
        DatasetWrapper datasetWrapper;

        seriesNodeList = GraphUtil.getSeriesNodes(source);
        datasetWrapper = new HiLoDatasetWrapper(plot);
        for (final Node seriesNode : seriesNodeList) {
            seriesNodeWrapper = new HiLoSeriesNodeWrapperImpl(seriesNode);
            scrollToSeries(scrollTo, viewInt, datasetWrapper, seriesNodeWrapper);
        }
        datasetWrapper.finished();
    }

    /**
     * Keyed by the first series of each dataset; datasets sharing that key keep the last one.
     */
    public static Map<String, XYDataset> createNameToDatasetMap(final List<XYDataset> datasetList) {
        Map<String, XYDataset> map = new HashMap<String, XYDataset>();
        for (final XYDataset dataset : datasetList) {
            String name = (String) dataset.getSeriesKey(0);
            map.put(name, dataset);
        }
        return map;
    }

    private static class SeriesNodeWrapperImpl implements SeriesNodeWrapper {

        private List<String> xValStrings;
        private Map<String, String> xToYMap;
        private String seriesName;

        public SeriesNodeWrapperImpl(final Node seriesNode) {
            xValStrings = GraphUtil.getXValueStrings(seriesNode);
            xToYMap = createXStringToYStringMapForSeries(seriesNode);
            try {
                seriesName = DomUtil.getText(DomUtil.getChildNodeForName("name", seriesNode));
            } catch (Exception e) {
                seriesName = "";
                ExceptionUtil.logException(e);
            }
        }

        /** {@inheritDoc} */
        public int size() {
            return xValStrings.size();
        }

        public String getSeriesName() {
            return seriesName;
        }

        /** {@inheritDoc} */
        public List<String[]> subList(int start, int end) {

            if (start < 0) {
                start = 0;
            }
            int size = xValStrings.size();
            if (end > size) {
                end = size;
            }
            List<String[]> subList = new ArrayList<String[]>();
            List<String> xVals = xValStrings.subList(start, end);
            String[] array;
            for (final String xVal : xVals) {
                // y is looked up by the x string. If x values repeat, every copy gets the y of the
                // last point with that x. An x whose point failed to load maps to null.
                array = new String[]{xVal, xToYMap.get(xVal)};
                subList.add(array);
            }
            return subList;
        }
    }

    @SuppressWarnings("unused")
    private static class HiLoSeriesNodeWrapperImpl implements SeriesNodeWrapper {

        private List<String> xValStrings;
        private Map<String, Node> xToYMap;
        private String seriesName;

        public HiLoSeriesNodeWrapperImpl(final Node seriesNode) {
            xValStrings = GraphUtil.getXValueStrings(seriesNode);
            xToYMap = createXStringToYNodeMapForSeries(seriesNode);
            try {
                seriesName = DomUtil.getText(DomUtil.getChildNodeForName("name", seriesNode));
            } catch (Exception e) {
                seriesName = "";
                ExceptionUtil.logException(e);
            }
        }

        /** {@inheritDoc} */
        public int size() {
            return xValStrings.size();
        }

        /** {@inheritDoc} */
        public String getSeriesName() {
            return seriesName;
        }

        /** {@inheritDoc} */
        public List<String[]> subList(int start, int end) {

            if (start < 0) {
                start = 0;
            }
            int size = xValStrings.size();
            if (end > size) {
                end = size;
            }
            List<String[]> subList = new ArrayList<String[]>();
            List<String> xVals = xValStrings.subList(start, end);
            Node yNode;
            String open, high, low, close;
            String[] array;
            for (final String xVal : xVals) {
                // If x values repeat, every copy reads the open, high, low and close of the last
                // point with that x.
                yNode = xToYMap.get(xVal);
                open = DomUtil.getChildNodeText("open", yNode);
                high = DomUtil.getChildNodeText("high", yNode);
                low = DomUtil.getChildNodeText("low", yNode);
                close = DomUtil.getChildNodeText("close", yNode);
                array = new String[]{xVal, open, high, low, close};
                subList.add(array);
            }
            return subList;
        }
    }

    /**
     * A series as rows of strings: x first, then one or four y strings.
     */
    private static interface SeriesNodeWrapper extends DataNodeWrapper {

        String getSeriesName();
    }

    private static interface DataNodeWrapper {

        List<String[]> subList(int start, int end);

        int size();
    }

    /**
     * Callers call changeTo once per series, then finished once.
     */
    private static interface DatasetWrapper {

        void changeTo(List<String[]> to, String series);

        void finished();
    }

    public static TimeParser getTimeParser(final Node formatNode) throws Exception {

        String format;
        TimeParser tp;

        // A missing format is an error here, while createTableXYDataset falls back to the
        // time-only parser instead.
        if (formatNode == null) {
            throw new Exception("Format node is null.");
        }
        format = DomUtil.getText(formatNode);
        if (format == null) {
            throw new Exception("Format node is empty.");
        }
        tp = null;
        // Only the exact text "dayTime" picks the day-and-time parser; any other format falls back
        // to time only.
        if (format.equals("dayTime")) {
            tp = new DayTimeMinuteTimeParser();
        } else {
            // A time-only value is placed on the current day, fixed when the parser is created.
            tp = new TimeMinuteTimeParser(new Day());
        }
        return tp;
    }

    /**
     * Returns null when the axis or its format cannot be found; getTimeParser turns that null into
     * an exception.
     */
    public static Node getFormatNodeForAxis(final String axisName, final Document source) {

        Node formatNode;
        Node axisNode;
        formatNode = null;
        try {
            axisNode = DomUtil.getDescendantNodeForName(axisName, source);
            formatNode = DomUtil.getDescendantNodeForName("format", axisNode);
        } catch (final Exception e) {
            ExceptionUtil.logException(e);
        }
        return formatNode;
    }

    public static TimeParser getTimeParserForXAxis(final Document source) throws Exception {
        Node formatNode = getFormatNodeForAxis("xAxis", source);
        return getTimeParser(formatNode);
    }

    public static TimeSeriesCollection createTimeSeriesCollectionDataset(final Document source) throws Exception {

        int viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        TimeParser tp = JFreeChartUtil.getTimeParserForXAxis(source);
        TimeSeriesCollection dataset;
        List<Node> seriesList = GraphUtil.getSeriesNodes(source);
        dataset = new TimeSeriesCollection();

        for (final Node seriesNode : seriesList) {
            createTimeSeries(viewInt, seriesNode, dataset, tp);
        }
        // Each period is taken as a point in time when the domain range is worked out.
        dataset.setDomainIsPointsInTime(true);
        return dataset;
    }

    public static TickUnitSource createHourMinuteTickUnitSource() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        TickUnits tus = new TickUnits();
        // One unit for each step from 1 to 99 minutes, all labelled as hours and minutes in the
        // default time zone. The axis picks the smallest step whose labels fit.
        for (int ii = 1; ii < 100; ii++) {
            tus.add(new DateTickUnit(DateTickUnit.MINUTE, ii, DateTickUnit.MINUTE, (ii), sdf));
        }
        return tus;
    }

    /**
     * Returns a List of TimeSeriesCollections, one per series.
     */
    public static List<TimeSeriesCollection> createTimeSeriesCollectionDatasetList(
            final int fromIndex,
            final Document source) {

        TimeParser tp;
        List<Node> seriesNodeList;
        List<TimeSeriesCollection> datasetList;
        TimeSeriesCollection tsc;
        int viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);

        seriesNodeList = DomUtil.getDescendantNodesForName("series", source);
        datasetList = new ArrayList<TimeSeriesCollection>(seriesNodeList.size());
        tp = GraphUtil.getTimeParser(source);
        for (final Node seriesNode : seriesNodeList) {
            tsc = new TimeSeriesCollection();
            createTimeSeries(viewInt, seriesNode, tsc, tp);
            datasetList.add(tsc);
        }
        return datasetList;
    }

    public static OHLCDataItem[] createOHLCDataItemArray(
            final int viewInt,
            final int fromIndex,
            final Node seriesNode) {

        int startIndex;
        Node curNode;
        List<Node> pointsList;
        int size;
        OHLCDataItem[] odia;
        Date d;
        Node yNode;
        Double open, high, low, close;

        pointsList = DomUtil.getDescendantNodesForName("point", seriesNode);
        size = pointsList.size();
        int finalDataItemSize = 0;
        int numItems = 0;
        if (viewInt > size) {
            finalDataItemSize = size;
        } else {
            finalDataItemSize = viewInt;
        }
        // Sized for a full window; numItems counts only the points actually read, so slots can
        // stay empty until the final copy.
        odia = new OHLCDataItem[finalDataItemSize];
        // The window ends fromIndex points before the last point and holds up to viewInt points.
        // With 10 points, viewInt 4 and fromIndex 2, startIndex is 4 and points 4 to 7 are read.
        // With fromIndex 8, startIndex clamps to 0 and only points 0 and 1 exist, so the array is
        // cut down at the end.
        startIndex = (size - fromIndex) - finalDataItemSize;
        if (startIndex < 0) {
            startIndex = 0;
        }
        for (int ii = startIndex; ii < size - fromIndex; ii++) {
            try {
                curNode = pointsList.get(ii);
                d = DateUtil.parseDateTime(
                        DateUtil.convertTimeStringIfNeccessary(
                        DomUtil.getChildNodeText("xValue", curNode)));
                yNode = DomUtil.getChildNodeForName("yValue", curNode);
                DomUtil.toString(yNode);
                open =
                        Double.valueOf(Double.parseDouble(DomUtil.getChildNodeText("open", yNode)));
                high = Double.valueOf(Double.parseDouble(DomUtil.getChildNodeText("high", yNode)));
                low = Double.valueOf(Double.parseDouble(DomUtil.getChildNodeText("low", yNode)));
                close =
                        Double.valueOf(Double.parseDouble(DomUtil.getChildNodeText("close", yNode)));
                // Volume is always 0; a point whose date or any of the four prices fails to parse
                // is logged and skipped without using a slot.
                odia[numItems++] = new OHLCDataItem(d, open, high, low, close, 0d);
            } catch (final Exception e) {
                ExceptionUtil.logException(e);
            }
        }
        // only the points read: fewer than the view near the start, none for a bad point
        return Arrays.copyOf(odia, numItems);
    }

    public static DefaultOHLCDataset createDefaultOHLCDataset(
            final int viewInt,
            final int fromIndex,
            final TimeParser tp,
            final Node seriesNode) {

        String seriesName;

        seriesName = DomUtil.getChildNodeText("name", seriesNode);
        return new DefaultOHLCDataset(seriesName, createOHLCDataItemArray(viewInt, fromIndex, seriesNode));
    }

    public static CombinedDataset createCombinedDatasetForHiLo(
            final int fromIndex,
            final Document source) {

        int viewInt;
        List<Node> seriesNodeList;
        List<DefaultOHLCDataset> datasetList;
        DefaultOHLCDataset dod;
        TimeParser tp;

        viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        seriesNodeList = DomUtil.getDescendantNodesForName("series", source);
        datasetList = new ArrayList<DefaultOHLCDataset>(seriesNodeList.size());
        tp = GraphUtil.getTimeParser(source);
        for (final Node seriesNode : seriesNodeList) {
            dod = createDefaultOHLCDataset(viewInt, fromIndex, tp, seriesNode);
            datasetList.add(dod);
        }
        SeriesDataset[] sda = new SeriesDataset[seriesNodeList.size()];
        for (int ii = 0; ii < sda.length; ii++) {
            sda[ii] = datasetList.get(ii);
        }
        return new CombinedDataset(sda);
    }

    private static XYSeries createXYSeries(
            int viewInt,
            final int fromIndex,
            final Node n,
            final TimeParser tp) {

        XYSeries xyseries;
        List pointsList;
        int size;
        Node yValueNode;
        String yValueString;
        double yValueFloat;
        Node curNode;
        Node xValueNode;
        String xValueString;
        String seriesName;

        try {
            seriesName = DomUtil.getChildNodeText("name", n);
        } catch (final Exception e) {
            ExceptionUtil.logException(e);
            seriesName = "";
        }
        // No auto sort and no duplicate x values. DefaultTableXYDataset refuses series that allow
        // duplicates, and a second point with the same x throws here; that point is logged and
        // skipped.
        xyseries = new XYSeries(seriesName, false, false);
        pointsList = DomUtil.getDescendantNodesForName("point", n);
        size = pointsList.size();
        int startIndex;
        if (viewInt > size) {
            viewInt = size;
        }
        // Same window as createOHLCDataItemArray: up to viewInt points ending fromIndex before the
        // last. With 10 points, viewInt 4 and fromIndex 0, points 6 to 9 are read; with fromIndex
        // past the start, the loop reads nothing.
        startIndex = (size - fromIndex) - viewInt;
        if (startIndex < 0) {
            startIndex = 0;
        }
        for (int ii = startIndex; ii < size - fromIndex; ii++) {
            try {
                curNode = (Node) pointsList.get(ii);
                yValueNode = DomUtil.getChildNodeForName("yValue", curNode);
                yValueString = DomUtil.getText(yValueNode);
                // Parsed as a float and widened, so y keeps only float precision even though it is
                // stored as a double.
                yValueFloat = Float.parseFloat(yValueString);
                xValueNode = DomUtil.getChildNodeForName("xValue", curNode);
                xValueString = DomUtil.getText(xValueNode);
                // The x value is the first millisecond of the parsed period, so every series must
                // use the same parser for the table's x values to line up.
                xyseries.add(tp.parse(xValueString).getFirstMillisecond(), yValueFloat);
            } catch (final Exception e) {
                ExceptionUtil.logException(e);
            }
        }
        return xyseries;
    }

    public static TableXYDataset createTableXYDataset(
            final int fromIndex,
            final Document source) {
        int viewInt;
        TimeParser tp;
        String format;
        List<Node> seriesNodeList;
        DefaultTableXYDataset dataset;
        viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        tp = null;
        format = null;
        try {
            // Takes the first "format" node anywhere in the document, not only the one under
            // xAxis; a missing one falls through to the time-only parser.
            format = DomUtil.getDescendantNodeText("format", source);
        } catch (final Exception e) {
            ExceptionUtil.logException(e);
        }
        if (format != null && format.equals("dayTime")) {
            tp = new DayTimeMinuteTimeParser();
        } else {
            tp = new TimeMinuteTimeParser(new Day());
        }
        seriesNodeList = GraphUtil.getSeriesNodes(source);
        dataset = new DefaultTableXYDataset();
        for (final Node seriesNode : seriesNodeList) {
            dataset.addSeries(createXYSeries(viewInt, fromIndex, seriesNode, tp));
        }
        return dataset;
    }

    public static ChartPanel createChartPanel(final JFreeChart chart, final String name, final ToolTipHelper tth) {
        ChartPanel chartPanel = new ShowcaseChartPanel(chart, tth);
        chartPanel.setName(name);
        return chartPanel;
    }

    /**
     * Returns a Map of SeriesName->Map entries.
     */
    public static Map<String, Map<String, String>> createSeriesToXYMapMap(final Document source) {

        Node seriesNode;
        Set<String> keys;
        Map<String, Map<String, String>> mapMap;
        Map<String, Node> nameToSeriesMap;

        mapMap = new HashMap<String, Map<String, String>>();
        nameToSeriesMap = GraphUtil.createSeriesNameToNodeMap(source);
        keys = nameToSeriesMap.keySet();
        for (final String key : keys) {
            seriesNode = nameToSeriesMap.get(key);
            mapMap.put(key, createXStringToYStringMapForSeries(seriesNode));
        }
        return mapMap;
    }

    private static class CategoryDatasetWrapper implements DatasetWrapper {

        private CategoryPlot categoryPlot;

        private DefaultCategoryDataset newDataset;

        public CategoryDatasetWrapper(final CategoryPlot categoryPlot) {
            this.categoryPlot = categoryPlot;
            this.newDataset = new DefaultCategoryDataset();
        }

        /** {@inheritDoc} */
        public void changeTo(final List<String[]> to, final String seriesName) {

            int toSize = to.size();
            String[] array;
            for (int ii = 0; ii < toSize; ii++) {
                array = to.get(ii);
                newDataset.addValue(Double.parseDouble(array[1]), seriesName, array[0]);
            }
        }

        /** {@inheritDoc} */
        public void finished() {
            categoryPlot.setDataset(newDataset);
        }
    }

    /**
     * This is for Pie in DefaultCategoryDataset
     */
    private static class PieCategoryDatasetWrapper implements DatasetWrapper {

        private CategoryPlot categoryPlot;

        private DefaultCategoryDataset newDataset;

        public PieCategoryDatasetWrapper(final CategoryPlot categoryPlot) {
            this.categoryPlot = categoryPlot;
            this.newDataset = new DefaultCategoryDataset();
        }

        /** {@inheritDoc} */
        public void changeTo(final List<String[]> to, final String seriesName) {

            int toSize = to.size();
            String[] array;
            for (int ii = 0; ii < toSize; ii++) {
                array = to.get(ii);
                newDataset.addValue(Double.parseDouble(array[1]), array[0], "");
            }
        }

        /** {@inheritDoc} */
        public void finished() {
            categoryPlot.setDataset(newDataset);
        }
    }

    /**
     * Replaces the plot's DefaultCategoryDataset with the window starting at the given index.
     */
    public static void scrollToCategoryDataset(
            final int index,
            final CategoryPlot plot,
            final Document source) {

        int viewInt;
        List<Node> seriesNodeList;
        SeriesNodeWrapper seriesNodeWrapper;
        DatasetWrapper datasetWrapper;

        viewInt = ShowcaseUtil.getViewForXAxisWithNumPointsFallback(source);
        seriesNodeList = GraphUtil.getSeriesNodes(source);
        datasetWrapper = new CategoryDatasetWrapper(plot);
        for (final Node node : seriesNodeList) {
            seriesNodeWrapper = new SeriesNodeWrapperImpl(node);
            scrollToSeries(index, viewInt, datasetWrapper, seriesNodeWrapper);
        }
        datasetWrapper.finished();
    }

    private static class PieDataNodeWrapperImpl implements DataNodeWrapper {

        private List<Node> entryList;

        public PieDataNodeWrapperImpl(final Document source) {
            entryList = GraphUtil.getEntryNodes(source);
        }

        /** {@inheritDoc} */
        public int size() {
            return entryList.size();
        }

        /** {@inheritDoc} */
        public List<String[]> subList(int start, int end) {

            if (start < 0) {
                start = 0;
            }
            int size = entryList.size();
            if (end > size) {
                end = size;
            }
            List<Node> entrySubList = entryList.subList(start, end);
            List<String[]> retMe = new ArrayList<String[]>(entrySubList.size());
            String[] array;
            for (final Node entryNode : entrySubList) {
                array = GraphUtil.getNameValueForEntryNode(entryNode);
                retMe.add(array);
            }
            return retMe;
        }
    }

    @SuppressWarnings("unused")
    private static <T> void scrollToPieCategory(
            final int scrollTo,
            final int viewInt,
            final DatasetWrapper datasetWrapper,
            final DataNodeWrapper dataNodeWrapper) {

        // Same window rule as scrollToSeries, over pie entries; every entry becomes a row under
        // one empty column.
        datasetWrapper.changeTo(
                dataNodeWrapper.subList(scrollTo,
                scrollTo + viewInt),
                "");
    }

    public static void scrollToPieCategoryDataset(
            final int index,
            final CategoryPlot plot,
            final Document source) {

        int viewInt;
        DatasetWrapper datasetWrapper;
        PieDataNodeWrapperImpl pieNodeWrapper;

        // Pie views use their own entry-count fallback, not the x-axis one.
        viewInt = ShowcaseUtil.getViewForPieWithNumElementsFallback(source);
        datasetWrapper = new PieCategoryDatasetWrapper(plot);
        pieNodeWrapper = new PieDataNodeWrapperImpl(source);

        scrollToPieCategory(index, viewInt, datasetWrapper, pieNodeWrapper);
        datasetWrapper.finished();
    }

    public static void initXYPlotMarkers(
            final ChartPanel chartPanel,
            final ErrorShowcaseJPanelInterface esjpi,
            final Document source) {

        Double thresholdValue;
        Node seriesNode;
        String seriesName;
        Map<String, Node> seriesNameNodeMap;
        XYPlot plot;
        XYDataset dataset;
        XYItemRenderer renderer;
        Paint seriesPaint;
        Marker newMarker;
        int seriesIndex;

        seriesNameNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
        plot = (XYPlot) chartPanel.getChart().getPlot();
        dataset = plot.getDataset();
        renderer = plot.getRenderer();
        for (final Iterator it = seriesNameNodeMap.keySet().iterator(); it.hasNext();) {
            seriesName = (String) it.next();
            seriesNode = seriesNameNodeMap.get(seriesName);
            thresholdValue = GraphUtil.getThresholdValueForSeries(seriesNode);
            if (thresholdValue != null) {
                // A series named in the source but absent from the dataset gets no marker, only a
                // log entry.
                seriesIndex = dataset.indexOf(seriesName);
                if (seriesIndex >= 0) {
                    seriesPaint = renderer.getSeriesPaint(seriesIndex);
                    newMarker = new ValueMarker(thresholdValue.doubleValue(), seriesPaint, new BasicStroke(1.5F));
                    addSeriesNameRangeMarker(plot, seriesName, newMarker);
                } else {
                    ExceptionUtil.logException(new Exception("Tried to add marker to series that does not exist."));
                }
            }
        }
        // Registered once for the plot, for index 0.
        RightClickPopupMenuUtil.addXYDatasetChangedNotificationForMarkers(chartPanel, esjpi, source, 0);
    }

    public static void initXYPlotMarkersForMX(
            final ChartPanel chartPanel,
            final ErrorShowcaseJPanelInterface esjpi,
            final Document source) {

        Double thresholdValue;
        Node seriesNode;
        String seriesName;
        Map<String, Node> seriesNameNodeMap;
        XYPlot plot;
        XYItemRenderer renderer;
        Paint seriesPaint;
        Marker newMarker;
        int ii;

        seriesNameNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
        plot = (XYPlot) chartPanel.getChart().getPlot();
        ii = 0;
        // ii follows the iteration order of the name map and is used as renderer index, marker
        // index and notification index, so that order must match the order in which per-series
        // renderers were added to the plot.
        for (final Iterator it = seriesNameNodeMap.keySet().iterator(); it.hasNext();) {
            seriesName = (String) it.next();
            renderer = plot.getRenderer(ii);
            seriesNode = seriesNameNodeMap.get(seriesName);
            thresholdValue = GraphUtil.getThresholdValueForSeries(seriesNode);
            if (thresholdValue != null) {
                seriesPaint = renderer.getSeriesPaint(0);  // each series has its own renderer, holding it at index 0
                newMarker = new ValueMarker(thresholdValue.doubleValue(), seriesPaint, new BasicStroke(1.5F));
                addSeriesNameRangeMarker(plot, seriesName, newMarker, ii);
            }
            // Registered for every series, whether it has a threshold or not.
            RightClickPopupMenuUtil.addXYDatasetChangedNotificationForMarkers(chartPanel, esjpi, source, ii);
            ii++;
        }
    }

    public static void initCategoryPlotMarkers(
            final ChartPanel chartPanel,
            final ErrorShowcaseJPanelInterface esjpi,
            final Document source) {

        Double thresholdValue;
        Node seriesNode;
        String seriesName;
        Map<String, Node> seriesNameNodeMap;
        CategoryPlot plot;
        CategoryDataset dataset;
        CategoryItemRenderer renderer;
        Paint seriesPaint;
        Marker newMarker;
        int seriesIndex;

        seriesNameNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
        plot = (CategoryPlot) chartPanel.getChart().getPlot();
        dataset = plot.getDataset();
        renderer = plot.getRenderer();
        for (final Iterator it = seriesNameNodeMap.keySet().iterator(); it.hasNext();) {
            seriesName = (String) it.next();
            seriesNode = seriesNameNodeMap.get(seriesName);

            thresholdValue = GraphUtil.getThresholdValueForSeries(seriesNode);
            if (thresholdValue != null) {
                // Row index of the series, so the marker takes the colour of its bars or lines.
                seriesIndex = dataset.getRowIndex(seriesName);
                seriesPaint = renderer.getSeriesPaint(seriesIndex);
                newMarker = new ValueMarker(thresholdValue.doubleValue(), seriesPaint, new BasicStroke(1.5F));
                addSeriesNameRangeMarker(plot, seriesName, newMarker);
            }
        }
        RightClickPopupMenuUtil.addCategoryDatasetChangedNotificationForMarkers(chartPanel, esjpi, source);
    }

    public static void initXYPlotMarkersForHiLo(
            final ChartPanel chartPanel,
            final ErrorShowcaseJPanelInterface esjpi,
            final Document source) {
        Double thresholdValue;
        Node seriesNode;
        String seriesName;
        Map<String, Node> seriesNameNodeMap;
        XYPlot plot;
        CombinedDataset combinedDataset;
        XYItemRenderer renderer;
        Paint seriesPaint;
        Marker newMarker;
        int seriesIndex;

        seriesNameNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
        plot = (XYPlot) chartPanel.getChart().getPlot();
        combinedDataset = (CombinedDataset) plot.getDataset();
        // One renderer draws every series of the combined dataset, so paints are read from it by
        // the combined index.
        renderer = plot.getRenderer(); // Just get for index 0;

        for (final Iterator it = seriesNameNodeMap.keySet().iterator(); it.hasNext();) {
            seriesName = (String) it.next();
            seriesNode = seriesNameNodeMap.get(seriesName);
            thresholdValue = GraphUtil.getThresholdValueForSeries(seriesNode);
            if (thresholdValue != null) {
                // Index of the series across the whole combined dataset.
                seriesIndex = combinedDataset.indexOf(seriesName);
                seriesPaint = renderer.getSeriesPaint(seriesIndex);
                newMarker = new ValueMarker(thresholdValue.doubleValue(), seriesPaint, new BasicStroke(1.5F));
                addSeriesNameRangeMarker(plot, seriesName, newMarker);
            }
        }
        RightClickPopupMenuUtil.addHiLoDatasetChangedNotificationForMarkers(chartPanel, esjpi, source);
    }

    /** Per plot: series name -> the range marker added under that name. */
    private static final Map<Plot, Map<String, SeriesNameMarker>> SERIES_NAME_MARKERS =
            Collections.synchronizedMap(new WeakHashMap<Plot, Map<String, SeriesNameMarker>>());

    /** Per pie plot: its threshold. */
    private static final Map<PiePlot, Double> PIE_THRESHOLDS =
            Collections.synchronizedMap(new WeakHashMap<PiePlot, Double>());

    /** A range marker added under a series name, and the index it was added at. */
    private static class SeriesNameMarker {

        private final Marker marker;

        private final int index;

        SeriesNameMarker(final Marker marker, final int index) {
            this.marker = marker;
            this.index = index;
        }
    }

    /**
     * Adds the marker as a foreground range marker of the plot (index 0) under
     * the series name, replacing the one that name had; fires a plot change event.
     */
    public static void addSeriesNameRangeMarker(final XYPlot plot, final String seriesName, final Marker marker) {
        addSeriesNameMarker(plot, seriesName, marker, 0);
    }

    /** As {@link #addSeriesNameRangeMarker(XYPlot, String, Marker)}, for the range axis of that index. */
    public static void addSeriesNameRangeMarker(final XYPlot plot, final String seriesName, final Marker marker, final int index) {
        addSeriesNameMarker(plot, seriesName, marker, index);
    }

    /** As {@link #addSeriesNameRangeMarker(XYPlot, String, Marker)}. */
    public static void addSeriesNameRangeMarker(final CategoryPlot plot, final String seriesName, final Marker marker) {
        addSeriesNameMarker(plot, seriesName, marker, 0);
    }

    /** Removes the range marker of the series name, if any; fires a plot change event when one went. */
    public static void removeSeriesNameRangeMarker(final XYPlot plot, final String seriesName) {
        removeSeriesNameMarker(plot, seriesName, -1);
    }

    /** Removes the range marker of the series name added for that index, if any. */
    public static void removeSeriesNameRangeMarker(final XYPlot plot, final String seriesName, final int index) {
        removeSeriesNameMarker(plot, seriesName, index);
    }

    /** As {@link #removeSeriesNameRangeMarker(XYPlot, String)}. */
    public static void removeSeriesNameRangeMarker(final CategoryPlot plot, final String seriesName) {
        removeSeriesNameMarker(plot, seriesName, -1);
    }

    /** The range marker added under the series name (at any index), null when none. */
    public static Marker getMarkerBySeriesName(final Plot plot, final String seriesName) {
        SeriesNameMarker snm = seriesNameMarkers(plot).get(seriesName);
        return (snm == null) ? null : snm.marker;
    }

    /** Sets (null: removes) the pie's threshold; fires a plot change event. */
    public static void setThreshold(final PiePlot plot, final Double threshold) {
        if (threshold == null) {
            PIE_THRESHOLDS.remove(plot);
        } else {
            PIE_THRESHOLDS.put(plot, threshold);
        }
        plot.notifyListeners(new PlotChangeEvent(plot));
    }

    /** The pie's threshold, null when it has none. */
    public static Double getThreshold(final PiePlot plot) {
        return PIE_THRESHOLDS.get(plot);
    }

    /**
     * The get and the put run under the outer map's own lock, the same one the synchronized map
     * uses. Without it, two threads could each create a map for one plot and one would be lost. A
     * plot looked up for the first time, even by a getter, gets an empty map.
     */
    private static Map<String, SeriesNameMarker> seriesNameMarkers(final Plot plot) {
        synchronized (SERIES_NAME_MARKERS) {
            Map<String, SeriesNameMarker> markers = SERIES_NAME_MARKERS.get(plot);
            if (markers == null) {
                markers = Collections.synchronizedMap(new HashMap<String, SeriesNameMarker>());
                SERIES_NAME_MARKERS.put(plot, markers);
            }
            return markers;
        }
    }

    /**
     * The old marker is removed without notifying and the new one is added with notification, so a
     * replace sends one change event. The old marker is removed at its own index, which may differ
     * from the new one's.
     */
    private static void addSeriesNameMarker(final Plot plot, final String seriesName, final Marker marker, final int index) {
        SeriesNameMarker snm = new SeriesNameMarker(marker, index);
        SeriesNameMarker old = seriesNameMarkers(plot).put(seriesName, snm);
        if (old != null) {
            changeRangeMarker(plot, old, false, false);
        }
        changeRangeMarker(plot, snm, true, true);
    }

    /** index -1: whatever index the marker was added at. */
    private static void removeSeriesNameMarker(final Plot plot, final String seriesName, final int index) {
        Map<String, SeriesNameMarker> markers = seriesNameMarkers(plot);
        SeriesNameMarker old;
        // The check and the removal run under one lock, so two callers can never both take the
        // same marker; the plot is changed after the lock is released.
        synchronized (markers) {
            old = markers.get(seriesName);
            if ((old == null) || ((index != -1) && (old.index != index))) {
                return;
            }
            markers.remove(seriesName);
        }
        changeRangeMarker(plot, old, false, true);
    }

    /** Adds or removes the foreground range marker with JFreeChart's own calls. */
    private static void changeRangeMarker(final Plot plot, final SeriesNameMarker snm, final boolean add, final boolean notify) {
        // Any plot other than an XYPlot is cast to CategoryPlot; the public methods only pass
        // those two kinds.
        if (plot instanceof XYPlot) {
            if (add) {
                ((XYPlot) plot).addRangeMarker(snm.index, snm.marker, Layer.FOREGROUND, notify);
            } else {
                ((XYPlot) plot).removeRangeMarker(snm.index, snm.marker, Layer.FOREGROUND, notify);
            }
        } else {
            if (add) {
                ((CategoryPlot) plot).addRangeMarker(snm.index, snm.marker, Layer.FOREGROUND, notify);
            } else {
                ((CategoryPlot) plot).removeRangeMarker(snm.index, snm.marker, Layer.FOREGROUND, notify);
            }
        }
    }
}
