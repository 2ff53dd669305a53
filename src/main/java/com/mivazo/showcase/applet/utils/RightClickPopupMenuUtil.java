/*
 * Builds the right-click popup menus for chart panels and the dialogs those menus open: switching
 * graphs, editing dynamic parameters, adjusting an axis range, pausing updates, and setting
 * per-series or whole-chart threshold markers. Menu contents come from a DOM document, usually
 * obtained from a DocumentFactory. Menu actions either open a dialog or hand work to
 * ShowcaseUtil.startNewMinPriorityThread. Dynamic parameters are built from dynaParam nodes, laid
 * out in GenericDynamicParameterDialog, validated on submit and turned into
 * MinimalDynamicParameter sets for each DynaParamListener. Threshold dialogs give a
 * ThresholdRunnable a series and value; it draws a ValueMarker and records the threshold in the
 * document, and separate plot or dataset listeners compare data with those markers and report
 * through ErrorShowcaseJPanelInterface.
 */
package com.mivazo.showcase.applet.utils;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.JavaScriptManager;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.documentfactory.ExplicitDocumentFactory;
import com.mivazo.showcase.applet.globalmenu.DynaParamListener;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.globalmenu.GlobalMenuProvider;
import com.mivazo.showcase.applet.globalmenu.PauseResumeListener;
import com.mivazo.showcase.applet.jtoolbarfactory.VerticalHorizontalJMenu;
import com.mivazo.showcase.applet.showcasejpanel.ErrorShowcaseJPanelInterface;
import com.mivazo.showcase.applet.showcasejpanel.ShowcaseJPanel;
import com.mivazo.showcase.applet.showcasejpanel.widgets.AxisMinMaxListener;
import com.mivazo.showcase.applet.showcasejpanel.widgets.AxisMinMaxProvider;
import com.mivazo.showcase.applet.showcasejpanel.widgets.MinMaxHolder;
import com.mivazo.showcase.applet.showcasejpanel.widgets.TimeSeriesAxisMinMaxListenerImpl;
import com.mivazo.showcase.applet.showcasejpanel.widgets.TimeSeriesAxisMinMaxProviderImpl;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactoryFactory;
import com.mivazo.showcase.applet.update.IgnoreUpdate;
import com.mivazo.showcase.applet.update.IgnoreUpdateImpl;
import com.mivazo.showcase.applet.utils.wigets.GraphChangerImpl;
import com.mivazo.showcase.applet.utils.wigets.MinimalDynamicParameter;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.CombinedDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.xy.XYDataset;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RightClickPopupMenuUtil {

	/**
	 * Every member is static, so the private constructor keeps callers from creating instances.
	 */
	private RightClickPopupMenuUtil() {};
	/**
	 * Shared caption for the time-series, MX, category-series and pie threshold menu items, so all
	 * four read the same in every chart.
	 */
	private static final String THRESHOLD_JMENUITEM_TITLE = "Set threshold";

	/**
	 * Shows one label and widget per DynamicParameter. Every widget and the submit button share a
	 * single SubmitActionListener, so pressing Enter in a text field and clicking submit both
	 * validate and notify the same listeners.
	 */
	public static class GenericDynamicParameterDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		private String title;
		private List<DynamicParameter> dynamicParameterList;
		private Collection<DynaParamListener> graphChangerCol;
		/**
		 * The list passed here is the same instance the SubmitActionListener later reads, so the
		 * widgets created during configure() are the ones whose values are submitted.
		 */
		public GenericDynamicParameterDialog(String title,List<DynamicParameter> dynamicParameterList, Collection<DynaParamListener> graphChangerCol) {
			this.title = title;
			this.dynamicParameterList = dynamicParameterList;
			this.graphChangerCol = graphChangerCol;
			configure();
		}
		/**
		 * Lays out up to 30 parameters as three label/widget column pairs of ten rows; any beyond
		 * 30 go into extra rows of three pairs below. For 25 parameters the columns hold 10, 10
		 * and 5, and submit goes to column 0, row 11. For 35 parameters, 30 fill the columns, and
		 * rows 10 and 11 hold 3 and 2 more. Submit then goes to row 12.
		 */
		private void configure() {
			this.setTitle(title);
			this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			JPanel jp = new JPanel();
			jp.setLayout(new GridBagLayout());
			SubmitActionListener sal = new SubmitActionListener(this,dynamicParameterList,graphChangerCol);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.weightx = .5;
			gbc.insets.bottom = 1;
			gbc.insets.top    = 1;
			gbc.insets.right = 10;
			gbc.insets.left  = 10;
			int size = dynamicParameterList.size();
			Object[] array = dynamicParameterList.toArray();
			int running = 0;
			// first up to 3 label/widget column pairs of 10 rows each
			for (int ii = 0; ii < 3 && running < size; ii++) {
				// Each new column pair starts again at the top row.
				gbc.gridy = 0;
				for (int jj = 0; jj < 10 && running < size; jj++,running++) {
					DynamicParameter dp = (DynamicParameter) array[running];
					gbc.fill = GridBagConstraints.NONE;
					// Column pair ii uses grid column 2*ii for the label and 2*ii+1 for the
					// widget. For example, the fifteenth parameter (running 14) lands in pair 1,
					// row 4, with its label in column 2 and its widget in column 3.
					gbc.gridx = ii*2;							
					dp.addJLabel(jp,gbc);
				gbc.gridx++;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				dp.addWidget(jp,sal,gbc);
				gbc.gridy++;
				}
			}
			boolean addSubmitLate = true;
			// Fewer than 31 parameters fit entirely in the three columns, so the button can be
			// placed now; with 31 or more it must wait until the overflow rows have been added.
			if (size < 31) {
				addSubmitLate = false;
				JButton submitButton = new JButton("submit");
				submitButton.addActionListener(sal);
				Dimension d = submitButton.getPreferredSize();
				submitButton.setMinimumSize(d);
				submitButton.setMaximumSize(d);
				submitButton.setSize(d);
				gbc.gridx = 0;
				// With ten or more parameters the first column is full (rows 0 to 9), so row 11
				// puts the button below it. With nine or fewer, gridy already equals the size, the
				// row just after the last parameter; for 4 parameters that is row 4.
				if (size > 9) {
					gbc.gridy = 11;			
				}
				jp.add(submitButton,gbc);
			}
			// The size is taken before any overflow rows are added, so it reflects at most the
			// first 30 parameters plus 100 pixels of padding each way. Rows added later are
			// reached through the scroll pane.
			Dimension d = jp.getPreferredSize();
			this.setSize(d.width + 100, d.height + 100);
			// remaining parameters go into rows of 3
			while (running < size) {
				// Each overflow row starts at column 0. gridy continues from 10, where the first
				// loop left it after filling three columns of ten.
				gbc.gridx = 0;
				for (int ii = 0; ii < 3 && running < size; ii++) {
					DynamicParameter dp = (DynamicParameter) array[running];
					gbc.fill = GridBagConstraints.NONE;
					dp.addJLabel(jp,gbc);
					gbc.gridx++;
					gbc.fill = GridBagConstraints.HORIZONTAL;
					dp.addWidget(jp,sal,gbc);
					gbc.gridx++;
					running++;
				}
				gbc.gridy++;
			}
			// The late button goes in column 0 of the row after the last overflow row, because the
			// while loop leaves gridy one past that row.
			if (addSubmitLate) {
				JButton submitButton = new JButton("submit");
				submitButton.addActionListener(sal);
				d = submitButton.getPreferredSize();
				submitButton.setMinimumSize(d);
				submitButton.setMaximumSize(d);
				submitButton.setSize(d);
				gbc.gridx = 0;
				jp.add(submitButton,gbc);
			}
			jp.setAlignmentY(Component.TOP_ALIGNMENT);
			JScrollPane jsp = new JScrollPane(jp);
			this.getContentPane().add(jsp);
			// A null argument centres the dialog on the screen.
			this.setLocationRelativeTo(null);
			this.validate();
		}

	}
	/**
	 * Contract for one editable request parameter. Both implementations create their widget in
	 * addWidget, so getWidgetValue, valid and createMinimalDynamicParameter must only be called
	 * after addWidget has run.
	 */
	public static interface DynamicParameter {
		public String addYourself(String originalUrl);
		public void addJLabel(Container c, GridBagConstraints gbc);
		public void addWidget(Container c, ActionListener sal, GridBagConstraints gbc);
		public String getWidgetValue();
		public String getParamKey();
		public boolean valid(StringBuffer sb);
		public MinimalDynamicParameter createMinimalDynamicParameter();
	}
	/**
	 * Returns false for null, blank text, or any of the three format hints that
	 * TextDynamicParameter puts into an empty field. As a result, an untouched hint is treated as
	 * "no value" rather than being sent. For example, "yy/MM/dd" gives false and "12.5" gives
	 * true.
	 */
	public static boolean dynamicParameterIsAcceptableValue(String dynaParamValue) {
		boolean goodValue = true;
		if ((dynaParamValue == null) || (dynaParamValue.trim().equals("")) || 
				(dynaParamValue.equals("yy/MM/dd")) || (dynaParamValue.equals("HH:mm"))  || (dynaParamValue.equals("yy/MM/dd HH:mm"))) {
			goodValue = false;
		}
		return goodValue;
	}
	/**
	 * Submit handler shared by every widget of one GenericDynamicParameterDialog and by its submit
	 * button.
	 */
	private static class SubmitActionListener implements ActionListener {

		private JDialog jd;
		private List<DynamicParameter> dynamicParameterList;
		private Collection<DynaParamListener> graphChangerCol;
		public SubmitActionListener(JDialog jd,List<DynamicParameter> dynamicParameterList,Collection<DynaParamListener> graphChangerCol) {
			this.jd = jd;
			this.dynamicParameterList = dynamicParameterList;
			this.graphChangerCol = graphChangerCol;
		}
		/**
		 * All the work runs on a low-priority background thread. Validation comes first; on
		 * success the dialog is hidden, each listener gets the new parameter set, and disposal is
		 * queued last. Queuing disposal last lets the dialog vanish at once while listeners run,
		 * and frees it only after they return.
		 */
		public void actionPerformed(ActionEvent arg0) {
			final Runnable r = new Runnable() {
				public void run() {
					StringBuffer errors = new StringBuffer();
					boolean allValid = true;
					// The loop does not stop at the first failure, so the error message lists
					// every invalid field, one line each.
					for (DynamicParameter dp : dynamicParameterList) {
						if (!dp.valid(errors)) {
							allValid = false;
						}
					}
					if (!allValid) {
						JOptionPane.showMessageDialog(null, errors.toString(),"Try again"
								,JOptionPane.ERROR_MESSAGE);
					}
					else {
						// Hiding is queued on the event thread because this code is running on a
						// background thread.
						final Runnable rr = new Runnable() {
							public void run() {
								jd.setVisible(false);
							}
						};
						SwingUtilities.invokeLater(rr);

						// Each MinimalDynamicParameter is a snapshot of the widget value at submit
						// time, so later edits to the dialog do not affect the set handed to
						// listeners.
						Set minimalDynamicParameterSet = new HashSet();
						for (DynamicParameter dp : dynamicParameterList) {
							minimalDynamicParameterSet.add(dp.createMinimalDynamicParameter());
						}
						try {
							// Every listener receives the same read-only view, so no listener can
							// change what the others see.
							Set newSet = Collections.unmodifiableSet(minimalDynamicParameterSet);
							// The loop walks an array returned by toArray rather than the
							// collection itself.
							Object[] array = graphChangerCol.toArray();
							for (int ii = 0; ii < array.length; ii++) {
								DynaParamListener gc = (DynaParamListener) array[ii];
								gc.change(newSet);
							}
						}
						catch (Exception e) {
							Exception nestedException = new Exception("Sorry, that data is not available.",e);
							ExceptionUtil.exceptionOccured(nestedException);
						}
						final Runnable r2 = new Runnable() {
							public void run() {
							jd.dispose();
							}
						};
						SwingUtilities.invokeLater(r2);
					}
				}
			};
			ShowcaseUtil.startNewMinPriorityThread(r);
		}


	}

	/**
	 * Opens a small range dialog for one axis. The min and max fields are prefilled from the
	 * AxisMinMaxProvider, and submitted values go to the AxisMinMaxListener under the axis XML
	 * name.
	 */
	private static class AxisDialogCreatorActionListener implements ActionListener {
		private String chartName;
		private String axisName;
		private String axisXMLName;
		private AxisMinMaxListener amml;
		private AxisMinMaxProvider ammp;
		public AxisDialogCreatorActionListener(String chartName, String axisName, String axisXMLName, AxisMinMaxListener amml, AxisMinMaxProvider ammp) {
			this.chartName = chartName;
			this.axisName = axisName;
			this.axisXMLName = axisXMLName;
			this.amml = amml;
			this.ammp = ammp;
		}
		public void actionPerformed(ActionEvent arg0) {
			JDialog d = new JDialog();
			d.setTitle(new StringBuffer().append("set the ").append(axisName).append(" range for ").append(chartName).toString());
			// The five components fill the 3x2 grid row by row (min label and field, max label and
			// field, button), leaving the last cell empty.
			d.setLayout(new GridLayout(3,2));
			JLabel minLabel = new JLabel("set min");
			JTextField minField = new JTextField();
			minField.setText(ammp.getMin());
			JLabel maxLabel = new JLabel("set max");
			JTextField maxField = new JTextField();
			maxField.setText(ammp.getMax());
			JButton button = new JButton("submit");
			// One listener serves the button and both fields, so pressing Enter in either field
			// also submits.
			AxisActionListener aal = new AxisActionListener(axisXMLName,minField,maxField,d,amml);
			button.addActionListener(aal);
			minField.addActionListener(aal);
			maxField.addActionListener(aal);
			d.add(minLabel);
			d.add(minField);
			d.add(maxLabel);
			d.add(maxField);
			d.add(button);
			d.setSize(new Dimension(200,120));
			d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			d.setLocationRelativeTo(null);
			d.setVisible(true);
		}
	}
	/**
	 * Passes the entered range to the AxisMinMaxListener and closes the dialog. No parsing happens
	 * here, so the listener receives the raw field text.
	 */
	private static class AxisActionListener implements ActionListener {
		private String axisXMLName;
		private JTextField minField;
		private JTextField maxField;
		private JDialog d;
		private AxisMinMaxListener amml;
		public AxisActionListener(String axisXMLName, JTextField minField, JTextField maxField, JDialog d, AxisMinMaxListener amml) {
			this.axisXMLName = axisXMLName;
			this.minField = minField;
			this.maxField = maxField;
			this.d = d;
			this.amml = amml;
		}
		public void actionPerformed(ActionEvent arg0) {
			// The holder reads the text fields each time it is asked, so it always returns their
			// current contents rather than values captured at click time.
			amml.set(axisXMLName, new MinMaxHolder() {
				public String getMin() {
					return minField.getText();
				}
				public String getMax() {
					return maxField.getText();
				}

			});
			d.setVisible(false);
			d.dispose();
		}
	}

	/**
	 * Picks ComboDynamicParameter when the node has a combo descendant, and TextDynamicParameter
	 * otherwise. A constructor failure is logged and null is returned, so callers must skip null
	 * as createDynamicParameterList does.
	 */
	public static class DynamicParameterFactory {
		public static DynamicParameter create(Node dynaParamNode) {
			DynamicParameter dp = null;
			try {
				if (isComboDynaParam(dynaParamNode)) {
					dp = new ComboDynamicParameter(dynaParamNode);
				}
				else {
					dp = new TextDynamicParameter(dynaParamNode);
				}
			}
			catch (Exception e) {
				ExceptionUtil.logException(e);
			}
			return dp;
		}
	}
	/**
	 * Reads the fields shared by both parameter kinds from the dynaParam node: displayName,
	 * paramKey and type, which is stored as format. defaultValue is optional and becomes "" when
	 * absent.
	 */
	private static abstract class AbstractDynamicParameter implements DynamicParameter {
		protected String displayName = null;
		protected String paramKey = null;
		protected String format = null;
		protected String defaultValueString = null;
		protected Node dynaParamNode;
		public AbstractDynamicParameter(Node dynaParamNode) throws Exception {
			this.dynaParamNode = dynaParamNode;
			try {
				displayName = DomUtil.getText(DomUtil.getDescendantNodeForName("displayName",dynaParamNode));
				paramKey = DomUtil.getText(DomUtil.getDescendantNodeForName("paramKey",dynaParamNode));
				format = DomUtil.getText(DomUtil.getDescendantNodeForName("type",dynaParamNode));
				Node defaultValueNode = DomUtil.getDescendantNodeForName("defaultValue",dynaParamNode);
				if (defaultValueNode != null) {
					defaultValueString = DomUtil.getText(defaultValueNode);
				}
				else {
					defaultValueString = "";
				}
			}
			catch (Throwable t) {
				// The message includes displayName, which is still null if the failure happened
				// while reading it.
				throw new Exception("one of the dynaParams XML appears invalid: " 
						+ displayName,t);						
			}
		}

		/**
		 * The widget value is read at call time.
		 */
		public MinimalDynamicParameter createMinimalDynamicParameter() {
			return new MinimalDynamicParameter(displayName,
					format,
					paramKey,
					getWidgetValue());
		}

		public String getParamKey() {
			return paramKey;
		}

		/**
		 * Leaves the URL unchanged when the widget holds no acceptable value. Otherwise the pair
		 * is inserted into the query, so "data?x=1" with key "k" and value "5" becomes
		 * "data?k=5&x=1".
		 */
		public String addYourself(String url) {
			String newUrl = url;
			if (dynamicParameterIsAcceptableValue(getWidgetValue())) {
				newUrl = smartUrlParamAppender(url,paramKey,getWidgetValue());
			}
			return newUrl;
		}
		/**
		 * The label reads "displayName (format)", for example "Start (date)". Minimum, maximum and
		 * current size are pinned to the preferred size so GridBagLayout does not squeeze the
		 * text.
		 */
		public void addJLabel(Container c, GridBagConstraints gbc) {
			JLabel label = new JLabel((new StringBuffer()).append(displayName).append(" (").append(format).append(")").toString());
			c.add(label,gbc);
			Dimension d = label.getPreferredSize();
			label.setMinimumSize(d);
			label.setMaximumSize(d);
			label.setSize(d);
		}
	}
	public static class TextDynamicParameter extends AbstractDynamicParameter {
		private JTextField textField = null;
		public TextDynamicParameter(Node dynaParamNode) throws Exception {
			super(dynaParamNode);
		}

		public String getWidgetValue() {
			return textField.getText();
		}

		/**
		 * The hint is written back into defaultValueString, so later calls reuse it. The three
		 * hint strings are exactly the ones dynamicParameterIsAcceptableValue and valid treat as
		 * "not entered".
		 */
		public void addWidget(Container c, ActionListener sal, GridBagConstraints gbc) {
			// without a default value, show the expected format as a hint
			if ((defaultValueString == null) || (defaultValueString.equals(""))) {
				// Format names are compared case-insensitively, so "DATE" also gets the date hint.
				if (format.equalsIgnoreCase("dayTime")) {
					defaultValueString = "yy/MM/dd HH:mm";
				}
				else if (format.equalsIgnoreCase("date")) {
					defaultValueString = "yy/MM/dd";
				}
				else if (format.equalsIgnoreCase("time")) {
					defaultValueString = "HH:mm";
				}
				else {
					defaultValueString = "";
				}
				
			}
			textField = new JTextField(defaultValueString);
			// Enter in the field triggers the dialog's submit.
			textField.addActionListener(sal);
			c.add(textField,gbc);
			Dimension d = textField.getPreferredSize();
			textField.setMinimumSize(d);
			textField.setMaximumSize(d);
			textField.setSize(d);
		}
		/**
		 * Blank text and untouched hints pass without checks, because they mean "not given". Other
		 * text is checked by format: float, dayTime, date, time or hex. Any other format accepts
		 * anything. Each failure appends one line to sb and makes the result false.
		 */
		public boolean valid(StringBuffer sb) {
			boolean returnMe = true;
			String valueString = textField.getText().trim();
			if ((valueString == null) || (valueString.trim().equals("")) || 
					(valueString.equals("yy/MM/dd")) || (valueString.equals("HH:mm"))  || (valueString.equals("yy/MM/dd HH:mm"))) {

			}
			else {
				if (format.equalsIgnoreCase("float")) {
					try {
						// Float.parseFloat also accepts forms such as "1e3" and "NaN", so those
						// count as valid floats.
						Float.parseFloat(valueString);
					}
					catch (Throwable t) {
						sb.append((new StringBuffer()).append(displayName).append(" requires a float value.\n").toString());
						returnMe = false;
					}
				}
				else if (format.equalsIgnoreCase("dayTime")) {
					// Uses the same lenient parse as isValidDateTime, so the accepted input
					// follows that method's rules.
					if (!isValidDateTime(valueString,"yy/MM/dd HH:mm")) {
						sb.append((new StringBuffer()).append(displayName).append(" must be in ").append("yy/MM/dd HH:mm").append(" format.\n").toString());
						returnMe = false;
					}
				}
				else if (format.equalsIgnoreCase("date")) {
					if (!isValidDateTime(valueString,"yy/MM/dd")) {
						sb.append((new StringBuffer()).append(displayName).append(" must be in ").append("yy/MM/dd").append(" format.\n").toString());
						returnMe = false;
					}
				}
				else if (format.equalsIgnoreCase("time")) {
					if (!isValidDateTime(valueString,"HH:mm")) {
						sb.append((new StringBuffer()).append(displayName).append(" must be in ").append("HH:mm").append(" format.\n").toString());
						returnMe = false;
					}
				}
				else if (format.equalsIgnoreCase("hex")) {
					// An all-hex string passes. isValidHex accepts digits and both letter cases,
					// but not a "0x" prefix.
					if (!isValidHex(valueString)) {
						sb.append((new StringBuffer()).append(displayName).append(" requires a hex value.\n").toString());
						returnMe = false;
					}
				}
			}
			return returnMe;
		}

		/**
		 * These four overrides only forward to AbstractDynamicParameter, so any change to label,
		 * URL, key or snapshot behaviour belongs in the base class.
		 */
		public void addJLabel(Container c, GridBagConstraints gbc) {
			super.addJLabel(c, gbc);
		}

		public String addYourself(String url) {
			return super.addYourself(url);
		}

		public String getParamKey() {
			return super.getParamKey();
		}

		public MinimalDynamicParameter createMinimalDynamicParameter() {
			return super.createMinimalDynamicParameter();
		}
	}
	public static class ComboDynamicParameter extends AbstractDynamicParameter {
		private JComboBox comboBox;
		public ComboDynamicParameter(Node dynaParamNode) throws Exception {
			super(dynaParamNode);
		}

		/**
		 * Builds the choices from the option descendants in document order. A default that matches
		 * no option leaves the first option selected, because a non-editable JComboBox ignores
		 * setSelectedItem for an unknown item. For example, a missing defaultValue ("") keeps the
		 * first option.
		 */
		public void addWidget(Container c, ActionListener sal, GridBagConstraints gbc) {
			List<Node> optionNodeList = DomUtil.getDescendantNodesForName("option", dynaParamNode);
			int optionNodeListSize = optionNodeList.size();
			String[] options = new String[optionNodeListSize];
			for (int ii = 0; ii < optionNodeListSize; ii++) {
				options[ii] = DomUtil.getText(optionNodeList.get(ii));
			}
			comboBox = new JComboBox(options);
			comboBox.setSelectedItem(defaultValueString);
			c.add(comboBox,gbc);
			Dimension d = comboBox.getPreferredSize();
			comboBox.setMinimumSize(d);
			comboBox.setMaximumSize(d);
			comboBox.setSize(d);
		}
		/**
		 * Always valid, because the user can only pick one of the listed options.
		 */
		public boolean valid(StringBuffer sb) {
			return true;
		}

		/**
		 * The options are Strings, so the cast holds. With no options the result is null, which
		 * dynamicParameterIsAcceptableValue rejects, so nothing is appended to the URL.
		 */
		public String getWidgetValue() {
			return (String) comboBox.getSelectedItem();
		}

		public void addJLabel(Container c, GridBagConstraints gbc) {
			super.addJLabel(c, gbc);
		}

		public String addYourself(String url) {
			return super.addYourself(url);
		}

		public String getParamKey() {
			return super.getParamKey();
		}

		public MinimalDynamicParameter createMinimalDynamicParameter() {
			return super.createMinimalDynamicParameter();
		}
	}
	/**
	 * Returns the graph children of the graphs element under the graph data node. Any exception
	 * during the lookup yields an empty list, which makes createJMenuFromDocumentForGraphChange
	 * fall back to its defaults.
	 */
	public static List<Node> getGraphNodes(Document source) {
		try {
			return DomUtil.getChildNodesForName("graph", 
					DomUtil.getChildNodeForName("graphs", GraphUtil.getGraphDataNode(source)));
		}
		catch (Exception e) {
			return new LinkedList<Node>();
		}

	}
	/**
	 * Builds the "Change graph" submenu with one item per graph node, named by its name element. A
	 * click builds a ShowcaseJPanelFactory from the class element on a background thread and asks
	 * the GraphChangeListener to switch to the new panel. When the document lists no graphs,
	 * defaults are loaded from a resource and also copied into the document under a new graphs
	 * element.
	 */
	public static JMenu createJMenuFromDocumentForGraphChange(final DocumentFactory underlyingSourceChangesDocumentFactory, 
			final ShowcaseJPanelFactory graph, final GraphChangeListener gcl, String defaultGraphsFile, final NewGraphListener ngl
			, final GlobalHelper globalHelper) {
		
		// If the document cannot be loaded, currentSource stays null. The defaults are then still
		// loaded for the menu, but appending them to the document fails inside the try below and
		// is only logged.
		Document currentSource = null;
		try {
			currentSource = underlyingSourceChangesDocumentFactory.getDocument();
		}
		catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		
		JMenu m = new JMenu("Change graph");
		Node graphs = null;
		List<Node> graphNodeList = getGraphNodes(currentSource);
		//Start Defaults - if the XML does not have any graphs underneath
		if (graphNodeList.size() == 0) {
			try {
				// If the resource cannot be read, the exception is swallowed and graphNodeList
				// stays empty, which yields an empty submenu.
				Document d = DomUtil.getDocumentFromResourceSuffix(defaultGraphsFile);
				graphNodeList = DomUtil.getDescendantNodesForName("graph", d);
			}
			catch (Exception e) {}
			try {
				graphs = currentSource.createElement("graphs");
				for (Node graphNode:graphNodeList) {
					// Each default node is copied with currentSource as the target, because DOM
					// does not allow appending a node owned by another Document.
					graphs.appendChild(DomUtil.copyNode(graphNode, currentSource));
				}
				Node parent = GraphUtil.getGraphDataNode(currentSource);
				parent.appendChild(graphs);
			}
			catch (Exception e) {
				ExceptionUtil.logException(e);
			}
		}
		//End defaults
		for (Node graphNode:graphNodeList) {
			String graphName = null;
			String graphClass = null;
			boolean exceptionOccured = false;
			// If reading the name or class throws, the problem is reported and that graph gets no
			// menu item; the other graphs are still added.
			try {
				graphName = DomUtil.getText(DomUtil.getDescendantNodeForName("name",graphNode));
				graphClass = DomUtil.getText(DomUtil.getDescendantNodeForName("class",graphNode));
			}
			catch (Exception e) {
				Exception nestedException = new Exception("some graph options not available",e);
				ExceptionUtil.exceptionOccured(nestedException);
				exceptionOccured = true;
			}
			if (!exceptionOccured) {
				final String finalGraphClass = graphClass;
				final JMenuItem mi = new JMenuItem(graphName);
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						final Runnable r = new Runnable() {
							public void run() {
								try {
									ShowcaseJPanelFactory sjpf = ShowcaseJPanelFactoryFactory.createShowcaseJPanelFactory(finalGraphClass);
									ShowcaseJPanel sjp = sjpf.createShowcaseJPanel(gcl
											,ngl
											,globalHelper
											,underlyingSourceChangesDocumentFactory
											);
									// A null panel leaves the current graph in place.
									if (sjp != null) {
										gcl.changeTo(sjp);
									}
								}
								catch (Exception e) {
									ExceptionUtil.exceptionOccured(e);
								}
							}
						};
						ShowcaseUtil.startNewMinPriorityThread(r);
					}
				});
				m.add(mi);
			}
		}
		return m;
	}

	/**
	 * Keeps the node order and skips nodes whose parameter could not be built, so the result can
	 * be shorter than the input.
	 */
	public static List<DynamicParameter> createDynamicParameterList(List<Node> dynaParamNodeCol) {
		List<DynamicParameter> dynamicParameters = new ArrayList<DynamicParameter>(dynaParamNodeCol.size());
		for (Node dynaParamNode : dynaParamNodeCol) {
			try {
				DynamicParameter dp = DynamicParameterFactory.create(dynaParamNode);
				if (dp != null) {
					dynamicParameters.add(dp);
				}
			}
			catch (Exception e) {
				ExceptionUtil.exceptionOccured(e);
			}
		}
		return dynamicParameters;
	}
	/**
	 * Uses only the direct dynaParam children of the given node.
	 */
	public static List<DynamicParameter> createDynamicParameterList(Node dynaParamsNode) {
		return createDynamicParameterList(DomUtil.getChildNodesForName("dynaParam", dynaParamsNode));
	}
	public static List<DynamicParameter> createDynamicParameterList(Document source) {
		List<Node> dynaParamNodeList = GraphUtil.getDynaParamList(source);
		return createDynamicParameterList(dynaParamNodeList);
	}
	/**
	 * The parameter list and the listener set are built once, when the menu item is created, and
	 * reused on every click. Each new dialog therefore calls addWidget on the same parameter
	 * objects and replaces their widgets. Values typed in an earlier dialog are not carried over,
	 * because defaultValueString is never updated from input.
	 */
	public static JMenuItem createJMenuItemFromDocumentForDynaParams(final Document source, 
			ShowcaseJPanelFactory panelFactory,GraphChangeListener gcl, NewGraphListener ngl, GlobalHelper globalHelper) {
		JMenuItem m = new JMenuItem("Adjust params");
		List<DynamicParameter> dynamicParameters = createDynamicParameterList(source);
		Set<DynaParamListener> graphChangerSet = new HashSet<DynaParamListener>();
		// The single GraphChangerImpl is the only DynaParamListener that submits reach from this
		// menu item.
		GraphChangerImpl gc = new GraphChangerImpl(source,gcl, ngl, globalHelper, panelFactory);
		graphChangerSet.add(gc);
		m.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				final Runnable r = new Runnable() {
					public void run() {
						JDialog d = new GenericDynamicParameterDialog((new StringBuffer()).append("Adjust parameters for ")
								.append(GraphUtil.getGraphName(source)).toString()
								,dynamicParameters,graphChangerSet);
						d.setLocationRelativeTo(null);
						d.setVisible(true);
					}
				};

				ShowcaseUtil.startNewMinPriorityThread(r);

			}
		});
		return m;

	}
	/**
	 * Adds the "Adjust params" item only when the document declares dynamic parameters, so charts
	 * without them show no such entry.
	 */
	public static void addDynaParamsToJMenu(
			Document source, 
			JPopupMenu pm, 
			ShowcaseJPanelFactory g, 
			GraphChangeListener gcl, 
			NewGraphListener ngl,
			GlobalHelper globalHelper) {
		if (GraphUtil.hasDynamicParameters(source)) {
			pm.add(createJMenuItemFromDocumentForDynaParams(source
					,g, gcl, ngl, globalHelper));
		}
	}
	/**
	 * Returns null when the document has no help element or the lookup throws, so callers must
	 * check for null before adding. A click pops up the help page with the help element's text as
	 * the name query value.
	 */
	public static JMenuItem getHelpJMenuItem(Document source) {
		JMenuItem helpItem = null;
		Node helpNode = null;
		try {
			helpNode = DomUtil.getDescendantNodeForName("help", source);
		}
		catch (Exception e) {}
		if (helpNode != null) {
			final String helpValue = DomUtil.getText(helpNode);
			helpItem = new JMenuItem("Help");
			helpItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
							try {
								JavaScriptManager.popup((new StringBuffer()).append("vsihelp.cgi?name=").append(helpValue).toString());
							}
							catch (Exception e) {
								Exception ne = new Exception("Sorry, that help screen is not available",e);
								ExceptionUtil.exceptionOccured(ne);
							}
				}
			});
		}
		return helpItem;
	}
	/**
	 * Takes the dialog title from the first name element anywhere in the document, and the axis
	 * caption from the name element under the axis node. For an axis named "Load" the item reads
	 * "Adjust Load axis". Any lookup failure is logged and null is returned.
	 */
	public static JMenuItem getAxisAdjustJMenuItem(String axisXMLName, AxisMinMaxListener amml, AxisMinMaxProvider ammp, Document source) {
		JMenuItem mi = null;
		try {
			String title = DomUtil.getText(DomUtil.getDescendantNodeForName("name",source));
			Node axisNode = DomUtil.getDescendantNodeForName(axisXMLName, source);
			String axisName = DomUtil.getText(DomUtil.getDescendantNodeForName("name", axisNode));
	    	mi = new JMenuItem((new StringBuffer()).append("Adjust ").append(axisName).append(" axis").toString());
	    	mi.addActionListener(new AxisDialogCreatorActionListener(title,axisName,axisXMLName,amml,ammp));    
		}
		catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return mi;
	}
	/**
	 * The returned IgnoreUpdate flag has two writers: the global pause and resume notifications,
	 * through the PauseResumeListener, and clicks on this item. The label always names the action
	 * still available: "Pause" while updates flow and "Resume" while they are ignored.
	 */
	public static IgnoreUpdate configurePauseJMenuItemAndReturnAssociatedIgnoreUpdate(final JMenuItem pauseJMenuItem, final GlobalHelper globalHelper) {
		final IgnoreUpdateImpl ignoreUpdateImpl = new IgnoreUpdateImpl();
		pauseJMenuItem.setText("Pause");
		PauseResumeListener prl = new PauseResumeListener() {
			public void pause() {				
				pauseJMenuItem.setText("Resume");
				ignoreUpdateImpl.setIgnoreUpdate(true);
			}
			public void resume() {
		    	pauseJMenuItem.setText("Pause");
		    	ignoreUpdateImpl.setIgnoreUpdate(false);
			}
		};
		globalHelper.addPauseResumeListener(prl);

		pauseJMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The new state is computed on the event thread at click time; the background
				// thread then only applies it to the flag and the label.
				final boolean isIgnoreUpdate = !ignoreUpdateImpl.isIgnoreUpdate();
				Runnable r = new Runnable() {
					public void run() {
			    		ignoreUpdateImpl.setIgnoreUpdate(isIgnoreUpdate);
			    		if (isIgnoreUpdate) {
			    			pauseJMenuItem.setText("Resume");
			    		} else {
			    			pauseJMenuItem.setText("Pause");
			    		}
					}
				};
				ShowcaseUtil.startNewMinPriorityThread(r);
			}
		});
		return ignoreUpdateImpl;
	}
	/**
	 * Same menu as createDefaultJPopupMenuForSeriesNoRange, plus an item for adjusting the y axis.
	 * Both the listener and the provider wrap the given range axis, so the dialog shows that
	 * axis's current range.
	 */
	public static JPopupMenu createDefaultJPopupMenuForSeries( DocumentFactory documentFactory,
			ShowcaseJPanelFactory showcaseJPanelFactory,
			GraphChangeListener graphChangeListener,
			NewGraphListener newGraphListener,
			GlobalHelper globalHelper
			, ValueAxis rangeAxis
			, String defaultChangeDocumentFileSuffix
			) {
		JPopupMenu topRightClickPopupMenu = createDefaultJPopupMenuForSeriesNoRange(
				documentFactory
				,showcaseJPanelFactory, graphChangeListener, newGraphListener, globalHelper
				,defaultChangeDocumentFileSuffix
		);
		Document source = null;
		try {
			// The document is fetched again here for the axis item. If loading fails, source is
			// null and the axis helpers receive null.
			source = documentFactory.getDocument();
		}
		catch (Exception e) {
			ExceptionUtil.logException(e);
		}
	    TimeSeriesAxisMinMaxListenerImpl tsammli = new TimeSeriesAxisMinMaxListenerImpl(source,rangeAxis);
	    TimeSeriesAxisMinMaxProviderImpl tsammpi = new TimeSeriesAxisMinMaxProviderImpl("yValue",rangeAxis);
	    JMenuItem yAxisAdjustMenuItem = RightClickPopupMenuUtil.getAxisAdjustJMenuItem("yAxis",tsammli,tsammpi,source);
	    topRightClickPopupMenu.add(yAxisAdjustMenuItem);
	    return topRightClickPopupMenu;
	}

	// hash codes of datasets that already have a marker listener, so each is registered only once
	private static Set<Integer> markerXYDatasetChangeHashcodesSet = new HashSet<Integer>();
	/**
	 * Adds at most one listener per dataset, keyed by its identity hash. The listener remembers
	 * the x of the last item of series 0. When new data pushes that x higher, it compares each
	 * series' latest y with the marker registered under the series name. When no threshold is
	 * exceeded, the previous error text is left as it was.
	 */
	public static void addXYDatasetChangedNotificationForMarkers(
			final ChartPanel chartPanel
			, final ErrorShowcaseJPanelInterface esjpi
			, final Document source
			, final int datasetIndex) {
		XYDataset dataset = ((XYPlot) chartPanel.getChart().getPlot()).getDataset(datasetIndex);		
		if (!markerXYDatasetChangeHashcodesSet.contains(System.identityHashCode(dataset))) {
			markerXYDatasetChangeHashcodesSet.add(System.identityHashCode(dataset));
			dataset.addChangeListener(new DatasetChangeListener() {

				// The starting value is taken when the listener is created, so data already
				// present at that moment never triggers a check.
				private Number oldMaxX = ((XYPlot) chartPanel.getChart().getPlot()).getDataset(datasetIndex).getX(0,((XYPlot) chartPanel.getChart().getPlot()).getDataset(datasetIndex).getItemCount(0) - 1);
				public void datasetChanged(DatasetChangeEvent event) {
					XYDataset dataset = (XYDataset) event.getDataset();
			    	Number curMaxX = dataset.getX(0,dataset.getItemCount(0) - 1);
			    	// only check thresholds once new data has arrived
			    	if ((oldMaxX != null) && (curMaxX.doubleValue() > oldMaxX.doubleValue())) {
			    		oldMaxX = curMaxX;
			    		XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();
			    		Map<String, Node> seriesNameToNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
			    		String errorText = "";
			    		for (int ii = 0; ii < dataset.getSeriesCount(); ii++) {
			    			String seriesName = (String) dataset.getSeriesKey(ii);
			    			ValueMarker m = (ValueMarker) JFreeChartUtil.getMarkerBySeriesName(plot, seriesName);
			    			double yValue = dataset.getYValue(ii,dataset.getItemCount(ii) - 1);
			    			// The comparison is strict: with a marker at 50, a y of 50 is not
			    			// reported, while 50.1 gives "S1 threshold exceeded: 50.1" unless the
			    			// document supplies custom text for that series.
			    			if ((m != null) && (yValue > m.getValue())) {
			    				Node seriesNode = seriesNameToNodeMap.get(seriesName);
			    				String text = GraphUtil.getThresholdTextForSeries(seriesNode);
			    				if ((text == null) || text.trim().equals("")) {
			    					text = (new StringBuffer()).append(seriesName).append(" threshold exceeded: ").append(yValue).toString();
			    				}
			    				errorText = (new StringBuffer()).append(errorText).append(text).append("\n").toString();
			    			}
			    		}
			    		if (!errorText.trim().equals("")) {
			    			esjpi.setErrorText(errorText);
			    		}
					}
				}});
		}
	}
	private static Set<Integer> markerCategoryDatasetChangeHashcodesSet = new HashSet<Integer>();
	/**
	 * Adds at most one listener per plot hash code. JFreeChart plots forward dataset changes as
	 * plot change events, so the check runs on new data and also when markers or other plot
	 * settings change. Every cell of every row is compared with the row's marker, so one series
	 * can produce several lines.
	 */
	public static void addCategoryDatasetChangedNotificationForMarkers(
			final ChartPanel chartPanel
			, final ErrorShowcaseJPanelInterface esjpi 
			, final Document source
			) {
		CategoryPlot plot = (CategoryPlot) chartPanel.getChart().getPlot();
		if (!markerCategoryDatasetChangeHashcodesSet.contains(plot.hashCode())) {
			markerCategoryDatasetChangeHashcodesSet.add(plot.hashCode());
			plot.addChangeListener(new PlotChangeListener() {

				public void plotChanged(PlotChangeEvent event) {
			    		CategoryPlot plot = (CategoryPlot) chartPanel.getChart().getPlot();
			    		CategoryDataset dataset = plot.getDataset();
			    		Map<String,Node> seriesNameToNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
			    		String errorText = "";
			    		// Rows are series and columns are categories; a series with three cells
			    		// above its marker adds three lines.
			    		for (int ii = 0; ii < dataset.getRowCount(); ii++) {
			    			String seriesName = (String) dataset.getRowKey(ii);
			    			ValueMarker m = (ValueMarker) JFreeChartUtil.getMarkerBySeriesName(plot, seriesName);
			    			for (int jj = 0; jj < dataset.getColumnCount(); jj++) {
				    			double yValue = dataset.getValue(ii,jj).doubleValue();
				    			if ((m != null) && (yValue > m.getValue())) {
				    				Node seriesNode = seriesNameToNodeMap.get(seriesName);
				    				String text = GraphUtil.getThresholdTextForSeries(seriesNode);
				    				if ((text == null) || text.trim().equals("")) {
				    					text = (new StringBuffer()).append(seriesName).append(" threshold exceeded: ").append(yValue).toString();
				    				}
				    				errorText = (new StringBuffer()).append(errorText).append(text).append("\n").toString();
				    			}
				    		}
			    		}
			    		if (!errorText.trim().equals("")) {
			    			esjpi.setErrorText(errorText);
			    		}
					}
			});
		}
	}
	private static Set<Integer> markerHiLoDatasetChangeHashcodesSet = new HashSet<Integer>();
	/**
	 * Same scheme as the category version, but for an XYPlot whose dataset is a CombinedDataset.
	 * Only the high value of each series' last item is compared with that series' marker.
	 */
	public static void addHiLoDatasetChangedNotificationForMarkers(
			final ChartPanel chartPanel
			, final ErrorShowcaseJPanelInterface esjpi
  			, final Document source
  			) {
  		XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();
  		if (!markerHiLoDatasetChangeHashcodesSet.contains(plot.hashCode())) {
  			markerHiLoDatasetChangeHashcodesSet.add(plot.hashCode());
  			plot.addChangeListener(new PlotChangeListener() {
  				
  				public void plotChanged(PlotChangeEvent event) {
  						XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();
  						CombinedDataset dataset = (CombinedDataset) plot.getDataset();
  						Map<String,Node> seriesNameToNodeMap = GraphUtil.createSeriesNameToNodeMap(source);
  						String errorText = "";
  						for (int ii = 0; ii < dataset.getSeriesCount(); ii++) {
  							String seriesName = (String) dataset.getSeriesKey(ii);
  							ValueMarker m = (ValueMarker) JFreeChartUtil.getMarkerBySeriesName(plot, seriesName);
  							double yValue = dataset.getHighValue(ii,dataset.getItemCount(ii) - 1);
  							if ((m != null) && (yValue > m.getValue())) {
  								Node seriesNode = seriesNameToNodeMap.get(seriesName);
  								String text = GraphUtil.getThresholdTextForSeries(seriesNode);
  								if ((text == null) || text.trim().equals("")) {
  									text = (new StringBuffer()).append(seriesName).append(" threshold exceeded: ").append(yValue).toString();
  								}
  								errorText = (new StringBuffer()).append(errorText).append(text).append("\n").toString();
  							}
  						}	
  						if (!errorText.trim().equals("")) {
  							esjpi.setErrorText(errorText);
  						}
			    		}
			});
  		}
	}
	/**
	 * The threshold dialogs call init and then run the runnable on a background thread to set a
	 * marker, and call remove directly to clear one.
	 */
	public interface ThresholdRunnable extends Runnable {
		void init(String seriesName, Double thresholdValue);
		void remove(String seriesName);
	}
	/**
	 * Sets a threshold on the first dataset of an XYPlot. The marker takes the renderer's paint
	 * for the series, so it matches the line colour, and the threshold is recorded in the
	 * document.
	 */
	public static class TimeSeriesThresholdRunnable implements ThresholdRunnable {
		private ChartPanel chartPanel;
		public Document source;
		private String seriesName;
		private Double thresholdValue;
		
		public TimeSeriesThresholdRunnable(ChartPanel chartPanel, Document source) {
			this.chartPanel = chartPanel;
			this.source = source;
		}
		public void init(String seriesName, Double thresholdValue) {
			this.seriesName = seriesName;
			this.thresholdValue = thresholdValue;
		}
		public void run() {
			JFreeChart chart = chartPanel.getChart();
			XYPlot plot = (XYPlot) chart.getPlot();
			XYDataset dataset = plot.getDataset();
			int seriesIndex = dataset.indexOf(seriesName);
			XYItemRenderer renderer = plot.getRenderer();
			Paint seriesPaint = renderer.getSeriesPaint(seriesIndex);
			// The remove call comes before the add, so applying a new value for the same series
			// first clears whatever was registered under its name.
			JFreeChartUtil.removeSeriesNameRangeMarker(plot, seriesName);
			Marker newMarker = new ValueMarker(thresholdValue.doubleValue(),seriesPaint
					,new BasicStroke(1.5f));
			JFreeChartUtil.addSeriesNameRangeMarker(plot, seriesName, newMarker);
			GraphUtil.preserveSeriesThreshold(seriesName, thresholdValue, source);
		}
		public void remove(String seriesName) {
			JFreeChart chart = chartPanel.getChart();
			XYPlot plot = (XYPlot) chart.getPlot();
			JFreeChartUtil.removeSeriesNameRangeMarker(plot, seriesName);
			GraphUtil.removeSeriesThreshold(seriesName, source);
		}
	}
	/**
	 * Category-plot counterpart of TimeSeriesThresholdRunnable. It records the threshold before
	 * drawing the marker, and finds the series by row key.
	 */
	public static class SeriesThresholdRunnable implements ThresholdRunnable {
		private ChartPanel chartPanel;
		public Document source;
		private String seriesName;
		private Double thresholdValue;
		
		public SeriesThresholdRunnable(ChartPanel chartPanel, Document source) {
			this.chartPanel = chartPanel;
			this.source = source;
		}
		public void init(String seriesName, Double thresholdValue) {
			this.seriesName = seriesName;
			this.thresholdValue = thresholdValue;
		}
		public void run() {
			JFreeChart chart = chartPanel.getChart();
			CategoryPlot plot = (CategoryPlot) chart.getPlot();
			GraphUtil.preserveSeriesThreshold(seriesName, thresholdValue, source);
			CategoryDataset dataset = plot.getDataset();
			int seriesIndex = dataset.getRowIndex(seriesName);
			CategoryItemRenderer renderer = plot.getRenderer();
			Paint seriesPaint = renderer.getSeriesPaint(seriesIndex);
			JFreeChartUtil.removeSeriesNameRangeMarker(plot, seriesName);
			Marker newMarker = new ValueMarker(thresholdValue.doubleValue(),seriesPaint
					,new BasicStroke(1.5f));
			JFreeChartUtil.addSeriesNameRangeMarker(plot, seriesName, newMarker);
		}
		public void remove(String seriesName) {
			JFreeChart chart = chartPanel.getChart();
			CategoryPlot plot = (CategoryPlot) chart.getPlot();
			JFreeChartUtil.removeSeriesNameRangeMarker(plot, seriesName);
			GraphUtil.removeSeriesThreshold(seriesName, source);
		}
	}
	/**
	 * Lets the user pick a series by name and edit its stored threshold. Apply keeps the dialog
	 * open, OK applies and closes unless the value was invalid, and Close discards. Ticking remove
	 * clears the field and disables it, and the chosen ThresholdRunnable deletes the marker.
	 */
	public static class SeriesThresholdDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		private Document source;
		private JComboBox comboBox;
		private JTextField valueBox;
		private JCheckBox removeBox;
		public SeriesThresholdDialog(ThresholdRunnable thresholdRunnable, Document source) {
			this.source = source;
			Map<String,Double> seriesNameToDoubleMap = GraphUtil.getSeriesNameToThresholdValueMap(source);
			List<String> orderedSeriesNameList = GraphUtil.getSeriesNames(source);
			Object[] seriesNameArray = orderedSeriesNameList.toArray();
        	JLabel label = new JLabel("Set a threshold marker for a series: ");
        	comboBox = new JComboBox(seriesNameArray);
        	// The document must name at least one series; with none, get(0) throws
        	// IndexOutOfBoundsException and the dialog is never built.
        	comboBox.setSelectedItem(orderedSeriesNameList.get(0));
        	Double valueD = seriesNameToDoubleMap.get(orderedSeriesNameList.get(0));
        	String valueString = "";
        	if (valueD != null) {
        		valueString = valueD.toString();
        	}
        	valueBox = new JTextField(valueString);
        	// The field is at least six columns wide, or wider for longer stored values:
        	// "12345.678" gets nine columns.
        	valueBox.setColumns(Math.max(6, valueString.length()));
        	removeBox = new JCheckBox("remove marker");
        	comboBox.addItemListener(new ItemListener() {
        		public void itemStateChanged(ItemEvent ie) {
        			// The map is re-read from the document on each selection rather than reusing
        			// the constructor's map. The combo box fires a DESELECTED event and then a
        			// SELECTED event, so the text left in the field belongs to the newly chosen
        			// series.
        			Map<String,Double> seriesNameToDoubleMap = GraphUtil.getSeriesNameToThresholdValueMap(source);
        			Double d = seriesNameToDoubleMap.get((String) ie.getItem());
        			if (d != null) {
        				valueBox.setText(d.toString());
        			}
        			else {
        				valueBox.setText("");
        			}
        		}
        	});
        	removeBox.addItemListener(new ItemListener() {
        		// Holds the text shown before remove was ticked, so unticking restores it. It
        		// stays null until the first tick.
        		private String oldText;
        		public void itemStateChanged(ItemEvent ie) {
        			if (removeBox.isSelected()) {
        				oldText = valueBox.getText();
        				valueBox.setText("");
        				valueBox.setEnabled(false);
        			}
        			else {
        				if (oldText != null) {
            				valueBox.setText(oldText);
        				}
        				valueBox.setEnabled(true);
        			}
        		}
        	});
            // One listener serves Enter in the value field and the Apply button, and the OK button
            // invokes it too.
            SeriesThresholdSubmitActionListener applyActionListener = new SeriesThresholdSubmitActionListener(thresholdRunnable);
        	valueBox.addActionListener(applyActionListener);
        	Container cp = this.getContentPane();
        	cp.setLayout(new BoxLayout(cp,BoxLayout.PAGE_AXIS));
        	cp.add(Box.createVerticalStrut(10));
        	JPanel topPanel = new JPanel();
        	topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.PAGE_AXIS));
        	JPanel labelPanel = new JPanel();
        	labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.LINE_AXIS));
        	labelPanel.add(label);
        	labelPanel.add(Box.createHorizontalGlue());
        	JPanel widgetPanel = new JPanel();
        	widgetPanel.add(comboBox);
        	widgetPanel.add(valueBox);
        	widgetPanel.add(removeBox);
        	topPanel.add(labelPanel);
        	topPanel.add(widgetPanel);
        	JPanel bottomPanel = new JPanel();
        	bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.LINE_AXIS));
        	bottomPanel.add(Box.createHorizontalGlue());
        	JButton applyButton = new JButton("Apply");
        	applyButton.addActionListener(applyActionListener);
        	JButton okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					applyActionListener.actionPerformed(ae);
					// A garbage result means the value was invalid and the error dialog is already
					// showing, so OK keeps the dialog open for correction.
					if (!applyActionListener.isGarbage()) {
						SeriesThresholdDialog.this.dispose();
					}
				}
            });
        	JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					SeriesThresholdDialog.this.dispose();
				}
            });
        	bottomPanel.add(applyButton);
        	bottomPanel.add(Box.createHorizontalStrut(5));
        	bottomPanel.add(okButton);
        	bottomPanel.add(Box.createHorizontalStrut(5));
        	bottomPanel.add(closeButton);
        	bottomPanel.add(Box.createHorizontalStrut(5));
        	cp.add(topPanel);
        	cp.add(bottomPanel);
        	
        	cp.validate();
        	this.setTitle("set thresholds");
        	Dimension d = cp.getPreferredSize();
        	this.setSize(d.width + 100, d.height + 100);
		}
		/**
		 * Turns the dialog state into a threshold action. A ticked remove box takes priority over
		 * any text. Otherwise a non-number is rejected, and a valid number is passed to the
		 * runnable and applied on a background thread.
		 */
		private final class SeriesThresholdSubmitActionListener implements ActionListener {
			private ThresholdRunnable runnable;
			// set when the entered value was invalid, so OK keeps the dialog open
			private boolean garbage;
			private SeriesThresholdSubmitActionListener(ThresholdRunnable runnable) {
				this.runnable = runnable;
				this.garbage = false;
			}
			public boolean isGarbage() {
				return garbage;
			}
			public void actionPerformed(ActionEvent ae) {
		    	// The flag is reset on every press, so an earlier invalid entry does not keep a
		    	// later OK from closing the dialog.
		    	garbage = false;
				String seriesName = (String) comboBox.getSelectedItem();
	        	String valueText = valueBox.getText();
	        	Double valueD = null;
	        	if ((valueText != null) && !valueText.trim().equals("")) {
	        		try {
	        			// parseDouble ignores surrounding whitespace, so " 2.5 " gives 2.5. Text
	        			// such as "abc" leaves valueD null and leads to the Invalid message.
	        			valueD = Double.parseDouble(valueText);
	        		}
	        		catch (Exception e) {}
	        	}
	        	if (removeBox.isSelected()) {
	        		runnable.remove(seriesName);
	        	}
	        	else if (valueD == null) {
	        		ShowcaseUtil.displayShowcaseDialog("Invalid","The value must be a float (E.G. 1.3).");
	        		garbage = true;
	        	}
	        	else {
	        		runnable.init(seriesName,valueD);
	        		ShowcaseUtil.startNewMinPriorityThread(runnable);
	        	}
			}
			
		}
	};
	/**
	 * A fresh runnable and dialog are built on every click, so the dialog always shows the
	 * document's current series and thresholds.
	 */
	public static JMenuItem createRangeMarkerJMenuItemForTimeSeries(final ChartPanel chartPanel, final Document source) {
		JMenuItem rangeMarkerMenuItem = new JMenuItem(THRESHOLD_JMENUITEM_TITLE);
		rangeMarkerMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				TimeSeriesThresholdRunnable tstr = new TimeSeriesThresholdRunnable(chartPanel, source);
				SeriesThresholdDialog rmtsjd = new SeriesThresholdDialog(tstr, source);
				ShowcaseUtil.displayDialog(rmtsjd);
				
			}
		});
		return rangeMarkerMenuItem;
	}
	/**
	 * For plots that hold one series per dataset. A series is matched by the first series key of
	 * each dataset, and the marker is placed per dataset index using that dataset's renderer
	 * paint. Every matching dataset gets the marker, and the threshold is recorded once after the
	 * loop.
	 */
	public static JMenuItem createRangeMarkerJMenuItemForMX(final ChartPanel chartPanel, final Document source) {
		JMenuItem rangeMarkerMenuItem = new JMenuItem(THRESHOLD_JMENUITEM_TITLE);
		rangeMarkerMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				ThresholdRunnable thr = new ThresholdRunnable() {
					private String seriesName;
					private Double thresholdValue;
					public void init(String seriesName, Double thresholdValue) {
						this.seriesName = seriesName;
						this.thresholdValue = thresholdValue;						
					}

					public void remove(String seriesName) {
						XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();
			            for (int ii = 0; ii < plot.getDatasetCount(); ii++) {
			            	XYDataset dataset = plot.getDataset(ii);
			            	// Only series 0 of each dataset is compared, matching the
			            	// one-series-per-dataset layout the run method assumes.
			            	if (seriesName.equals(dataset.getSeriesKey(0))) {
			            		JFreeChartUtil.removeSeriesNameRangeMarker(plot, seriesName,ii);
			            	}
			            }					
			            GraphUtil.removeSeriesThreshold(seriesName, source);
					}
					public void run() {
						JFreeChart chart = chartPanel.getChart();
						XYPlot plot = (XYPlot) chart.getPlot();
			            for (int ii = 0; ii < plot.getDatasetCount(); ii++) {
			            	XYDataset dataset = plot.getDataset(ii);
			            	String datasetSeriesName = (String) dataset.getSeriesKey(0);
			            	if (datasetSeriesName.equals(seriesName)) {
			            		XYItemRenderer renderer = plot.getRenderer(ii);
			            		Paint seriesPaint = renderer.getSeriesPaint(0);
			            		JFreeChartUtil.removeSeriesNameRangeMarker(plot, seriesName,ii);
			            		Marker newMarker = new ValueMarker(thresholdValue.doubleValue(),seriesPaint
			            				,new BasicStroke(1.5f));
			            		JFreeChartUtil.addSeriesNameRangeMarker(plot, seriesName, newMarker, ii);
			            	}
			            }					
			            GraphUtil.preserveSeriesThreshold(seriesName, thresholdValue, source);
					}
				};
				SeriesThresholdDialog rmtsjd = new SeriesThresholdDialog(thr, source);
				ShowcaseUtil.displayDialog(rmtsjd);
				
			}
		});
		return rangeMarkerMenuItem;
	}
/**
 * A fresh SeriesThresholdRunnable and dialog are built on every click, so values come from the
 * document at that time.
 */
public static JMenuItem createRangeMarkerJMenuItemForSeries(final ChartPanel chartPanel, final Document source) {
	JMenuItem rangeMarkerMenuItem = new JMenuItem(THRESHOLD_JMENUITEM_TITLE);
	rangeMarkerMenuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
			SeriesThresholdRunnable str = new SeriesThresholdRunnable(chartPanel, source);
			SeriesThresholdDialog rmsjd = new SeriesThresholdDialog(str, source);
			ShowcaseUtil.displayDialog(rmsjd);
			
		}
	});
	return rangeMarkerMenuItem;
}

/**
 * Edits a single threshold for a whole chart. It works on a PiePlot directly, or on a CategoryPlot
 * through a marker stored under the name "all". The field is prefilled from the document's pie
 * threshold. Apply, OK and Close behave as in SeriesThresholdDialog.
 */
public static class PieThresholdDialog extends JDialog {
	private static final long serialVersionUID = 1L;
		public PieThresholdDialog(Document source, ChartPanel chartPanel) {
			Container cp = this.getContentPane();
			JLabel label = new JLabel("Set threshold: ");
			Double valueD = GraphUtil.getThresholdValueForPie(source);
			String valueText = "";
			JTextField valueBox = new JTextField();
			if (valueD != null) {
				valueText = valueD.toString();
				valueBox.setText(valueText);
			}
			// The minimum of six columns applies when no threshold is stored yet and valueText is
			// "".
			valueBox.setColumns(Math.max(6, valueText.length()));			
			JCheckBox removeBox = new JCheckBox("remove");
			PieSubmitActionListener applyActionListener = new PieSubmitActionListener(chartPanel, removeBox, source, valueBox);
			valueBox.addActionListener(applyActionListener);
        	cp.setLayout(new BoxLayout(cp,BoxLayout.PAGE_AXIS));
        	cp.add(Box.createVerticalStrut(10));
        	JPanel topPanel = new JPanel();
        	topPanel.setLayout(new BoxLayout(topPanel,BoxLayout.PAGE_AXIS));
        	JPanel labelPanel = new JPanel();
        	labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.LINE_AXIS));
        	labelPanel.add(label);
        	labelPanel.add(Box.createHorizontalGlue());
        	JPanel widgetPanel = new JPanel();
        	widgetPanel.add(valueBox);
        	widgetPanel.add(removeBox);
        	topPanel.add(labelPanel);
        	topPanel.add(widgetPanel);
        	JPanel bottomPanel = new JPanel();
        	bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.LINE_AXIS));
        	bottomPanel.add(Box.createHorizontalGlue());
        	JButton applyButton = new JButton("Apply");
        	applyButton.addActionListener(applyActionListener);
        	JButton okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					applyActionListener.actionPerformed(ae);
					if (!applyActionListener.isGarbage()) {
						PieThresholdDialog.this.dispose();
					}
				}
            });
        	JButton closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					PieThresholdDialog.this.dispose();
				}
            });
        	bottomPanel.add(applyButton);
        	bottomPanel.add(Box.createHorizontalStrut(5));
        	bottomPanel.add(okButton);
        	bottomPanel.add(Box.createHorizontalStrut(5));
        	bottomPanel.add(closeButton);
        	bottomPanel.add(Box.createHorizontalStrut(5));
        	cp.add(topPanel);
        	cp.add(bottomPanel);
        	cp.validate();
        	this.setTitle("set thresholds");
        	Dimension d = cp.getPreferredSize();
        	this.setSize(d.width + 100, d.height + 100);
		}
		
		/**
		 * Unlike the series version, this listener changes the plot and the document directly on
		 * the event thread. Any plot that is not a PiePlot is cast to CategoryPlot, so the chart
		 * must hold one of those two plot types.
		 */
		private final class PieSubmitActionListener implements ActionListener {
			private ChartPanel panel;
			private JCheckBox removeBox;
			private Document source;
			private JTextField valueBox;
			private boolean garbage;
			private PieSubmitActionListener(ChartPanel panel, JCheckBox removeBox, Document source, JTextField valueBox) {
				this.panel = panel;
				this.removeBox = removeBox;
				this.source = source;
				this.valueBox = valueBox;
				this.garbage = false;
			}
			public boolean isGarbage() {
				return garbage;
			}
			public void actionPerformed(ActionEvent ae) {
				// The flag is reset on every press so that OK can close again after a corrected
				// entry.
				garbage = false;
	        	String valueText = valueBox.getText();
	        	Double valueD = null;
	        	if ((valueText != null) && !valueText.trim().equals("")) {
	        		try {
	        			valueD = Double.parseDouble(valueText);
	        		}
	        		catch (Exception e) {}
	        	}
				if (removeBox.isSelected()) {
					Plot plot = panel.getChart().getPlot();
					if (plot instanceof PiePlot) {
						PiePlot piePlot = (PiePlot) plot;
						JFreeChartUtil.setThreshold(piePlot, null);
					}
					else {
						CategoryPlot catPlot = (CategoryPlot) plot;
						JFreeChartUtil.removeSeriesNameRangeMarker(catPlot, "all");
					}
		   			// The document entry is removed even when the field holds unparsable text,
		   			// because remove takes priority over validation.
		   			GraphUtil.removePieThreshold(source);
				}
				else if (valueD == null) {
					ShowcaseUtil.displayShowcaseDialog("Invalid","The value must be a float (E.G. 1.3).");
					garbage = true;
				}
				else {
					Plot plot = panel.getChart().getPlot();
		        	if (plot instanceof PiePlot) {
		        		PiePlot piePlot = (PiePlot) plot;
		        		JFreeChartUtil.setThreshold(piePlot, valueD);
		        	}
		        	else {
		        		CategoryPlot catPlot = (CategoryPlot) plot;
		        		JFreeChartUtil.addSeriesNameRangeMarker(catPlot, "all", new ValueMarker(valueD.doubleValue()));
		        	}

		   			// The value is stored as Double.toString text, so 2.5 is saved as "2.5".
		   			GraphUtil.preservePieThreshold(valueD.toString(), source);
				}
			}
			
		
		}
	}
	/**
	 * A new dialog is built on each click, so it shows the document's current pie threshold.
	 */
	public static JMenuItem createThresholdJMenuItemForPie(final ChartPanel chartPanel, final Document source) {
		JMenuItem thresholdMenuItem = new JMenuItem(THRESHOLD_JMENUITEM_TITLE);
		thresholdMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				PieThresholdDialog ptd = new PieThresholdDialog(source, chartPanel);
				ShowcaseUtil.displayDialog(ptd);
			}
		});
		return thresholdMenuItem;
	}
	/**
	 * Items appear in this order: the "This tab" global menu, Help when present, Change graph, and
	 * Adjust params when the document has dynamic parameters. If the document cannot be loaded,
	 * source is null and the helpers receive null.
	 */
	public static JPopupMenu createDefaultJPopupMenuForSeriesNoRange( DocumentFactory documentFactory,
			ShowcaseJPanelFactory showcaseJPanelFactory,
			GraphChangeListener graphChangeListener,
			NewGraphListener newGraphListener,
			GlobalHelper globalHelper
			,String defaultChangeDocumentFileSuffix
			) {
		Document source = null;
		try {
			source = documentFactory.getDocument();
		}
		catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		JPopupMenu topRightClickPopupMenu = new JPopupMenu();
    	topRightClickPopupMenu.add(RightClickPopupMenuUtil.createGlobalJMenu(globalHelper));
    	JMenuItem helpMenuItem = RightClickPopupMenuUtil.getHelpJMenuItem(source);
    	if (helpMenuItem != null) {
    		topRightClickPopupMenu.add(helpMenuItem);
    	}
    	// The graph-change menu gets an ExplicitDocumentFactory built from this loaded document
    	// and the original factory's serialize() output, not the original factory itself.
    	DocumentFactory sourceDocumentFactory = new ExplicitDocumentFactory(source,documentFactory.serialize());
		JMenu graphsMenu = RightClickPopupMenuUtil.createJMenuFromDocumentForGraphChange(sourceDocumentFactory
				, showcaseJPanelFactory, graphChangeListener
				,defaultChangeDocumentFileSuffix
				,newGraphListener,globalHelper);
		topRightClickPopupMenu.add(graphsMenu);
		RightClickPopupMenuUtil.addDynaParamsToJMenu(
				source
				,topRightClickPopupMenu 
				,showcaseJPanelFactory
				,graphChangeListener
				,newGraphListener
				,globalHelper
		);
		return topRightClickPopupMenu;

	}
	/**
	 * The pie menu orders its items differently from the series menu: the global menu, Change
	 * graph using the pie default graphs resource, Help, then Adjust params. An exception stops
	 * the menu at whatever was already added and is reported.
	 */
	public static JPopupMenu createPopupMenuForPieNoPauseResume(DocumentFactory df,ShowcaseJPanelFactory factory,JFreeChart chart,GraphChangeListener gcl
			, NewGraphListener ngl
			, GlobalHelper globalHelper
			) {
		JPopupMenu pm = new JPopupMenu();
		try {
			Document source = df.getDocument();
			pm.add(RightClickPopupMenuUtil.createGlobalJMenu(globalHelper));
			JMenu m = RightClickPopupMenuUtil.createJMenuFromDocumentForGraphChange(df
					,factory, gcl
					,"PieDefaultGraphs.xml"
					,ngl
					,globalHelper
					);
			pm.add(m);
			JMenuItem helpMenuItem = RightClickPopupMenuUtil.getHelpJMenuItem(source);
			if (helpMenuItem != null) {
				pm.add(helpMenuItem);
			}
			RightClickPopupMenuUtil.addDynaParamsToJMenu(source, pm
					, factory, gcl, ngl, globalHelper);
		}
		catch (Exception e) {
			ExceptionUtil.exceptionOccured(e);
		}
		return pm;
	}
	/**
	 * A new SimpleDateFormat is created on each call, so no format instance is shared between
	 * threads. Lenient parsing rolls out-of-range fields over: with "HH:mm", "25:70" is accepted.
	 * DateFormat.parse also ignores trailing text, so "12:30xyz" passes.
	 */
	public static boolean isValidDateTime(String dateTime, String format) {
		DateFormat df = new SimpleDateFormat(format);
		df.setLenient(true);
		try {
			df.parse(dateTime);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Any exception during the lookup is logged and counts as "not a combo", which makes the
	 * parameter a text field.
	 */
	public static boolean isComboDynaParam(Node dynaParamNode) {
		boolean b = false;
		try {
			b = DomUtil.getDescendantNodeForName("combo", dynaParamNode) != null;
		}
		catch (Exception e) {
			ExceptionUtil.logException(e);
		}
		return b;
	}
	/**
	 * Accepts only digits and the letters a to f in either case. An empty string passes because
	 * the loop never runs. "1aF" is valid, but "0x1A" fails on the 'x'.
	 */
	public static boolean isValidHex(String hex) {
		boolean valid = true;
		int length = hex.length();
		char curChar;
		for (int ii = 0; valid && ii < length; ii++) {
			curChar = hex.charAt(ii);
			if ((curChar < 'a' || curChar > 'f') && (curChar < 'A' || curChar > 'F') && (curChar < '0' || curChar > '9')) {
				valid = false;
				break;
			}
		}
		return valid;
	}

	/**
	 * The value is URL-encoded as UTF-8, so "a b" becomes "a+b"; if encoding throws, the raw value
	 * is used. The key is inserted as given. An existing query is kept after the new pair, and a
	 * key already present is not replaced.
	 */
	public static String smartUrlParamAppender(String baseUrl, String paramKey, String paramValue) {
		String result = baseUrl;
		try {
			paramValue = URLEncoder.encode(paramValue,"UTF-8");
		}
		catch (Exception e) {}
		int length = baseUrl.length();
		int questionMarkIndex = baseUrl.indexOf('?');
		// No '?' at all: "base" becomes "base?k=v".
		if (questionMarkIndex == -1) {
			result = (new StringBuffer()).append(result).append("?").append(paramKey).append("=").append(paramValue).toString();
		}
		else if (questionMarkIndex == length - 1) {
			result = (new StringBuffer()).append(result).append(paramKey).append("=").append(paramValue).toString();
		}
		else {
			// An existing query: "base?a=1" becomes "base?k=v&a=1", with the new pair placed
			// first.
			StringBuffer sb = new StringBuffer();
			sb.append(baseUrl.substring(0,questionMarkIndex + 1));
			sb.append(paramKey);
			sb.append("=");
			sb.append(paramValue);
			sb.append("&");
			sb.append(baseUrl.substring(questionMarkIndex + 1,length));
			result = sb.toString();
		}
		return result;
	}
	/**
	 * Adds the provider's dynamic-parameter, pause and resume items, in that order, under the
	 * "This tab" caption.
	 */
	public static VerticalHorizontalJMenu createGlobalJMenu(GlobalMenuProvider globalMenuProvider) {
		VerticalHorizontalJMenu globalMenu = new VerticalHorizontalJMenu("This tab");
		globalMenu.add(globalMenuProvider.createGlobalDynaParamJMenuItem());
		globalMenu.add(globalMenuProvider.createGlobalPauseJMenuItem());
		globalMenu.add(globalMenuProvider.createGlobalResumeJMenuItem());
		return globalMenu;
	}
	
	/**
	 * Checks the document's entry values, not the plot's dataset, against the pie threshold on
	 * every plot change. Any exception is swallowed, leaving the error text as it was. With a
	 * threshold of 10, entries A=5 and B=12 give "Threshold exceeded: B 12" unless the document
	 * supplies its own threshold text.
	 */
	public static void initPieThreshold(final Document source, final ErrorShowcaseJPanelInterface esjpi, final PiePlot piePlot) {
		piePlot.addChangeListener(new PlotChangeListener() {
			public void plotChanged(PlotChangeEvent event) {
				try {
					List<Node> entryNodeList = GraphUtil.getEntryNodes(source);
					double threshold = JFreeChartUtil.getThreshold(piePlot);
					String errorString = "";
					for (Node entryNode : entryNodeList) {
						String[] entryArray = GraphUtil.getNameValueForEntryNode(entryNode);
						String valueString = entryArray[1];
						Double valueD = null;
						try {
							valueD = Double.parseDouble(valueString);
						}
						catch (Exception e) {}
						// Values that do not parse as numbers are skipped, and only values
						// strictly above the threshold are reported.
						if ((valueD != null) && valueD > threshold) {
							errorString = (new StringBuilder()).append(errorString).append("Threshold exceeded: ").append(entryArray[0]).append(" ").append(entryArray[1]).append("\n").toString();
						}
					}
					if (!errorString.equals("")) {
						try {
							// a custom threshold text from the document replaces the generated message
							String curErrorString = GraphUtil.getThresholdText(GraphUtil.getThresholdNodeForPie(source));
							if ((curErrorString != null) && !curErrorString.trim().equals("")) {
								errorString = curErrorString;
							}
						}
						catch (Exception e) {
						}
						esjpi.setErrorText(errorString);
					}
				}
				catch (Exception e) {}
			}});
		
		// The listener is registered before the stored threshold is applied, so the explicit
		// notify below runs the check once straight away for data already shown.
		Node thrshNode = GraphUtil.getThresholdNodeForPie(source);
		if (thrshNode != null) {
			Double value = GraphUtil.getThresholdValue(thrshNode);
			JFreeChartUtil.setThreshold(piePlot, value);
			piePlot.notifyListeners(new PlotChangeEvent(piePlot));
		}

	}
	/**
	 * Category-plot version of initPieThreshold: the threshold is the value of the marker stored
	 * under "all". Any exception while reading the marker or the entries is swallowed by the outer
	 * catch, leaving the error text unchanged.
	 */
	public static void initPieThresholdForCategory(final Document source, final ErrorShowcaseJPanelInterface esjpi, final CategoryPlot plot) {
			plot.addChangeListener(new PlotChangeListener() {
				public void plotChanged(PlotChangeEvent event) {
					try {
						List<Node> entryNodeList = GraphUtil.getEntryNodes(source);
						double threshold = ((ValueMarker) JFreeChartUtil.getMarkerBySeriesName(plot, "all")).getValue();
						String errorString = "";
						for (Node entryNode : entryNodeList) {
							String[] entryArray = GraphUtil.getNameValueForEntryNode(entryNode);
							String valueString = entryArray[1];
							Double valueD = null;
							try {
								valueD = Double.parseDouble(valueString);
							}
							catch (Exception e) {}
							if ((valueD != null) && valueD > threshold) {
								errorString = (new StringBuilder()).append(errorString).append("Threshold exceeded: ").append(entryArray[0]).append(" ").append(entryArray[1]).append("\n").toString();
							}
						}
						if (!errorString.equals("")) {
							try {
								String curErrorString = GraphUtil.getThresholdText(GraphUtil.getThresholdNodeForPie(source));
								if ((curErrorString != null) && !curErrorString.trim().equals("")) {
									errorString = curErrorString;
								}
							}
							catch (Exception e) {
							}
							esjpi.setErrorText(errorString);
						}
					}
					catch (Exception e) {}
				}});
			
			// As in initPieThreshold, the stored threshold is applied only after the listener
			// exists, and the explicit notify triggers the first check.
			Node thrshNode = GraphUtil.getThresholdNodeForPie(source);
			if (thrshNode != null) {
				Double value = GraphUtil.getThresholdValue(thrshNode);
				JFreeChartUtil.addSeriesNameRangeMarker(plot, "all", new ValueMarker(value.doubleValue()));
				plot.notifyListeners(new PlotChangeEvent(plot));
			}
	}
	
	
}
