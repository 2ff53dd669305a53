package com.mivazo.showcase.applet.utils.wigets;

import com.mivazo.showcase.applet.utils.DomUtil;
import com.mivazo.showcase.applet.utils.GraphUtil;
import com.mivazo.showcase.applet.utils.RightClickPopupMenuUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * A class that represents only the bare minimum information that an applet
 * needs to know about a dynamic parameter in order to get the job done.
 */
public class MinimalDynamicParameter
{
	private String displayName;
	private String type;
	private String key;
	private String value;

	/**
	 * Construct and specify the 4 things that really define everything we care
	 * about for the parameter.
	 */
	public MinimalDynamicParameter(String displayName, String type, String key, String value)
	{
		this.displayName = displayName;
		this.type = type;
		this.key = key;
		this.value = value;
	}

	/**
	 * We are unique.
	 */
	public String getKey()
	{
		return key;
	}
	
	/**
	 * Yes, we can do this, but ouch!
	 */
	public void setKey(String key)
	{
		// A parameter already stored in a map keyed by its key stays under the old key after this
		// change.
		this.key = key;
	}

	/**
	 * When establishing a widget.
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * Unlikely to be altered once set.
	 */
	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * What we want.
	 */
	public String getValue()
	{
		return value;
	}
	
	/**
	 * When processing the result from a dialog - or from another similar mechanism.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * When label for the created widget.
	 */
	public String getDisplayName()
	{
		return displayName;
	}
	
	/**
	 * Unlikely to be altered once set.
	 */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * Return the passed in String and add self to it, the passed in URL should already base URL
	 * and the suffix URL but no dynamic parameters.
	 */
	public String addYourself(String url)
	{
		String newUrl = url;

		// Don't pass in null and tag.
		if (RightClickPopupMenuUtil.dynamicParameterIsAcceptableValue(value))
		{
			newUrl  = RightClickPopupMenuUtil.smartUrlParamAppender(url, key, value);
		}

		return newUrl;
	}
	
	/**
	 * Create one.
	 */
	public static MinimalDynamicParameter create(Node dynaParamNode)
	{
		// Each field comes from the child element of the same name; paramKey becomes the key and
		// defaultValue the starting value.
		String displayName = DomUtil.getChildNodeText("displayName", dynaParamNode);
		String type = DomUtil.getChildNodeText("type", dynaParamNode);		
		String paramKey = DomUtil.getChildNodeText("paramKey", dynaParamNode);
		String defaultValue = DomUtil.getChildNodeText("defaultValue", dynaParamNode);		
		return new MinimalDynamicParameter(displayName, type, paramKey, defaultValue);
	}

	/**
	 * Create a set of them.
	 */
	public static Set<MinimalDynamicParameter> create(Document source)
	{
		// No equals or hashCode is defined here, so the set keeps every parsed parameter,
		// including ones sharing a key.
		Set<MinimalDynamicParameter> retMe = new HashSet<MinimalDynamicParameter>();
		List<Node> dynaParamList = GraphUtil.getDynaParamList(source);

		for (Node dynaParamNode : dynaParamList)
		{
			retMe.add(MinimalDynamicParameter.create(dynaParamNode));
		}
		
		return retMe;
	}

	/**
	 * Create a key to MinimalDynamicParameter map.
	 */
	public static Map<String, MinimalDynamicParameter> createKeyMinMap(Document source)
	{
		Map<String, MinimalDynamicParameter> retMe = new HashMap<String, MinimalDynamicParameter>();
		List<Node> dynaParamList = GraphUtil.getDynaParamList(source);

		for (Node dynaParamNode : dynaParamList)
		{
			MinimalDynamicParameter mdp = MinimalDynamicParameter.create(dynaParamNode);
			// Where two parameters share a key, the later one in the list replaces the earlier.
			retMe.put(mdp.getKey(), mdp);
		}
		
		return retMe;
	}

	/**
	 * Get the text node of the defaultValue node in the dynaParamNode and if the
	 * defaultValue node doesn't exist, create it along with an empty text node
	 * (an empty defaultValue node gets an empty text node too).
	 */
	public static Text createOrReturnDefaultValueTextNode(final Node dynaParamNode, Document source)
	{
		// Searches all descendants, not only direct children, so a nested defaultValue element is
		// found too.
		Node defaultValueNode = DomUtil.getDescendantNodeForName("defaultValue", dynaParamNode);
		Text defaultValueTextNode = null;

		if (defaultValueNode != null)
		{
			// "#text" is the DOM node name every text node reports.
			defaultValueTextNode = (Text)DomUtil.getChildNodeForName("#text", defaultValueNode);
			if (defaultValueTextNode == null)
			{
				defaultValueTextNode = source.createTextNode("");
				defaultValueNode.appendChild(defaultValueTextNode);
			}
		}
		else
		{
			// Nodes are added to the passed document, so this call changes the DOM it reads.
			defaultValueNode = source.createElement("defaultValue");
			dynaParamNode.appendChild(defaultValueNode);
			defaultValueTextNode = source.createTextNode("");
			defaultValueNode.appendChild(defaultValueTextNode);
		}

		return defaultValueTextNode;
	}

	/**
	 * Pretty closely linked to the previous method.
	 */
	public static Map<String, Text> getKeyToDefaultValueTextNodeMap(Document source)
	{
		Map<String, Text> retMe = new HashMap<String, Text>();

		List<Node> dynaParamList = GraphUtil.getDynaParamList(source);
		
		for (final Node dynaParamNode : dynaParamList)
		{
			MinimalDynamicParameter mdp = MinimalDynamicParameter.create(dynaParamNode);
			// As a side effect every parameter ends up with a defaultValue element holding a text
			// node.
			Text dv = MinimalDynamicParameter.createOrReturnDefaultValueTextNode(dynaParamNode, source);
			retMe.put(mdp.getKey(), dv);
		}

		return retMe;
	}

	/**
	 * Given a set of the things, make sure they are preserved in the passed in DOM.
	 */
	public static void preserve(Collection<MinimalDynamicParameter> minimalDynamicParameterSet, Document source)
	{
		Map<String, Text> keyDefaultMap = getKeyToDefaultValueTextNodeMap(source);

		for (final MinimalDynamicParameter minimalDynamicParameter : minimalDynamicParameterSet)
		{
			// Every key in the collection must be declared in the document; an unknown key gives
			// null here and setTextContent then throws.
			Text dvtn = keyDefaultMap.get(minimalDynamicParameter.getKey());
			dvtn.setTextContent(minimalDynamicParameter.getValue());
		}
	}
}
