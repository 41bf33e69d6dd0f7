package com.mivevel.ilandguide_kohphangan_v2;

import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;

public class Defines {
	
	//Map defines
	public static final int MIN_ZOOM_LEVEL = 11; //Minimum zoom level for map
	public static final int MAX_ZOOM_LEVEL = 16; //Maximum zoom level for map
	
	public static final int defaultZoomLevel = 11; //Starting zoom level for map
	/**
	 * GeoPoint takes integer coordinates here, in microdegrees.
	 */
	public static final GeoPoint defaultMapCenter = new GeoPoint(9786488,99984760); //Starting point for map
	/**
	 * Drag bounds of the map; the units come from the map code that reads this Rect.
	 */
	public static final Rect MAP_BORDERS = new Rect(2329304,-229452,2332036,-226440); //Get the rectangle area on which you can drag on the map
	
	
	// Application Properties
	public static int APP_ID = 1;
	
	/* GOOGLE ANALYTICS */
	public static String GA_ID = "UA-00000000-0";
	
	// Application Currency
	public static final String CURRENCY = "THB";
	public static final String CURRENCY_NAME = "Thai Baht";
	public static final int CURRENCY_FRACTION_DIGITS = 2;
	public static final String URL_CURRENCY = "http://themoneyconverter.com/rss-feed/" + CURRENCY + "/rss.xml";

	// Application Timezone
	public static final String TIMEZONE = "Asia/Bangkok";

			
	/**
	 * The category arrays are parallel: each index must refer to the same category in all of them,
	 * and they need equal lengths.
	 */
	public static final String[] CATEGORY_NAMES = {"rental"};
	public static final String[] CATEGORY_NAME_STRINGS = {"Rental"};
	
	/* Default thumbnails and images for categories */
	public static final int[] DEFAULT_POI_CATEGORY_PICTURES = {
		R.drawable.default_rental
	};
	
	public static final int[] DEFAULT_POI_CATEGORY_ICONS = {
		R.drawable.icon_rental
	};
	
	
	public static final Integer[] CATEGORY_MARKERS = {
			R.drawable.marker_rental,
	};

	public static final Integer DEFAULT_CATEGORY_ICON = R.drawable.icon_sightseeing;
		
	
	/**
	 * -1 is the starting value of this mutable field.
	 */
	public static int APP_TYPE_ID = -1;
		
}
