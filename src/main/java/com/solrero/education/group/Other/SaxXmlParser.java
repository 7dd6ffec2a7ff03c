/*
 * Parses a KML string with a namespace-aware SAX parser inside the constructor and exposes the
 * markers that a KmlHandler collects. Parsing is synchronous, so getMarkerData returns the result
 * directly. A parse error is logged, and the markers of Placemarks closed before the error are
 * kept.
 */
package com.solrero.education.group.Other;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SaxXmlParser {
	
	private KmlHandler handler;
	private static final String LOG_TAG = "SaxXmlParser";
	
	public SaxXmlParser(String xmlToParse, Activity activity){
		
		try{
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			// KmlHandler matches on localName, which a namespace-aware reader fills in.
			saxPF.setNamespaceAware(true);
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			
			handler = new KmlHandler(activity);
			xmlR.setContentHandler(handler);
			
			InputSource inputSource = new InputSource(new StringReader(xmlToParse));
			xmlR.parse(inputSource);
			
		}catch(Exception e){
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}
	}
	
	public MarkerData[] getMarkerData(){
		return handler.getMarkerData();
	}
}
