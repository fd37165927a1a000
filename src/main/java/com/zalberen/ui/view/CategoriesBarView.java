/*
 * A horizontally scrolling bar of category icons that the user toggles on and off. The constructor
 * starts paging through the category service, 20 at a time. Each response appends to mCategories
 * and requests the next page until it gets a short or empty page. Then one icon is built per
 * category and the user's categories are marked. bind supplies the user, and marking happens in
 * whichever of bind and the last page arrives second. getSelectedCategories reads the choice back
 * from the icons' selected state.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.FeedResponse;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.CategoryService;
import com.zalberen.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoriesBarView extends LinearLayout{
    private LinearLayout categoriesContainer;
    private HorizontalScrollView horizontalScrollView;
    private List<Category> mCategories;
    private User mUser;
    /**
     * Request paging data. It is replaced by the server's paging data after each response, so the
     * next request continues from there.
     */
    private JsonObject mPagingData;
    private View leftArrow, rightArrow;
    /**
     * Scroll step in pixels, taken lazily from the first icon's width.
     */
    protected int dx;
    
    /**
     * Told whenever an icon's selection flips; it may be null.
     */
    private ViewsEventHandler handler;

    public CategoriesBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.profile_edit_category_bar, this, true);
        
        // The first request asks for page 1 of 20 items in the Next direction.
        mPagingData = new JsonObject();
        mPagingData.addProperty("Count", 20);
        mPagingData.addProperty("Direction", FeedResponse.PagingDirection.Next.ordinal());
        mPagingData.addProperty("Page", 1);
        
        categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
        leftArrow = findViewById(R.id.arrowLeft);
        rightArrow = findViewById(R.id.arrowRight);
        
        leftArrow.setOnClickListener(mArrowClickListener);
        rightArrow.setOnClickListener(mArrowClickListener);
        
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        
        // Null marks that no page has arrived yet, so the first response assigns its list instead
        // of appending to it.
        mCategories = null;
        // Loading starts as soon as the view is created, which may be before bind.
        CategoryService.getCategories(mPagingData, listener, errorListener);
    }
    
    /**
     * Each tap flips the icon's selected state. That state is what getSelectedCategories reads
     * back.
     */
    private OnClickListener mCategoryClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            view.setSelected(!view.isSelected());
            if (handler != null) {
                handler.onSelectedEvent();
            }
        }
    };
    
    private OnClickListener mArrowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The right arrow scrolls forward and the left arrow scrolls back.
            int direction = 1;
            if (view == leftArrow) {
                direction = -1;
            }

            // The width is read only while dx is 0. If no icon exists or it has no width yet, dx
            // stays 0, that tap scrolls nothing, and the next tap tries again.
            if (dx == 0) {
                View v = categoriesContainer.getChildAt(0);
                if (v != null) {
                    dx = v.getWidth();
                }
            }
            // Scrolls by one icon width, margins excluded; e.g. a 45 dp icon that is 135 px wide
            // moves the bar 135 px per tap.
            horizontalScrollView.scrollBy(dx * direction, 0);
        }
    };

    private Response.Listener<ZalberenResponse<PagingDataResponse<Category>>> listener = new Response.Listener<ZalberenResponse<PagingDataResponse<Category>>>() {
        @Override
        public void onResponse(ZalberenResponse<PagingDataResponse<Category>> result) {
            
            // The server's paging data, including its Count, is used both for the stop test below
            // and for the next request.
            mPagingData = result.response.data.pagingData.getAsJsonObject();
            if (mCategories == null){
            	mCategories = result.response.data.list;
            } else if (result.response.data.list != null) {
            	mCategories.addAll(result.response.data.list);
            }
            
            // A null list or a page shorter than Count is taken to mean the last page. Otherwise
            // the next page is requested. A null list on the very first response leaves
            // mCategories null.
            if(result.response.data.list == null || result.response.data.list.size() < mPagingData.get("Count").getAsInt()){
                //loaded all categories
                populateData();
                // Marks the user's categories if bind has already run; otherwise bind does it
                // later.
                setSelectedCategories();
            }else{
                CategoryService.getCategories(mPagingData, listener, errorListener);
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Errors go to the shared handler. Icons are built only once the last page arrives.
            new BaseErrorHandler(getContext()).onErrorResponse(error);
        }
        
    };
    
    /**
     * Icons are added in the same order as mCategories, so child index j matches category j, and
     * setSelectedCategories depends on that.
     */
    private void populateData(){
        // Clears earlier icons so a rebuild does not add duplicates.
        categoriesContainer.removeAllViews();
        
        int margin = ViewUtils.toPixels(5, getContext());
        // Each icon is 45 x 45 dp with a 5 dp margin on every side; all icons share this one
        // params object.
        LinearLayout.LayoutParams params = new LayoutParams(ViewUtils.toPixels(45, getContext()), ViewUtils.toPixels(45, getContext()));
        params.bottomMargin = margin;
        params.topMargin = margin;
        params.rightMargin = margin;
        params.leftMargin = margin;
        
        if (mCategories != null) {
	        for (int i = 0; i < mCategories.size(); i++) {
	            ImageView img = new ImageView(getContext());
	            img.setLayoutParams(params);
	            // The tag carries the category back out in getSelectedCategories.
	            img.setTag(mCategories.get(i));
	            categoriesContainer.addView(img);
	            img.setBackgroundResource(R.drawable.category_background);
	            YappImageLoader.getInstance().loadImage(mCategories.get(i).thumbnail, img);
	            img.setOnClickListener(mCategoryClickListener);
	        }
        }
    }
    
    /**
     * May be called before or after the categories finish loading; marking is applied by whichever
     * comes second.
     */
    public void bind(User user) {
    	mUser = user;
    	setSelectedCategories();
    }
    
    /**
     * Walks the icons in order and returns the categories of the selected ones. The array is empty
     * when nothing is selected or nothing has loaded.
     */
    public Category[] getSelectedCategories() {
    	ArrayList<Category> catList = new ArrayList<Category>();
    	for (int i = 0; i < categoriesContainer.getChildCount(); i++) {
    		View view = categoriesContainer.getChildAt(i);
    		if (view.isSelected()) {
    			Category category = (Category)view.getTag();
    			catList.add(category);
    		}
    	}
    	
    	Category[] catArray = new Category[catList.size()];
    	catArray = catList.toArray(catArray);
    	return catArray;
    }
    
    
    
    /**
     * Icons are only ever set selected, never cleared. Matching is by id, and mUser.categories
     * must be non-null.
     */
    private void setSelectedCategories() {
    	if (mCategories != null && mUser != null) {
	    	for (int i = 0; i < mUser.categories.length; i++) {
	    		for (int j = 0; j < mCategories.size(); j++) {
	    			// Index j is valid as a child index because populateData added the icons in
	    			// mCategories order.
	    			if (mCategories.get(j).id == mUser.categories[i].id) {
	    				categoriesContainer.getChildAt(j).setSelected(true);
	    			}
	    		}
	    	}
    	}
    }
    
    public void setHandler(ViewsEventHandler handler) {
        this.handler = handler;
    }
    
}
