/*
 * Central holder of SharedPreferences key names, fixed defaults and intervals, screen and action
 * labels, and the server endpoint URLs the app calls. Most members are compile-time constants, but
 * BASE_SERVER_URL, TEST_BASE_SERVER_URL and FILTERS_ENABLED are mutable statics. Every endpoint
 * getter appends its path to BASE_SERVER_URL at call time, so changing the base redirects every
 * later call. A private flag with a static getter and setter tracks shout-upload state for the
 * whole process.
 */
package it.quanoto.app.utils;

public class Constants {
	//costanti per SharedPreferences
	public static final String SHARED_PREFS = "shared_preferences";
	public static final String SP_BIRTHDAY = "birthday";
	public static final String SP_EMAIL = "email";
	public static final String SP_ORIGINAL_ID = "original_id";
	public static final String SP_AGE = "age";
	public static final String SP_USER_ID = "user_id";
	public static final String SP_SEX = "sex";
	public static final String SP_ACCESS_COUNT = "access_count";
	public static final String SP_USERNAME = "username";
	public static final String SP_FIRST_START = "first_start";
	public static final String SP_FILTERS = "filters";
	public static final String SP_FILTERS_SAVED = "filtersSaved";
	/**
	 * Key values need not match the constant names, and here they are Italian words. Only the
	 * string value is stored, so the values must stay unchanged even if the constants are renamed.
	 */
	public static final String SP_SEX_SITUATION = "situazione";
	public static final String SP_SEX_ORIENTATION = "orientamento";
	public static final String SP_NATIONALITY = "nationality";
	public static final String SP_APP_CLOSE_TIME = "app_close_time";
	public static final String SP_APP_ACTIVE = "app_active";
	public static final String SP_LAST_LAT = "last_lat";
	public static final String SP_LAST_LON = "last_lon";
	public static final String SP_LAST_UPDATE_GROUP = "last_update_group_";
	public static final String SP_FAKE_ENABLED = "fake_enabled";
	public static final String SP_CURRENT_FLOCK = "current_flock";
	public static final String SP_CURRENT_GROUP = "current_group";
	public static final String SP_NOTIF_MEX_COUNT = "notification_count";
	public static final String SP_NOTIF_DRIN_COUNT = "notification_drin_count";
	public static final String SP_NOTIF_FLOCK_COUNT = "notification_flock_count";
	public static final String SP_OLD_SHOUT_ID = "old_shout_id";
	public static final String SP_ALL_NOTIFICATION_LIST = "all_notification_list";
	public static final String SP_LAST_MAP_TYPE = "last_map_type";
	public static final String SP_LAST_SENDING_TIME = "last_sending_time";
	public static final String SP_TELEFONO = "telefono";
	public static final String SP_ADDRESSBOOK_OK = "addressbook_ok";
	public static final String SP_NOTIF_GROUP_ID = "notification_group_id";
	public static final String SP_NOTIF_GROUPS = "notification_groups";
	public static final String SP_NOTIF_FLOCK_ACTIVE = "notification_flock_active";
	public static final String SP_NOTIF_CHAT_ACTIVE = "notification_chat_active";
	public static final String SP_NOTIF_SHOUT_ACTIVE = "notification_shout_active";
	public static final String SP_NOTIF_MY_SHOUT_ACTIVE = "notification_myshout_active";
	public static final String SP_NOTIF_ACTIVE_ = "notification_group_active";
	public static final String SP_WAIT_CODE = "wait_code";
	public static final String SP_LAST_POSITION_TIME = "last_position_time";
	public static final String SP_HOME_LAT = "home_lat";
	public static final String SP_HOME_LON = "home_lon";
	public static final String SP_ACCOUNT_COMPLETED = "account_completed";
	public static final String SP_BASE_URL = "base_url";
	public static final String SP_SEND_POSITION_SEQUENCE = "send_pos_sequence";
	public static final String SP_SHOW_FLOCK_HINT = "show_flock_hint";
	public static final String SP_VERSION_1_1 = "version1.1";
	public static final String SP_VERSION_1_2 = "version1.2";
	public static final String SP_VERSION_1_3 = "version1.3";
	public static final String SP_VERSION_2 = "version2";
	//Valori di defaults
	public static final String DEFAULT_GUEST_ID = "guest_demo_id";
	public static final String SET_POSITION_CONTENT_TYPE = "application/json";
	public static final String SET_POSITION_OK = "ok";
	public static final int TIMEOUT = 20000; //20s
	public static final int DISTANCE = 100; // distanza in metri di default
	public static final int SHOUT_DISTANCE = 100; // distanza filtro Shout
	public static final int FRIEND_POSITION_CACHE_PERIOD = 30000; //30s
	public static final int SHOUT_DURATION = 120; //120 minuti
	/**
	 * Fixed-width pattern with a literal T and Z. TopShoutAdapter parses with it in GMT and
	 * compares formatted strings lexicographically. That comparison only orders correctly while
	 * every field stays zero-padded and ordered from year to millisecond.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * Equals 2 × 1024 × 1024 bytes.
	 */
	public static final int MAX_BYTE_COUNT = 2097152; //2Mb
	public static final String GEOCODE_URL = "http://maps.googleapis.com/maps/api/geocode/json?language=";
	public static final String TUTORIAL_URL = "http://www.service.example/tutorial-mobile/";
	/**
	 * These products are evaluated in int: 30 × 60 × 1000 = 1,800,000 ms, and the 16-minute period
	 * is 960,000 ms. Both are far below the int limit.
	 */
	public static final int UPDATE_POSITION_MAX_INTERVAL = 30 * 60 * 1000; // 30'
	public static final int UPDATE_POSITION_PERIOD = 16 * 60 * 1000; // 16'
	public static final int UPDATE_POSITION_FIRST_INTERVAL = 30 * 60 * 1000; // 30'
	/**
	 * The screen and action names below are free-form labels that mix single words and phrases
	 * with spaces. Nothing in this class validates or maps them.
	 */
	public static final String HOME_SCREEN = "HOME";
	public static final String PROFILO_SCREEN = "PROFILO";
	public static final String INFO_SCREEN = "INFO";
	public static final String SOCIAL_SCREEN = "SOCIAL";
	public static final String NOTIFICHE_SCREEN = "NOTIFICHE";
	public static final String CONDIVISIONE_SCREEN = "CONDIVISIONE";
	public static final String DETTAGLIO_EVENTO_SCREEN = "Dettaglio HOTSPOT";
	public static final String DETTAGLIO_SHOUT_SCREEN = "Dettaglio SHOUT";
	public static final String LISTA_SHOUT_SCREEN = "Lista SHOUT da MENU";
	public static final String LISTA_EVENTI_SCREEN = "Lista HOTSPOT da MENU";
	public static final String INVIO_SHOUT_SCREEN = "Invio SHOUT";
	public static final String CHAT_FLOCK_SCREEN = "CHAT DI FLOCK";
	public static final String ACTION_BOOST = "Boost";
	public static final String ACTION_SHOUT = "Shout";
	public static final String ACTION_CHAT = "Chat di Flock";
	public static final String ACTION_COMMENTO_SHOUT = "Commento Shout";
	public static final String ACTION_COMMENTO_EVENTO = "Commento HotSpot";
	public static final String ACTION_SHUT_UP = "Shut up";
	public static final String ACTION_CHECKIN = "Checkin";
	public static final String ACTION_AGGIORNAMENTO = "Aggiornamento Profilo";
	public static final String CATEGORIA_ACTION = "Azione";
	/**
	 * GET_BASE_PATH is computed from this host once, at class initialization. Being final, it
	 * ignores any later change to BASE_SERVER_URL.
	 */
	public static final String FIRST_SERVER_URL = "http://api.service.example";
	public static final String GET_BASE_PATH = FIRST_SERVER_URL + "/getBaseUrl";
	
	/**
	 * Mutable at runtime; any code may set it, and readers see whatever value was last assigned.
	 */
	public static boolean FILTERS_ENABLED = false;
	/**
	 * Mutable base for every endpoint getter below. Assigning a new value, for example
	 * TEST_BASE_SERVER_URL, redirects all later URL builds.
	 */
	public static String BASE_SERVER_URL = "https://backend.example";
	/**
	 * Only an alternative value; no getter in this class reads it.
	 */
	public static String TEST_BASE_SERVER_URL = "https://backend-test.example";
	
	/**
	 * Each getter concatenates on every call instead of caching, which is what lets a runtime
	 * change of BASE_SERVER_URL take effect. The result has no trailing slash unless the path adds
	 * one.
	 */
	public static String getSET_POSITION_URL(){
		return BASE_SERVER_URL + "/setPosition";
	}
	
	public static String getGET_FLOCKS_URL(){
		return BASE_SERVER_URL + "/getFlocks";
	}
	
	public static String getGET_SHOUTS_URL(){
		return BASE_SERVER_URL + "/getShouts";
	}
	
	public static String getGET_SHOUTS_NEW_URL(){
		// A different path from getGET_SHOUTS_URL, so the two getters return different endpoints
		// rather than aliases.
		return BASE_SERVER_URL + "/getShouts2";
	}
	
	public static String getGET_EVENTS_URL(){
		return BASE_SERVER_URL + "/getEvents";
	}
	
	public static String getGET_MY_EVENTS_URL(){
		return BASE_SERVER_URL + "/getMyEvents";
	}
	
	public static String getGET_FILTERS_URL(){
		return BASE_SERVER_URL + "/getFlocksFiltered";
	}
	
	public static String getSEND_SHOUT_URL(){
		return BASE_SERVER_URL + "/addShout";
	}
	
	public static String getADD_POLL_URL(){
		return BASE_SERVER_URL + "/addPoll";
	}
	
	public static String getCHECKIN_EVENT_URL(){
		return BASE_SERVER_URL + "/checkinEvent";
	}
	
	public static String getGET_PEOPLE_IN_EVENT_URL(){
		return BASE_SERVER_URL + "/getPeopleinEvent";
	}
	
	public static String getADD_ADDRESSBOOK_URL(){
		return BASE_SERVER_URL + "/addAddressBook";
	}
	
	public static String getGET_ADDRESSBOOK_FRIENDS_URL(){
		return BASE_SERVER_URL + "/getAddressBookFriends";
	}
	
	public static String getLOGIN_URL(){
		return BASE_SERVER_URL + "/login";
	}
	
	public static String getADD_USER_URL(){
		return BASE_SERVER_URL + "/addUser";
	}
	
	/**
	 * Ends with a slash, so callers can append an identifier directly; getUPDATE_USER_URL does the
	 * same.
	 */
	public static String getUSER_DETAILS_URL(){
		return BASE_SERVER_URL + "/getuserDetails/";
	}
	
	public static String getUPDATE_USER_URL(){
		return BASE_SERVER_URL + "/updUser/";
	}
	
	public static String getUPLOAD_USER_IMAGE_URL(){
		return BASE_SERVER_URL + "/uploadUserImage";
	}
	
	public static String getADD_FRIEND_GROUP_URL(){
		return BASE_SERVER_URL + "/addFriendsGroup";
	}
	
	public static String getGET_FRIEND_GROUPS_URL(){
		return BASE_SERVER_URL + "/getFriendsGroups";
	}
	
	public static String getUPLOAD_GROUP_IMAGE_URL(){
		return BASE_SERVER_URL + "/uploadGroupImage";
	}
	
	public static String getUPLOAD_SHOUT_IMAGE_URL(){
		return BASE_SERVER_URL + "/uploadShoutImage";
	}
	
	public static String getGET_LAST_GROUP_LOCATION_URL(){
		return BASE_SERVER_URL + "/getLastLocationofGroup";
	}
	
	public static String getADD_FRIEND_TO_FRIENDGROUP_URL(){
		return BASE_SERVER_URL + "/addFriendToFriendsGroup";
	}
	
	public static String getREMOVE_FROM_GROUP_URL(){
		return BASE_SERVER_URL + "/removeMeFromGroup";
	}
	
	public static String getGROUP_SET_VISIBILITY_URL(){
		return BASE_SERVER_URL + "/groupSetVisibility";
	}
	
	public static String getSET_USER_FILTER_URL(){
		return BASE_SERVER_URL + "/setUserFilter";
	}
	
	public static String getGET_ALL_FRIEND_POS_URL(){
		return BASE_SERVER_URL + "/getAllFriendsPos";
	}
	
	/**
	 * The image base paths end in a slash. TopShoutAdapter builds avatar URLs as this base, then
	 * the user ID, then .jpg.
	 */
	public static String getUSER_IMAGE_BASE_URL(){
		return BASE_SERVER_URL + "/userimage/";
	}
	
	public static String getGROUP_IMAGE_BASE_URL(){
		return BASE_SERVER_URL + "/groupimage/";
	}
	
	public static String getSHOUT_IMAGE_BASE_URL(){
		return BASE_SERVER_URL + "/shoutimage/";
	}
	
	public static String getEVENT_IMAGE_BASE_URL(){
		return BASE_SERVER_URL + "/events/";
	}
	
	public static String getGET_GROUP_MESSAGES_URL(){
		return BASE_SERVER_URL + "/getGroupMessages";
	}
	
	public static String getSEND_MESSAGE_URL(){
		return BASE_SERVER_URL + "/sendtogroup";
	}
	
	public static String getGET_FLOCK_MESSAGES_URL(){
		return BASE_SERVER_URL + "/getFlockMessages";
	}
	
	public static String getSEND_FLOCK_MESSAGE_URL(){
		return BASE_SERVER_URL + "/sendFlockMessage";
	}
	
	public static String getSEND_SHOUT_MESSAGE_URL(){
		return BASE_SERVER_URL + "/sendShoutMessage";
	}
	
	public static String getGET_SHOUT_MESSAGES_URL(){
		return BASE_SERVER_URL + "/getShoutMessages";
	}
	
	public static String getSEND_EVENT_MESSAGE_URL(){
		return BASE_SERVER_URL + "/sendEventMessageNoImage";
	}
	
	public static String getUPLOAD_EVENT_MESSAGE_IMAGE_URL(){
		return BASE_SERVER_URL + "/uploadEventMessageImage";
	}
	
	public static String getGET_EVENT_MESSAGES_URL(){
		return BASE_SERVER_URL + "/getEventMessages";
	}
	
	public static String getSEND_DRIN_URL(){
		return BASE_SERVER_URL + "/sendDrin";
	}
	
	public static String getSUBSCRIBE_URL(){
		return BASE_SERVER_URL + "/subscribe";
	}
	
	public static String getSET_HOME_URL(){
		return BASE_SERVER_URL + "/setHome";
	}
	
	public static String getREQ_CODE_URL(){
		return BASE_SERVER_URL + "/reqCode";
	}
	
	public static String getUSER_ACTIVATION_URL(){
		return BASE_SERVER_URL + "/userActivation";
	}
	
	/**
	 * Breaks the _URL naming pattern of its neighbors but builds its URL the same way.
	 */
	public static String getFLUSH_ADDRESS_BOOK(){
		return BASE_SERVER_URL + "/flushAddressBook";
	}
	
	public static String getGET_TOP_SHOUTS_URL(){
		return BASE_SERVER_URL + "/getTopShouts";
	}
	
	public static String getWHO_IN_FLOCK_URL(){
		return BASE_SERVER_URL + "/whoinflock";
	}
	
	public static String getGET_NOTIFICATIONS_URL(){
		return BASE_SERVER_URL + "/getNotifications";
	}
	
	public static String getDELETE_SHOUT_URL(){
		return BASE_SERVER_URL + "/delShout";
	}
	
	public static String getUPDATE_SHOUT_URL(){
		return BASE_SERVER_URL + "/updShout";
	}
	
	public static String getGET_USERS_URL(){
		return BASE_SERVER_URL + "/getUsersFake";
	}
	
	//stato upload Shout
	private static boolean uploadingShout = false;
	
	//coordinate Torino
	public static final float DEFAULT_HOME_LAT = 45.068880f;
	public static final float DEFAULT_HOME_LON = 7.693056f;
	
	//email per l'invio dell'abuso
	public static final String ABUSE_EMAIL = "abuse@service.example";
	
	/**
	 * Returns the last value passed to setUploadingShout, or false if it was never called.
	 */
	public static boolean isUploadingShout() {
		return uploadingShout;
	}

	/**
	 * Assigns through the class name because the parameter shadows the field.
	 */
	public static void setUploadingShout(boolean uploadingShout) {
		Constants.uploadingShout = uploadingShout;
	}
}
