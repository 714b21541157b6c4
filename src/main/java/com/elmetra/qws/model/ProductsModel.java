/*
 * Holds a product list parsed from JSON, where each product carries pricing, service length, an
 * insurance block and a raw JSON extra_option string. The helpers derive values on demand:
 * getExtraoptionModel parses extra_option anew on every call, getAllPrice combines discount, unit
 * price and quantity, and the instance isComprehensive delegates to the static insurance_type
 * check. Members marked @JSONField(serialize = false) are left out of fastjson output, so derived
 * values are not written back as fields.
 */
package com.elmetra.qws.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.elmetra.qws.utils.DecimalUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductsModel {
	public ProductModel[] prods;

	public static class ProductModel implements Serializable {
		private static final long serialVersionUID = -1487884663539586250L;
		public static final String TYPE_THEFTINSURANCE = "1";
		public static final String TYPE_PAINSURANCE = "2";
		public static final String TYPE_TPLINSURANCE = "3";

		public int product_id;
		public String type;
		public String name;
		public String icon;
		public String desc;
		public String picture;
		public String insurance_type;
		public String guaranteeage;
		public Insurance insurance;
		public int service_months;
		public double discount;
		public float price;
		public String extra_option;
		public String detail_url;
		public String action_button;
		public String action_url;

		/**
		 * Builds a new object per call by parsing extra_option with org.json. Absent keys take the
		 * defaults given here, or "" and 0 for original_price, sale_tag and sold_count. If parsing
		 * throws JSONException, a bare ExtraoptionModel comes back whose status is 0 rather than
		 * -1.
		 */
		@JSONField(serialize = false)
		public ExtraoptionModel getExtraoptionModel() {
			try {
				JSONObject extra = new JSONObject(extra_option);
				ExtraoptionModel extraoption = new ExtraoptionModel();
				extraoption.enable = extra.optBoolean("enable", false);
				extraoption.watermark = extra.optString("watermark", null);
				extraoption.status = extra.optInt("status", -1);
				extraoption.recentorderid = extra.optInt("recent_order_id", -1);
				extraoption.selected = extra.optBoolean("selected", false);
				extraoption.original_price = extra.optString("original_price");
				extraoption.sale_tag = extra.optString("sale_tag");
				extraoption.sold_count = extra.optInt("sold_count");
				return extraoption;
			} catch (JSONException e) {
				return new ExtraoptionModel();
			}
		}

		@JSONField(serialize = false)
		public boolean isComprehensive() {
			return isComprehensive(insurance_type);
		}

		/**
		 * Multiplies discount by unit price by count, then passes the product to
		 * DecimalUtils.round with 2; discount 0.8, price 100 and count 3 give 240.0 before
		 * rounding.
		 */
		@JSONField(serialize = false)
		public double getAllPrice(int count) {
			return DecimalUtils.round(discount * price * count, 2);
		}

		/**
		 * Gives whole years when the month count divides by 12, otherwise months: 24 gives "2年",
		 * 18 gives "18个月" and 0 gives "0年".
		 */
		@JSONField(serialize = false)
		public String getServiceMonths() {
			if (service_months % 12 == 0) {
				return (service_months / 12) + "年";
			} else {
				return service_months + "个月";
			}
		}

		public static class ExtraoptionModel implements Serializable {
			public static final int STATUS_NONE = -1;
			public static final int STATUS_NO_BUYED = 0;
			public static final int STATUS_BUYED = 1;
			public static final int STATUS_BUYED_NO_PAY = 2;

			public static final String WATERMARK_BUYED = "1";
			public static final String WATERMARK_BUYED_NO_PAY = "2";
			public boolean enable;
			public String watermark;
			public int status;
			public int recentorderid;
			public boolean selected;
			public String original_price;
			public String sale_tag;
			public int sold_count;
		}

		public static class Insurance implements Serializable {
			public String service_num;
			public String insurer;
			public int insured_amount;

			public static class PackBean {
				private String name;
				private int insured_amount;
				public String getName() {
					return name;
				}
				public void setName(String name) {
					this.name = name;
				}

				public int getInsured_amount() {
					return insured_amount;
				}
				public void setInsured_amount(int insured_amount) {
					this.insured_amount = insured_amount;
				}
			}
			private List<PackBean> pack;

		}

		/**
		 * A type string containing "|" counts as combined cover, so "1|2" is true while "1" and
		 * null are false.
		 */
		@JSONField(serialize = false)
		public static boolean isComprehensive(String insurance_type) {
			return insurance_type != null && insurance_type.contains("|");
		}

		@JSONField(serialize = false)
		public static boolean isTheftInsurance(String insurance_type) {
			return TYPE_THEFTINSURANCE.equals(insurance_type);
		}
	}
}
