/*
 * Shows an Ad as a feed card. The constructor inflates the layout, sizes the ad image to the
 * screen and installs the click listener. populateFields fills the image and name from mDataModel,
 * and release cancels the image load and clears the bitmap. A click opens the ad's link with
 * ACTION_VIEW, and does nothing while the bound model is not an Ad.
 */
package com.zalberen.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Ad;
import com.zalberen.io.model.FeedType;
import com.zalberen.util.ViewUtils;

public class AdSliver extends Sliver {

	private ImageView adImageView;
	
	public AdSliver(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.card_selector_3d);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sliver_ad, this, true);

		adImageView = (ImageView) findViewById(R.id.adImageView);
        titleNameView = (TextView) findViewById(R.id.titleTextView);
        
        // The context must be an Activity, or this cast throws. The image spans the display width
        // minus 10dp on each side: for example, 1080px at 3x density gives 1080 - 30*2 = 1020px
        // wide, and 1020*125/320 = 398px high after integer division.
        int width = ViewUtils.getDisplayWidth((Activity) getContext());
        int adWidth = width - ViewUtils.toPixels(10, getContext()) * 2;
        
        // keep the ad image at a 320x125 aspect ratio
        int adHeight  = adWidth*125/320;
        
        ViewGroup.LayoutParams lp = adImageView.getLayoutParams();
        lp.width = adWidth;
        lp.height = adHeight;
        adImageView.setLayoutParams(lp);        
        
        setOnClickListener(adClickListener);
	}
	
	
    @Override
    public void populateFields() {
    	// Sliver.bind sets the generic listener first; the ad keeps its own.
    	setOnClickListener(adClickListener);
    	if(mDataModel instanceof Ad) {
    		Ad dataModel = (Ad) mDataModel;   		
    		YappImageLoader.getInstance().loadImage(dataModel.image, adImageView);
    		titleNameView.setText(dataModel.name);
    	}
    }
    @Override
    public FeedType getType() {
    	return FeedType.Ad;
    }
    
    private View.OnClickListener adClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(mDataModel instanceof Ad) {
				Ad dataModel = (Ad) mDataModel;
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dataModel.link)));
				
			}	
		}
	};


	@Override
	public void release() {
		super.release();
		YappImageLoader.getInstance().cancelRequest(adImageView);
		// Clearing the bitmap stops the released card from still showing this ad's image.
		adImageView.setImageBitmap(null);
	}
}
