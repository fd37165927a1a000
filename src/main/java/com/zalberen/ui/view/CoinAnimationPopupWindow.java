package com.zalberen.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zalberen.R;
import com.zalberen.util.ViewUtils;

/**
 * One-shot popup that plays a frame animation with a sound and dismisses itself when the animation
 * ends.
 */
public class CoinAnimationPopupWindow extends PopupWindow implements AnimationView.AnimationListener {

	private AnimationView contentView;
	private int mHeight;
	private int mVerticalOffset = 0;
	private Context mContext;
	protected int soundId;
	protected boolean loaded;
	private SoundPool soundPool;
	private float volume;

	/**
	 * Creates a popup window playing a frame animation together with a sound.
	 * 
	 * @param context
	 * @param sound
	 *            the raw resource of the sound to play
	 * @param animationName
	 *            the drawable name prefix of the animation frames
	 * @param frameCount
	 *            the number of animation frames
	 */
	public CoinAnimationPopupWindow(Context context, int sound, String animationName, int frameCount) {
		super(context);
		mContext = context;
		final AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Playback volume is the current music volume as a fraction of the maximum, e.g. 7 of 15
		// gives about 0.47.
		volume = actualVolume / maxVolume;
		// Every window gets its own SoundPool, released when the animation ends. The sound plays as
		// soon as it finishes loading.
		if (soundPool == null) {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					loaded = true;
					soundId = sampleId;
					soundPool.play(soundId, volume, volume, 1, 0, 1f);
				}
			});
			soundPool.load(mContext, sound, 1);
		}

		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		contentView = new AnimationView(context);
		contentView.setAnimationListener(this);
		contentView.setAnimationResource(animationName, frameCount, 1);

		// The first frame is drawable "<animationName>0", so the popup can be measured with it
		// before showing.
		int firstFrameResId = mContext.getResources().getIdentifier(animationName + "0", "drawable", mContext.getPackageName());
		contentView.setImageResource(firstFrameResId);
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		mHeight = contentView.getMeasuredHeight();
		setContentView(contentView);
		setBackgroundDrawable(null);
	}

	/**
	 * after calling this method calling startAnimation will show the animation
	 * 
	 * @param anchor
	 *            the view on which to pin the popup window
	 */
	@Override
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
	}

	private void showAt(View anchor) {
		showAtLocation(anchor, Gravity.CENTER, 0, 0);
		contentView.startAnimation();
		// The sound is played only if it has already loaded. Otherwise the load listener plays it,
		// so it plays once either way.
		if (loaded) {
			soundPool.play(soundId, volume, volume, 1, 0, 1f);
		}
	}

	public void show(View view) {
		// The view must have a parent View, since it is cast to get the parent's height.
		int parentHeight = ((View) view.getParent()).getHeight();
		int viewHeight = view.getHeight();
		int remainingHeight = parentHeight - viewHeight;
		// When the space under the view (parent height minus view height) is less than the popup
		// height, the popup is moved up by the shortfall plus 16dp. For example 100px of room and
		// a 300px popup gives an offset of -200 minus 16dp.
		if (remainingHeight < mHeight) {
			// not enough room below the view, shift the popup upwards
			mVerticalOffset = remainingHeight - mHeight - ViewUtils.toPixels(16, mContext);
		} else {
			mVerticalOffset = 0;
		}

		showAsDropDown(view, 0, mVerticalOffset);
		contentView.startAnimation();
		if (loaded) {
			soundPool.play(soundId, volume, volume, 1, 0, 1f);
		}
	}

	/**
	 * sets the vertical offset for the popup
	 * 
	 * @param offset
	 *            the vertical offset for the popup
	 */
	public void setVerticalOffset(int offset) {
		mVerticalOffset = offset;
	}
	
	public int getMeasuredHeight(){
		return mHeight;
	}

	/**
	 * called with true will set the background to transparent and the popup to
	 * dismiss on a touch outside of it
	 * 
	 * @param needsDismiss
	 */
	public void setDismissOnTouchOutside(boolean needsDismiss) {
		if (needsDismiss) {
			// A non-null background drawable is set so that outside touches get delivered to the
			// popup.
			setBackgroundDrawable(new BitmapDrawable(mContext.getResources()));
			setTouchable(true);
			setFocusable(true);
			setOutsideTouchable(true);
			setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						contentView.stopAnimation();
						dismiss();
						handled = true;
					}
					return handled;
				}
			});
		} else {
			setTouchInterceptor(null);
		}
	}

	@Override
	public void animationEnded() {
		dismiss();
		soundPool.release();
	}
	
	public static void showSingleCoin(View view){
		CoinAnimationPopupWindow window = new CoinAnimationPopupWindow(view.getContext(), R.raw.single_coin,
                "single_coin_", 31);
        window.show(view);
	}
	
	public static void showSingleCoinAt(View view) {
		CoinAnimationPopupWindow window = new CoinAnimationPopupWindow(view.getContext(), R.raw.single_coin,
                "single_coin_", 31);
        window.showAt(view);
	}
	
	public static void showCoinExplosion(View view) {
		CoinAnimationPopupWindow window = new CoinAnimationPopupWindow(view.getContext(), R.raw.multiple_coin,
                "coin_explosion_ready_", 42);
        window.showAt(view);
	}
}
