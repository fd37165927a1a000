package com.zalberen.io;

import com.zalberen.io.model.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide broadcaster. Listeners are called synchronously on the dispatching thread, in
 * registration order.
 */
public class EventBroadCastManager {

	public enum EventType {
		New,
		Update,
		Delete,
		Follow
	}
	
	public interface EventListener {
		public void onEventBroadcast(EventType eventType, FeedItem item);
	}
	
	private static EventBroadCastManager sInstance;
	private List<EventListener> mEventListeners;
	
	private EventBroadCastManager() {
		mEventListeners = new ArrayList<EventBroadCastManager.EventListener>();
	}
	
	public static EventBroadCastManager getInstance() {
		if(sInstance == null) {
			sInstance = new EventBroadCastManager();
		}
		return sInstance;
	}
	
	/**
	 * Duplicates are detected with equals(), so a listener registered twice is still notified only
	 * once.
	 */
	public void registerEventListener(EventListener listener) {
		if(!mEventListeners.contains(listener)) {
			mEventListeners.add(listener);
		}
	}
	
	public void unRegisterEventListener(EventListener listener) {
		mEventListeners.remove(listener);
	}
	
	public void dispatchUpdate(final FeedItem item) {
		dispatch(EventType.Update, item);
	}
	
	public void dispatchDelete(final FeedItem item) {
		dispatch(EventType.Delete, item);
	}
	
	/**
	 * Every registered listener gets the same type and item. An empty list makes this a no-op.
	 * A listener may unregister while it is told (a detail screen closing on Delete).
	 */
	public void dispatch(EventType type, FeedItem item) {
		for(EventListener listener : new ArrayList<EventListener>(mEventListeners)) {
			listener.onEventBroadcast(type, item);
		}
	}
}
