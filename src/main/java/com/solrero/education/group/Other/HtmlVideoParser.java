/*
 * Pulls video source URLs and a title out of an HTML fragment, which must be well-formed enough
 * for an XML pull parser. The constructor parses at once. A source element's src attribute counts
 * only while inside a video element, and the text of an h3 becomes the title. getVideoUrls then
 * orders the URLs so that an .mp4 sits at index 0 and a .3gp at index 1, with any other URLs from
 * index 2; slots left unused stay null.
 */
package com.solrero.education.group.Other;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlVideoParser {
	
	private String htmlToParse;
	private ArrayList<String> videoUrls;
	 
	private String videoTitle;
	
	private final String LOG_TAG = "HtmlVideoParser";
	
	/**
	 * True between a video start tag and its end tag; source tags outside a video element are
	 * ignored.
	 */
	private boolean video;
	
	public HtmlVideoParser(String htmlToParse) {
		this.htmlToParse = htmlToParse;
		video = false;
		videoUrls = new ArrayList<String>();
		
		parse();
	}
	
	public String getVideoTitle(){
		return videoTitle;
	}
	
	public String[] getVideoUrls(){
		return ordina();
	}
	
	private String[] ordina(){
		
		String[] ordinati;
		
		// At least two slots are made, so indexes 0 and 1 exist even for zero or one URL; with no
		// URLs the result is {null, null}.
		if(videoUrls.size()>1) ordinati = new String[videoUrls.size()];
		else ordinati = new String[2];
		// Trace: {a.webm, b.mp4} gives a length-2 array; for a.webm, cont 2 is out of range, so
		// the array grows to 3 and stores it at index 2; then b.mp4 fills index 0, giving {b.mp4,
		// null, a.webm}.
		int cont = 2;
		for (String url : videoUrls) {
			// A later URL with the same extension overwrites the earlier one in its slot.
			if(url.endsWith(".mp4")) ordinati[0] = url;
			else if(url.endsWith(".3gp")) ordinati[1] = url;
			else {
				// slots 0 and 1 are reserved, so grow the array when the others run out
				if(cont >= ordinati.length) ordinati = Arrays.copyOf(ordinati, cont + 1);
				ordinati[cont] = url;
				cont++;
			}
		}
		return ordinati;
	}
	
	private boolean parse(){
		
	    try {
	    
	    	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    	// With namespace awareness, getName returns the local name, so prefixed tags still
	    	// match the plain names below.
	    	factory.setNamespaceAware(true);
	    	XmlPullParser xpp = factory.newPullParser();
	    	
	    	xpp.setInput(new StringReader(htmlToParse));
		    int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		     if(eventType == XmlPullParser.START_DOCUMENT) {

		     } else if(eventType == XmlPullParser.START_TAG) {
		    	 
		    	 String tagName = xpp.getName();
		    	 if(tagName.equals("video")){
		    		 video = true;
		    	 }
		    	 else if(tagName.equals("source")){
		    		 if(video){
		    			 		
		    			 for(int i = 0; i<xpp.getAttributeCount(); i++){
		    				 if(xpp.getAttributeName(i).equals("src")){
		    					 videoUrls.add(xpp.getAttributeValue(i));
		    				 }
		    			 }
		    		 }
		    	 } 
		    	 else if(tagName.equals("h3")){
		    		 // nextText reads the h3 text and moves to its end tag; each later h3 replaces
		    		 // the title.
		    		 videoTitle = xpp.nextText();
		    	 }

		     } else if(eventType == XmlPullParser.END_TAG) {
		    	 
		    	 if(xpp.getName().equals("video")){
		    		 video = false;
		    	 }
 
		     }
		     eventType = xpp.next();
		    }
	    	
	    } catch (XmlPullParserException e) {
			// A parse error ends the loop, and the URLs and title read before it are kept.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// The result is always true, and the constructor ignores it.
    	return true;
	}
	
}
