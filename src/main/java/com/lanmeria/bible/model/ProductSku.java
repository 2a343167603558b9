/*
 * Pairs a SKU with its price text; the constructor sets both fields exactly as given.
 */
package com.lanmeria.bible.model;

/**
 * A product's store SKU and its cached price (null until the store has given one).
 */
public class ProductSku
{
	public String sku;
	public String price;
	
	public ProductSku(String sku, String price)
	{
		this.sku = sku;
		this.price = price;
	}
}
