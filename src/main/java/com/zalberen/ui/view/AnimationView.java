/*
 * Plays a frame-by-frame animation from drawables named prefix0, prefix1 and so on.
 * setAnimationResource must run first, because it resolves the frame ids and the delay between
 * frames. startAnimation launches a background thread that sleeps for that delay and posts
 * nextFrame to the UI thread. onDraw counts draws in mCount and, once the count reaches the frame
 * total, hides the view and stops the loop. When the loop ends, the listener is told on the UI
 * thread, which requires the context to be an Activity.
 */
package com.zalberen.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class AnimationView extends ImageView {

	private Context mContext;
	private int interval;
	private RefreshHandler mRefreshHandler;
	private Thread mRefreshThread;
	private ArrayList<Integer> resIdList;
	private String mPrefix;
	private int totalFrameCount;
	private int mCount;
	private AnimationListener animationListener;
	public AnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AnimationView(Context context) {
		super(context);
		init(context);
	}
	private void init(Context context) {
		this.mContext = context;
		resIdList = new ArrayList<Integer>();
		mRefreshHandler = new RefreshHandler(this);
	}

	public void setAnimationResource(String resourceNamePrefix,
			int frameCount, float duration) {
		this.mPrefix = resourceNamePrefix;
		this.totalFrameCount = frameCount;
		// Delay in milliseconds per frame: for example, 30 frames over 1.5 seconds gives
		// 1000*1.5/30 = 50ms.
		this.interval = (int) (1000 * duration / frameCount);
		Resources res = mContext.getResources();
		for (int index = 0; index < frameCount; ++index) {
			String key = mPrefix + index;
			int resId = res.getIdentifier(key, "drawable",
					mContext.getPackageName());
			resIdList.add(resId);
		}
	}

	public void startAnimation() {
		mCount = 0;
		mRefreshThread = new Thread(mRefreshHandler);
		mRefreshHandler.setRunning(true);
		mRefreshThread.start();

	}

	/**
	 * Only clears the flag. The thread finishes its current sleep, shows one more frame and then
	 * notifies the listener.
	 */
	public void stopAnimation() {
		mRefreshHandler.setRunning(false);
	}
	
	public void setAnimationListener(AnimationListener listener) {
		this.animationListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Every draw advances the count, so mCount also serves as the index of the next frame to
		// show.
		mCount++;
		if (mCount >= totalFrameCount) {
			setVisibility(GONE);
			mRefreshHandler.setRunning(false);
		}
	}

	public void nextFrame() {
		// Posted because this is called from the timer thread, not the UI thread; setting the frame
		// redraws the view.
		post(new Runnable() {
			@Override
			public void run() {
				if (mCount < totalFrameCount) {
					setImageResource(resIdList.get(mCount));
				}
			}
		});
	}

	class RefreshHandler implements Runnable {
		private AnimationView mView;
		/**
		 * Volatile because the UI thread writes it while the timer thread reads it.
		 */
		private volatile boolean mRun;

		public RefreshHandler(AnimationView animationView) {
			mView = animationView;
			mRun = false;
		}

		public void setRunning(boolean run) {
			mRun = run;
		}

		@Override
		public void run() {
			while (mRun) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
				mView.nextFrame();
			}
			if(animationListener != null) {
				Activity activity = (Activity) mView.getContext();
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						animationListener.animationEnded();
						
					}
				});
			}
		}
	}

	
	public interface AnimationListener{
		void animationEnded();
	}

}
