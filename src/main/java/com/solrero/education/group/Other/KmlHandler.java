/*
 * SAX handler that turns a KML document into MarkerData objects, one per Placemark. startElement
 * and endElement set and clear one flag per element of interest, and characters routes text by
 * those flags. Name and description text is appended to the current marker, coordinates set its
 * position, and styleUrl looks up an icon. An href inside Style and Icon records an icon URL under
 * the style's id. Icons are looked up in that map as Placemark text arrives, so a Style must come
 * before the Placemarks that refer to it. getMarkerData works only after a parse has run
 * startDocument.
 */
package com.solrero.education.group.Other;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler{
	
	private static final String LOG_TAG = "Kml Handler";
	private MarkerData currentMarkerData;
	private List<MarkerData> markerData;
	
	private boolean placemark_tag, name_tag, description_tag, coordinates_tag, 
	style_tag, icon_tag, styleurl_tag, href_tag;	
	
	/**
	 * Text is handled only inside a kml element.
	 */
	private boolean kml_tag = false;
	
	/**
	 * styleId holds the id of the Style being read; descrizione builds up the text of the current
	 * description.
	 */
	private String styleId, descrizione;
	private HashMap<String, String> icons;
	
	private Activity activity;
	
	public KmlHandler(Activity activity){
		this.activity = activity;
	}

	@Override
	public void startDocument() throws SAXException {
		markerData = new ArrayList<MarkerData>();
		// Maps a Style id to its icon href; it is filled while parsing and read when styleUrl text
		// arrives.
		icons = new HashMap<String, String>();
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		
		// Names are matched on localName, ignoring case, which needs a namespace-aware parser so
		// that prefixed names still match.
		if(localName.equalsIgnoreCase("kml")) kml_tag = true;
		else if(localName.equalsIgnoreCase("Placemark")) { 
			placemark_tag = true;
			currentMarkerData = new MarkerData(activity);
		} else if(localName.equalsIgnoreCase("name")) {
			name_tag = true;
		} else if(localName.equalsIgnoreCase("description")) {
			description_tag = true;
			// Reset here so that text from an earlier description does not carry over, because
			// characters appends to it.
			descrizione = "";
		} else if(localName.equalsIgnoreCase("styleUrl")) {
			styleurl_tag = true;
		} else if(localName.equalsIgnoreCase("coordinates")) {
			coordinates_tag = true;
		} else if(localName.equalsIgnoreCase("Style")) {
			style_tag = true;
			styleId = atts.getValue("id");
		} else if(localName.equalsIgnoreCase("Icon")){
			icon_tag = true;
		} else if(localName.equalsIgnoreCase("href")){
			href_tag = true;
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if(localName.equalsIgnoreCase("kml")) kml_tag = false;
		else if(localName.equalsIgnoreCase("Placemark")) {
			placemark_tag = false;
			// The marker is added when its Placemark closes, so it holds every field read inside
			// it.
			markerData.add(currentMarkerData);
		}else if(localName.equalsIgnoreCase("name")) {
			name_tag = false;
		} else if(localName.equalsIgnoreCase("description")) {
			description_tag = false;
		} else if(localName.equalsIgnoreCase("styleUrl")) {
			styleurl_tag = false;
			styleId = "";
		} else if(localName.equalsIgnoreCase("coordinates")) {
			coordinates_tag = false;
		} else if(localName.equalsIgnoreCase("Style")) {
			style_tag = false;
		} else if(localName.equalsIgnoreCase("Icon")){
			icon_tag = false;
		} else if(localName.equalsIgnoreCase("href")){
			href_tag = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		String data = new String(ch, start, length);
		
		if(kml_tag){
			if(placemark_tag){
				// SAX may deliver one text node in several calls, so the name is appended to any
				// part already stored.
				if(name_tag) currentMarkerData.setNome(currentMarkerData.getNome()==null ? data : currentMarkerData.getNome()+data);
				if(description_tag){
					descrizione+=data;
					currentMarkerData.setDescrizione(descrizione);
				}
				if(styleurl_tag){
					// Drops the first character, the '#' of a local reference, to get the key
					// under which Style ids are stored.
					String id = data.substring(1, data.length());
					String url = icons.get(id);
					if(url!=null && !TextUtils.isEmpty(url)){
						currentMarkerData.setIconFromUrl(url);
					}
				}
				if(coordinates_tag){
					// KML coordinates are longitude,latitude[,altitude], so index 1 is latitude:
					// "12.49,41.89,0" sets lat 41.89 and lng 12.49. Text with no comma, such as
					// whitespace, is skipped.
					String[] splittedData = data.split(",");
					if(splittedData.length>1)
						currentMarkerData.setLatLng(Double.parseDouble(splittedData[1]), 
											      Double.parseDouble(splittedData[0]));
				}
				
			}
			if(style_tag){
				if(icon_tag && href_tag){
					// Only text in an href inside Icon inside Style is stored, under the id taken
					// from the Style tag.
					icons.put(styleId, data);
				}
			}
		}
	}
	
	public MarkerData[] getMarkerData(){
		return markerData.toArray(new MarkerData[0]);
	}

}
