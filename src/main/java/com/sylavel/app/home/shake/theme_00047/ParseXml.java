/*
 * Reads the category and mid values from a bundle's config.xml. readConfigXml wraps
 * parseConfigXml, which builds a namespace-aware DOM and takes the text of the first category and
 * mid elements through XPath. Every parser or I/O error is logged and rethrown as
 * ShakeThemeException; readConfigXml catches it, writes it to the log file and swallows it, so
 * callers always get an object back, possibly with its fields unset.
 */
package com.sylavel.app.home.shake.theme_00047;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ParseXml {
	
	public ConfigXml readConfigXml(String path) {
		ConfigXml configXml = new ConfigXml();
		try {
			parseConfigXml(configXml, path);
		} catch (ShakeThemeException e) {
			C.eLog("ParseXml", "XPathExpressionException", e);
			e.printStackTrace();
		}
		return configXml;
	}
	
	public void parseConfigXml(ConfigXml configXml, String path) throws ShakeThemeException {
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// With namespace awareness on, the unprefixed names in the expressions below match
			// only elements that are in no namespace.
			domFactory.setNamespaceAware(true); 
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			
			Document doc = builder.parse(new File(path));
			
			String expr = "//category/text()";
			// STRING conversion yields the first matching text node in document order, or an empty
			// string when there is none, so a missing element sets "" rather than failing.
			String category = (String) xpath.evaluate(expr, doc, XPathConstants.STRING);
			configXml.setCategory(category);
			
			expr = "//mid/text()";
			String mid = (String) xpath.evaluate(expr, doc, XPathConstants.STRING);
			configXml.setMid(mid);
			
		} catch (XPathExpressionException e) {
			C.eLog("ParseXml", "XPathExpressionException", e);
			throw new ShakeThemeException("ParseXml XPathExpressionException");
		} catch (ParserConfigurationException e) {
			C.eLog("ParseXml", "ParserConfigurationException", e);
			throw new ShakeThemeException("ParseXml ParserConfigurationException");
		} catch (SAXException e) {
			C.eLog("ParseXml", "SAXException", e);
			throw new ShakeThemeException("ParseXml SAXException");
		} catch (IOException e) {
			C.eLog("ParseXml", "IOException", e);
			throw new ShakeThemeException("ParseXml IOException");
		}
	}
}
