package com.fentavik.grocery.db;

/**
 * Voice input as the item models take it.
 */
public class Recognizer {

	/**
	 * What was recognized in one utterance: the name and, when heard, price, quantity and units.
	 */
	public static class RecognitionResult {
		public String _name;
		public Float _price;
		public Float _quantity;
		public String _units;
	}
}
