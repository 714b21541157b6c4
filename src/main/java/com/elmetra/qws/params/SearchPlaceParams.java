/*
 * Query for searching places: a search mode (nearby, area or keyword), place-type codes, sort and
 * radius settings, position, keyword and area code. The constructor sets defaults, init points a
 * nearby search at a city, setType builds the type list, and the is checks read it back.
 */
package com.elmetra.qws.params;

import com.elmetra.qws.model.ServiceCityModel;

import org.json.JSONArray;

public class SearchPlaceParams {
	
	public int searchtype;	//1:周边,2:区域,3:关键字	
	public JSONArray type;	//搜索类型	1、维修站 2、充电桩 3、停车点 4、电动车专卖店
	public int sortby, sorttype, radius;
	public double longi, lati;
	public String searchwd;	//关键字
	public String adcode;

	public static final int SEARCH_AREA = 2,
			SEARCH_DISTANCE = 1,
			SEARCH_KEYWORD = 3;
	
	/**
	 * Starts with sortby 1, sorttype 1 and radius 1000. type stays null until setType runs, and
	 * the is methods need it set.
	 */
	public SearchPlaceParams(){
		sortby = 1;
		sorttype = 1;
		radius = 1000;
	}
	
	/**
	 * Switches to a nearby search centred on the city's coordinates, keeping its adcode.
	 */
	public void init(ServiceCityModel.CityModel city){
		searchtype = SEARCH_DISTANCE;
		this.longi = city.longi;
		this.lati = city.lati;
		this.adcode = city.adcode; 
	}
	
	/**
	 * Builds a fresh array in order 1 to 4. For example, repair and parking give [1,3], and all
	 * false gives an empty array.
	 */
	public void setType(boolean isRepairStation, boolean isChargingStation, boolean isParking, boolean isElectrocarStore){
		type = new JSONArray();
		if(isRepairStation)
			type.put(1);
		if(isChargingStation)
			type.put(2);
		if(isParking)
			type.put(3);
		if(isElectrocarStore)
			type.put(4);
	}

	/**
	 * Tests the array's text form for the digit, which works because every code is a single digit
	 * from 1 to 4.
	 */
	public boolean isRepairStation(){
		return type.toString().contains("1");
	}
	
	public boolean isChargingStation(){
		return type.toString().contains("2");
	}
	
	public boolean isParking(){
		return type.toString().contains("3");
	}
	
	public boolean isElectrocarStore(){
		return type.toString().contains("4");
	}
	
}
