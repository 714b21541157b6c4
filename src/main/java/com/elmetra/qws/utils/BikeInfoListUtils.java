/*
 * Supplies a new, empty, mutable ArrayList of bike models on each call.
 */
package com.elmetra.qws.utils;

import com.elmetra.qws.model.bike.BikeInfoModel;

import java.util.ArrayList;
import java.util.List;

public class BikeInfoListUtils {


	public static List<BikeInfoModel> emptyBikeList(List<BikeInfoModel> list) {
		return new ArrayList<BikeInfoModel>();
	}

}
