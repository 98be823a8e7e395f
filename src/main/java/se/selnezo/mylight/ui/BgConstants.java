/*
 * Holds the intent action strings that the background service's onStartCommand dispatches on, and
 * the id of its single foreground notification.
 */
package se.selnezo.mylight.ui;

class BgConstants {
	public interface ACTION {
		public static String START_FOREGROUND_ACTION = "se.selnezo.mylight.backgroundservice.action.startforeground";
		public static String STOP_FOREGROUND_ACTION = "se.selnezo.mylight.backgroundservice.action.stopforeground";
		public static String TOGGLE_AUTO_CONNECTING_ACTION = "se.selnezo.mylight.backgroundservice.action.toggleautoconnecting";
		public static String DISCONNECT_ACTION = "se.selnezo.mylight.backgroundservice.action.disconnect";
	}
    
    public interface NOTIFICATION_ID {
    	/**
    	 * startForeground and every later notify share this id, so each update replaces the one
    	 * notification.
    	 */
    	public static int FOREGROUND_SERVICE = 101;
	}
}
