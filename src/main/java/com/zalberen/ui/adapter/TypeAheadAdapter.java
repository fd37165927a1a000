/*
 * Supplies suggestion rows for an autocomplete dropdown and turns a chosen suggestion into text
 * for an editor. Each item carries a name, an id and a kind. getSpanned builds a markup string for
 * the item's kind and lets TagParser turn it into styled text followed by a space. convertToSpan
 * returns only a link span whose URI encodes the kind and the id.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.zalberen.R;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.parser.ui.BrandURLSpan;
import com.zalberen.util.parser.ui.YappURLSpan;

public class TypeAheadAdapter extends ArrayAdapter<TypeAheadAdapter.TypeAheadItem>
{
	private int mTextColor;

	public TypeAheadAdapter(Context context)
	{
		// The platform's one-line dropdown row has a TextView at its root, which the cast in
		// getView relies on.
		super(context, android.R.layout.simple_dropdown_item_1line);
		mTextColor = getContext().getResources().getColor(R.color.black);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView textView = (TextView) super.getView(position, convertView, parent);
		textView.setTextColor(mTextColor);
		TypeAheadItem item = getItem(position);
		// The row shows the bare name; the # or @ prefix is added only in getSpanned.
		textView.setText(item.name);
		return textView;
	}

	public Spanned getSpanned(int position)
	{
		SpannableStringBuilder s = null;
		TypeAheadItem item = getItem(position);
		// An item without a kind returns null before the trailing space is appended.
		if (item.type == null) return s;
		switch (item.type)
		{
			case Hashtag:
				// Example: a hashtag item with id 7 and name tag gives <hashtag
				// id="7">#tag</hashtag>. Users, brands and categories use @ instead of #.
				s = TagParser.toSpan(getContext().getResources(), "<hashtag id=" + "\"" + item.id
					+ "\">#" + item.name + "</hashtag>");
				break;
			case User:
				s = TagParser.toSpan(getContext().getResources(), "<user id=" + "\"" + item.id
					+ "\">@" + item.name + "</user>");
				break;
			case Brand:
				s = TagParser.toSpan(getContext().getResources(), "<brand id=" + "\"" + item.id
					+ "\">@" + item.name + "</brand>");
				break;
			case Category:
				s = TagParser.toSpan(getContext().getResources(), "<category id=" + "\"" + item.id
					+ "\">@" + item.name + "</category>");
				break;
		}
		// The trailing space makes the next typed text start after the inserted tag.
		s.append(" ");
		return s;
	}
	
	public Object convertToSpan(int position)
	{
		TypeAheadItem item = getItem(position);
		YappURLSpan span = null;
		switch (item.type)
		{
		case Hashtag:
			span = new YappURLSpan("zalberen://hashtag/" + item.id);
			break;
		case User:
			span = new YappURLSpan("zalberen://user/" + item.id);
			break;
		case Brand:
			span = new BrandURLSpan("zalberen://brand/" + item.id);
			break;
		case Category:
			span = new YappURLSpan("zalberen://category/" + item.id);
			break;
		}
		return span;
	}

	public class TypeAheadItem
	{
		/**
		 * Gson maps these fields to the JSON keys Name, Id and EntityKey. An EntityKey value that
		 * matches no enum constant leaves type null.
		 */
		@SerializedName("Name")
		public String name;

		@SerializedName("Id")
		public long id;

		@SerializedName("EntityKey")
		public TypeAheadType type;
	}

	public enum TypeAheadType
	{
		Hashtag, User, Brand, Category
	}
}
