/*
 * Backs the brand popup's list with a plain in-memory list. setBrandList replaces the list and
 * notifies the list view, and getView inflates a search_item row once per view and fills in its
 * text and image on every call.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Brand;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the brands a post names, for the card's brand popup: the brand's image and name.
 */
public class BrandPopupAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private List<Brand> mBrands = new ArrayList<Brand>();

	public BrandPopupAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setBrandList(List<Brand> brands) {
		// Null becomes an empty list, so getCount returns 0 rather than throwing. The list passed
		// in is stored as it is, not copied.
		mBrands = brands == null ? new ArrayList<Brand>() : brands;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mBrands.size();
	}

	@Override
	public Brand getItem(int position) {
		return mBrands.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mBrands.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_item, parent, false);
		}
		Brand brand = getItem(position);
		((TextView) convertView.findViewById(R.id.item_textview)).setText(brand.brandName);
		// The image is loaded on every bind, so a recycled row shows the image of its current
		// brand.
		YappImageLoader.getInstance().loadImage(brand.image, (ImageView) convertView.findViewById(R.id.item_imageview));
		return convertView;
	}
}
