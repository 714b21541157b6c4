/*
 * Builds a request body holding exactly one security setting, created from a device id and mode
 * through SecsetModel.initData.
 */
package com.elmetra.qws.model;

import com.elmetra.qws.model.setting.SecsetModel;

public class SecuritysettingParams {
   public SecuritysettingParams(String devid,int mode){
    SecsetModel model=new SecsetModel();
    model.initData(devid, mode);
    secset=new SecsetModel[]{model};
  }
   public SecsetModel[] secset;
}
