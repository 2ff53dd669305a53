package com.mivazo.showcase.applet.utils.wigets;

import com.mivazo.showcase.applet.GraphChangeListener;
import com.mivazo.showcase.applet.NewGraphListener;
import com.mivazo.showcase.applet.documentfactory.DocumentFactory;
import com.mivazo.showcase.applet.documentfactory.ExplicitDocumentFactory;
import com.mivazo.showcase.applet.documentfactory.LazyUrlDocumentFactory;
import com.mivazo.showcase.applet.globalmenu.DynaParamListener;
import com.mivazo.showcase.applet.globalmenu.GlobalHelper;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactory;
import com.mivazo.showcase.applet.showcasejpanelfactory.ShowcaseJPanelFactoryFactory;
import com.mivazo.showcase.applet.utils.Constants;
import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.ExceptionUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;

import java.util.Collection;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * A default implementation for change() that will execute a pre-assigned
 * URL and install the result in it's pre-assigned GraphChangeListener.
 */
public class GraphChangerImpl implements DynaParamListener
{
	private Document source; 
	private GraphChangeListener gcl;
	private NewGraphListener ngl;
	private GlobalHelper globalHelper;
	private ShowcaseJPanelFactory factory;

	/**
	 * Construct and specify information about the environment so it can
	 * be resued on changes.
	 */
	public GraphChangerImpl(Document source, GraphChangeListener gcl, NewGraphListener ngl,
										GlobalHelper globalHelper, ShowcaseJPanelFactory factory)
	{
		this.source = source;
		this.gcl = gcl;
		this.ngl = ngl;
		this.globalHelper = globalHelper;
		this.factory = factory;
	}

	/**
	 * Change the underlying set of panels by executing a new URL and replacing the current
	 * panels in the passed in GraphChangeListener.
	 */
	public void change(Collection<MinimalDynamicParameter> parameterCol) throws Exception
	{
		// Without dynamic parameters nothing happens: no URL is built and the current panels stay.
		if (GraphUtil.hasDynamicParameters(source))
		{
			String runningUrl = new StringBuffer()
											.append(Constants.BASE_URL)
											.append(DomUtil.getChildNodeText("suffixUrl", GraphUtil.getDynaParamsNode(source)))
											.toString();

			// Starts from the document's declared parameters with their default values; user
			// values can only override these keys.
			Map<String, MinimalDynamicParameter> runningMap = MinimalDynamicParameter.createKeyMinMap(source);

			// Merge in user params.
			for (MinimalDynamicParameter mdp : parameterCol)
			{
				String mdpKey = mdp.getKey();

				// A user parameter whose key the document does not declare is ignored and never
				// reaches the URL.
				if (runningMap.containsKey(mdpKey))
				{
					// Drop it and install the updated one.
					runningMap.remove(mdpKey);
					runningMap.put(mdpKey, mdp);
				}
			}

			Collection<MinimalDynamicParameter> newMdpCol = runningMap.values();
			
			// Parameters are appended in HashMap iteration order, not in the order the document
			// declares them.
			for (MinimalDynamicParameter mdp : newMdpCol)
			{
				runningUrl = mdp.addYourself(runningUrl);
			}

			try
			{
				DocumentFactory newDocumentFactory = new LazyUrlDocumentFactory(runningUrl);
				Document newSource = newDocumentFactory.getDocument();
				// The fetched document is rewrapped with its serialized text in an explicit
				// factory, which is what the new panel receives.
				newDocumentFactory = new ExplicitDocumentFactory(newSource, newDocumentFactory.serialize());

				// The replacement panel is built by a new factory of the same concrete class as
				// the current one.
				ShowcaseJPanelFactory newGraph = ShowcaseJPanelFactoryFactory.createShowcaseJPanelFactory(factory.getClass().getName());
				gcl.changeTo(newGraph.createShowcaseJPanel(gcl, ngl, globalHelper, newDocumentFactory));
			}
			catch (Exception e)
			{
				// Failures are reported, not rethrown; if the new panel was not yet built, the
				// current panels stay.
				Exception nestedException = new Exception("That data is not available.", e);
				ExceptionUtil.exceptionOccured(nestedException);
			}
		}
	}		
}
