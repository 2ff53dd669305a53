package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.LazyUrlDocumentFactory;
import com.mivazo.showcase.applet.jtoolbarfactory.GraphMakerActionListener;

import java.awt.event.ActionEvent;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Double-clicking an item of a chart opens the chart its drill names
 * (<code>drill/{drillUrlSuffix,class}</code> on the entry or point, else on
 * <code>graphData</code>) as a new frame. The document is read at click time,
 * as live updates change it in place.
 */
public class DoubleClickUtil {

	private DoubleClickUtil() {
		// do-nothing
	}

	public static void setPie(final Document source, NewGraphListener ngl, ChartPanel chartPanel) {
		chartPanel.addChartMouseListener(new DrillChartMouseListener(ngl) {
			protected Node getDrillNode(ChartEntity entity) {
				if (!(entity instanceof PieSectionEntity)) {
					return null;
				}
				String entryName = String.valueOf(((PieSectionEntity) entity).getSectionKey());
				return GraphUtil.getAppropriateDrillNodeForPie(entryName, source);
			}
		});
	}

	/** The bars are the entries: row key is the entry name (JFreeChartUtil.createCategoryDatasetForPieData). */
	public static void setPieForBarCharts(final Document source, NewGraphListener ngl, ChartPanel chartPanel) {
		chartPanel.addChartMouseListener(new DrillChartMouseListener(ngl) {
			protected Node getDrillNode(ChartEntity entity) {
				if (!(entity instanceof CategoryItemEntity)) {
					return null;
				}
				String entryName = String.valueOf(((CategoryItemEntity) entity).getRowKey());
				return GraphUtil.getAppropriateDrillNodeForPie(entryName, source);
			}
		});
	}

	public static void setSeries(final Document source, NewGraphListener ngl, ChartPanel chartPanel) {
		chartPanel.addChartMouseListener(new DrillChartMouseListener(ngl) {
			protected Node getDrillNode(ChartEntity entity) {
				if (!(entity instanceof CategoryItemEntity)) {
					return null;
				}
				CategoryItemEntity cie = (CategoryItemEntity) entity;
				String seriesName = String.valueOf(cie.getRowKey());
				String xValue = String.valueOf(cie.getColumnKey());
				try {
					// the point's xValue is converted the same way before it is compared
					xValue = DateUtil.convertTimeStringIfNeccessary(xValue);
				} catch (Exception e) {
					// do nothing
				}
				return GraphUtil.getAppropriateDrillNodeForSeries(seriesName, xValue, source);
			}
		});
	}

	public static void setTimeSeries(final Document source, NewGraphListener ngl, ChartPanel chartPanel) {
		chartPanel.addChartMouseListener(new DrillChartMouseListener(ngl) {
			protected Node getDrillNode(ChartEntity entity) {
				if (!(entity instanceof XYItemEntity)) {
					return null;
				}
				XYItemEntity xyie = (XYItemEntity) entity;
				String seriesName = String.valueOf(xyie.getDataset().getSeriesKey(xyie.getSeriesIndex()));
				String xValue = GraphUtil.getTimeSeriesXValueFromChartEntity(entity);
				return GraphUtil.getAppropriateDrillNodeForSeries(seriesName, xValue, source);
			}
		});
	}

	/** As a time series: the series key and x value of the item (see HiLoToolTipHelper). */
	public static void setHiLo(Document source, NewGraphListener ngl, ChartPanel chartPanel) {
		setTimeSeries(source, ngl, chartPanel);
	}

	/**
	 * Opens, as the menu items do, the chart named by a drill's class from
	 * Constants.BASE_URL + its drillUrlSuffix. Nothing without a drillUrlSuffix.
	 */
	private static void drill(Node drillNode, NewGraphListener ngl, Object eventSource) {
		if (drillNode == null) {
			return;
		}
		String drillUrlSuffix = DomUtil.getChildNodeText("drillUrlSuffix", drillNode);
		if (drillUrlSuffix == null) {
			return;
		}
		String graphKey = DomUtil.getChildNodeText("class", drillNode);
		if (graphKey == null) {
			ExceptionUtil.exceptionOccured(new Exception("The drill to " + drillUrlSuffix + " names no class."));
			return;
		}
		LazyUrlDocumentFactory documentFactory = new LazyUrlDocumentFactory(Constants.BASE_URL + drillUrlSuffix.trim());
		new GraphMakerActionListener(graphKey.trim(), documentFactory, ngl)
				.actionPerformed(new ActionEvent(eventSource, ActionEvent.ACTION_PERFORMED, "drill"));
	}

	private abstract static class DrillChartMouseListener implements ChartMouseListener {

		private NewGraphListener ngl;

		DrillChartMouseListener(NewGraphListener ngl) {
			this.ngl = ngl;
		}

		/** The drill node for the entity's item, null when it is not an item of this chart. */
		protected abstract Node getDrillNode(ChartEntity entity);

		public void chartMouseClicked(ChartMouseEvent event) {
			if ((event.getTrigger().getClickCount() == 2) && (event.getEntity() != null)) {
				try {
					drill(getDrillNode(event.getEntity()), ngl, event.getTrigger().getSource());
				} catch (Exception e) {
					ExceptionUtil.exceptionOccured(e);
				}
			}
		}

		public void chartMouseMoved(ChartMouseEvent event) {
			// do-nothing
		}
	}
}
