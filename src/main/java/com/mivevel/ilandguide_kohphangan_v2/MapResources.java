package com.mivevel.ilandguide_kohphangan_v2;

/**
 * An empty array means no PNG resources are listed for tile generation.
 */
public class MapResources {
	/*
	 * List of PNG resources used in generating map tiles
	 * 
	 * */
	public final static Integer PNGS[] = {	//List statically
			
	};
			
}
