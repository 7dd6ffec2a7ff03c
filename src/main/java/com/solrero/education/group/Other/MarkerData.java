/*
 * Holds one map marker: position, name, description, icon URL and the loaded icon bitmap. Setting
 * an icon URL, through the full constructor or setIconFromUrl, queues a Volley ImageRequest
 * through the application object, and the bitmap is stored when the response arrives. Until then
 * getIcon returns null. Both constructors cast the activity's application context to
 * AppsBuilderApplication.
 */
package com.solrero.education.group.Other;

import android.app.Activity;
import android.graphics.Bitmap;

import com.solrero.education.group.AppsBuilderApplication;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

public class MarkerData {

	private double lat;
	private double lng;
	private String nome;
	private String descrizione;
	private String iconUrl;
	private Bitmap icon;
	private Activity activity;
	
	private AppsBuilderApplication app;
	
	public MarkerData(Activity activity){
		this.activity = activity;
		// Position is 0,0 until setLatLng is called.
		lat = 0;
		lng = 0;
		nome = null;
		descrizione = null;
		iconUrl = null;
		icon = null;
		app = (AppsBuilderApplication) activity.getApplicationContext();
	}
	
	public MarkerData(Activity activity, float lat, float lng, String nome, String descrizione, String urlIcon){
		this.lat = lat;
		this.lng = lng;
		this.nome = nome;
		this.descrizione = descrizione;
		this.iconUrl = urlIcon;
		this.activity = activity;
		app = (AppsBuilderApplication) activity.getApplicationContext();
		// The request for urlIcon starts at once; the bitmap arrives later through
		// setIcon(Bitmap).
		setIcon();
	}
	
	public void setLatLng(double lat, double lng){
		this.lat = lat;
		this.lng = lng;
	}
	
	public void setNome(String nome){
		this.nome = nome;
	}
	
	public void setDescrizione(String descrizione){
		this.descrizione = descrizione;
	}
	
	public void setIconFromUrl(String icon){
		this.iconUrl = icon;
		setIcon();
	}
	
	public void setIcon(Bitmap icon){
		this.icon = icon;
	}
	
	private void setIcon(){
		// A maxWidth and maxHeight of 0 make Volley decode the image at full size; with no error
		// listener, a failed download leaves icon null.
		ImageRequest imageRequest = new ImageRequest(iconUrl, new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				setIcon(response);
			}
		}, 0, 0, null, null);
		app.addImageRequest(activity, imageRequest);
	}
	
	public double getLat(){
		return lat;
	}
	
	public double getLng(){
		return lng;
	}
	
	public String getNome(){
		return nome;
	}
	
	public String getDescrizione(){
		return descrizione;
	}
	
	public String getIconUrl(){
		return iconUrl;
	}
	
	public Bitmap getIcon(){
		return icon;
	}
	
	public String toString(){
		return "MarkerData: lat: "+lat+" lng: "+lng+" nome: "+nome+"\n"+
				"descrizione: "+descrizione+" iconUrl: "+iconUrl;
	}

}
