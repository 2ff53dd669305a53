package com.mivazo.showcase.applet.utils.wigets;

import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import java.awt.Color;

import javax.swing.JToolTip;

import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.ChartEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Helps us figure out if the passed tool tip should be set to green
 * because the underlying thing that the tool tip represents is something
 * that the user can drill to based on the current showcase xml file.
 */
public class PieToolTipHelper implements ToolTipHelper
{
	private Document source;
	
	/**
	 * Construct with a handle to the document that describes the underlying
	 * graph.
	 */
	public PieToolTipHelper(Document source)
	{
		this.source = source;
	}

	/**
	 * Figure out if the passed tool tip should be set to green
	 * because the underlying thing that the tool tip represents is something that the
	 * user can drill to based on the current showcase xml file.
	 */
	public void configureToolTip(JToolTip toolTip, ChartEntity entity)
	{
		// a pie drawn as bars (PieH3D, PieV3D) has its entry as the bar's row
		String entityName = (entity instanceof CategoryItemEntity)
			? String.valueOf(((CategoryItemEntity) entity).getRowKey())
			: GraphUtil.getPieEntryNameFromToolTip(toolTip.getTipText());
		// The name comes from the row key for bar-drawn pies and is parsed out of the tip text
		// otherwise.
		Node drillNode = GraphUtil.getAppropriateDrillNodeForPie(entityName, source);

		// Green only when a drill node exists and has a drillUrlSuffix child; otherwise the
		// background is left unchanged.
		if ((drillNode != null) && (DomUtil.getChildNodeForName("drillUrlSuffix", drillNode) != null))
		{
			toolTip.setBackground(Color.green);
		}
	}
}
