package com.elmetra.qws.model;

public class ProductInfosModel {
    public ProductInfoModel[] product;

    /**
     * Only the first product is used; returns null when the array is null or empty.
     */
    public ProductInfoModel getProductInfoModel() {
        if (product == null || product.length == 0) return null;
        return product[0];
    }

    /**
     * servicemonths (int): 服务月份
     * price (float): 原价
     * discount (float): 折扣价
     * productid (int): 产品id
     * name (string): 名字
     * type (string): 产品类型
     * desc (string): 描述
     * insurancetype (string): 保险类型
     */
    public static class ProductInfoModel {

        /**
         * Field names are the parsed keys listed above, so renaming them breaks parsing.
         */
        public int servicemonths;
        public float price;
        public float discount;
        public int productid;
        public String name;
        public String type;
        public String desc;
        public String insurancetype;
        public InsuranceModel insurance;
    }

    /**
     * insuredamount(int):保险金额
     * servicenum(string): 服务编号
     */
    public static class InsuranceModel {

        public int insuredamount;
        public String servicenum;
        public String insurer;

    }
}
