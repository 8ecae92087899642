package com.norravex.aotu.Util;

/**
 * 计费产品详细数据对象
 */
public class GaeaSdkProductData {
	/**
	 * All fields are public; price is text, while price_amount_micros is an int.
	 */
	public String productId;//产品id
	public String type;//产品类型
	public String price;//价格
	public int price_amount_micros;//额度
	public String price_currency_code;//货币单位
	public String title;//标题
	public String description;//描述

	public String skuDetailsToken;//sku详情token
}
