package com.fentavik.grocery.db;

import android.text.TextUtils;

import com.fentavik.grocery.models.AbsItemModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.UnitsModel;
import com.fentavik.grocery.ui.FormatHelper;

import java.text.NumberFormat;

/**
 * The quantity and price texts of an item row and of a shared list line.
 */
public class DetailsFormatter {

	public String _name = "";
	public String _details = "";
	public String _units = "";
	public float _quantity = 0;
	public float _price = 0;

	public void populate(DataSet ds) {
		_name = ds.getField("name");
		_details = ds.getField("details");
		_units = ds.getField("units");
		_quantity = ds.getFieldFloat("quantity");
		_price = ds instanceof AbsItemModel ? ((AbsItemModel) ds).getEffectivePrice() : ds.getFieldFloat("price");
	}

	/**
	 * "2 lb"; empty when there is no quantity or it is one of the default units ("1 ea").
	 */
	public String formatQtySection() {
		if (_quantity == 0) {
			return "";
		}
		String units = UnitsModel.getNormalized(_units);
		boolean defaultUnits = TextUtils.isEmpty(units) || TextUtils.equals(units, UnitsModel.getEach());
		if (_quantity == 1 && defaultUnits) {
			return "";
		}
		return FormatHelper.formatFloat(_quantity) + (TextUtils.isEmpty(units) ? "" : " " + units);
	}

	public String formatPriceSection() {
		return formatCurrency(_price);
	}

	/**
	 * "Milk (2%), 2 gal, $6.50"
	 */
	public String getShareRow() {
		String row = BaseModel.concatFullname(_name, _details);
		String qty = formatQtySection();
		String price = formatPriceSection();
		if (!TextUtils.isEmpty(qty)) {
			row += ", " + qty;
		}
		if (!TextUtils.isEmpty(price)) {
			row += ", " + price;
		}
		return row;
	}

	/**
	 * The amount in the current locale's currency; empty for no amount.
	 */
	public static String formatCurrency(float value) {
		if (FormatHelper.roundMoney(value) == 0) {
			return "";
		}
		return NumberFormat.getCurrencyInstance().format(FormatHelper.roundMoney(value));
	}
}
