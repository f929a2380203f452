/*
 * Shows a dialog holding a plain-text legal notice and an HTML info text, both read from raw
 * resources, with every link in the info text made clickable and drawn in white.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog{
	/**
	 * Static and overwritten by each constructor, so readRawResource works only after some dialog
	 * has been constructed, and it reads through the most recently passed context.
	 */
	private static Context context = null;
	public AboutDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public static String readRawResource(int id){
		InputStream inputStream = context.getResources().openRawResource(id);
		InputStreamReader in=new InputStreamReader(inputStream);
	    BufferedReader buf=new BufferedReader(in);
	    String line=null;
		StringBuilder text = new StringBuilder();
	    // Lines are appended without separators, so the resource's line breaks are dropped; any
	    // read error returns null instead of partial text.
	    try{
	    	while((line=buf.readLine())!=null) text.append(line);
	    }catch(IOException e){
	    	return null;
	    }finally{
	    	try { buf.close(); } catch(IOException e) {}
	    }
	    return text.toString();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about);
		TextView legal = (TextView)findViewById(R.id.legal_text);
		legal.setText(readRawResource(R.raw.legal));
		
		TextView text = (TextView)findViewById(R.id.info_text);
		text.setText(Html.fromHtml(readRawResource(R.raw.info)));
		text.setLinkTextColor(Color.WHITE);
		Linkify.addLinks(text, Linkify.ALL);
	}
}
