/*
 * Holds the list of brands delivered together as one object.
 */
package com.elmetra.qws.model.bike;

import java.io.Serializable;
import java.util.List;

public class BrandsInfoModel implements Serializable{

    public List<BrandInfoModel> brands;
}
