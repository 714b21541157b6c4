/*
 * Orders BikeInfoModel objects by ascending bike_seq and breaks ties by ascending created_time,
 * behind a raw Comparator that casts both arguments.
 */
package com.elmetra.qws.utils;

import com.elmetra.qws.model.bike.BikeInfoModel;

import java.util.Comparator;

public class BikeInfoComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareBikeInfo((BikeInfoModel) lhs, (BikeInfoModel) rhs);
	}

	public int compareBikeInfo(BikeInfoModel lhs, BikeInfoModel rhs) {
		// 如果序号相同，比较时间
		if (lhs.bike_seq == rhs.bike_seq) {
			// Equal sequence numbers fall back to the creation-time difference, converted from
			// long to int.
			return (int) (lhs.created_time - rhs.created_time);
		}
		return lhs.bike_seq - rhs.bike_seq;
	}

}
