/*
 * A thin static facade over the Segment library's io.segment.android.Analytics, plus nested
 * classes of string constants used as event names, property keys, property values and screen
 * names. Each method passes its arguments through unchanged and keeps no state, so setup and
 * ordering rules are those of the library: onCreate hands it the context, and the four activity
 * methods relay an Activity's lifecycle points. Events and screens are identified only by the
 * lowercase strings below, so changing a value starts a new series in the analytics data instead
 * of renaming the old one.
 */
package com.gallerex.android.utils;

import android.app.Activity;
import android.content.Context;

import io.segment.android.models.EventProperties;
import io.segment.android.models.Props;

public class Analytics {
    
    public static void onCreate(Context context) {
        io.segment.android.Analytics.onCreate(context);
    }

    public static void activityStart(Activity activity) {
        io.segment.android.Analytics.activityStart(activity);
    }

    public static void activityStop(Activity activity) {
        io.segment.android.Analytics.activityStop(activity);
    }

    public static void activityPause(Activity activity) {
        io.segment.android.Analytics.activityPause(activity);
    }

    public static void activityResume(Activity activity) {
        io.segment.android.Analytics.activityResume(activity);
    }
    
    /**
     * Sends the event with no properties; Java picks this overload for a single String argument,
     * and the varargs one below once any extra argument is given.
     */
    public static void trackEvent(String event){
        io.segment.android.Analytics.track(event);
    }
    
    /**
     * Wraps the extra arguments in EventProperties and sends them with the event; how the array
     * becomes properties is up to that class. The nested constants marked as Properties and values
     * fit key then value, as in trackEvent(INVITE.INVITE_BUTTON_PRESSED, INVITE.INVITE_METHOD,
     * INVITE.INVITE_BY_SMS).
     */
    public static void trackEvent(String event, Object... objects){
        Props props = new EventProperties(objects);
        io.segment.android.Analytics.track(event, props);
    }
    
    /**
     * Takes a name from SCREENS, sent as the screen name.
     */
    public static void trackScreen(String screen){
        io.segment.android.Analytics.screen(screen);
    }
    
    /**
     * Event names for list gestures, buttons and search; each value is the exact string sent.
     */
    public static class GENERAL_UI{
        public static final String CALL_BUTTON_PRESSED                = "call_button_pressed";
        public static final String CHAT_OPENED_BY_SWIPE               = "chat_opened_by_swipe";
        public static final String INBOX_OPENED_BY_SWIPE              = "inbox_opened_by_swipe";
        public static final String INVITE_OPENED_BY_SWIPE             = "invite_opened_by_swipe";
        public static final String UNKNOWN_OPENED_BY_SWIPE           = "unknown_opened_by_swipe";
        public static final String INVITE_OPENED_BY_CLICK             = "invite_opened_by_click";
        public static final String UNKNOWN_OPENED_BY_CLICK           = "unknown_opened_by_click";
        public static final String ADVANCED_ACTIONS_REVEALED_CHAT     = "advanced_actions_revealed_chat";
        public static final String ADVANCED_ACTIONS_REVEALED_CONTACT  = "advanced_actions_revealed_contact";
        public static final String DELETE_BUTTON_PRESSED              = "delete_button_pressed";
        public static final String CHAT_OPENED_BY_CLICK               = "chat_opened_by_click";    
        public static final String CONTACTS_SEARCHED                  = "contacts_searched";
    }
    
    /**
     * Event names for a message sent and for media opened in a chat.
     */
    public static class CHAT{
        public static final String TEXT_MESSAGE_SENT                  = "text_message_sent"; 
        public static final String MEDIA_MESSAGE_OPENED               = "media_message_opened"; 
    }
    
    /**
     * Mixes one event name, INVITE_BUTTON_PRESSED, with the key "method" and its two values, "sms"
     * and "email".
     */
    public static class INVITE{
        
        //Properties
        public static final String INVITE_METHOD                      = "method";
        
        //values
        public static final String INVITE_BUTTON_PRESSED              = "invite_button_pressed";
        public static final String INVITE_BY_SMS                      = "sms";
        public static final String INVITE_BY_EMAIL                    = "email";
        
    }
    
    /**
     * Two event names, then the key "mode" with the values "front" and "back".
     */
    public static class CAMERA{
        
        //values
        public static final String CAMERA_PHOTO_CAPTURED            = "camera_photo_captured";      
        public static final String CAMERA_MODE_CHANGED                = "camera_mode_changed";        
        
        //Properties
        public static final String CAMERA_MODE_KEY                        = "mode";
        public static final String CAMERA_MODE_FRONT                  = "front";
        public static final String CAMERA_MODE_BACK                   = "back";
        
    }
    
    /**
     * Event names for what the viewer opened or launched, then the key "type" with the values
     * "web", "youtube" and "image".
     */
    public static class MEDIA_VIEWER_EVENTS{

        //Values
        public static final String MEDIA_VIEWER_DISMISSED            = "media_viewer_dismissed";
        public static final String MEDIA_VIEWER_OPENED_FULL_SCREEN    = "media_viewer_opened_full_screen";
        public static final String MEDIA_VIEWER_OPENED_HYBRID_MODE        = "media_viewer_opened_hybrid_mode";
        public static final String MEDIA_VIEWER_LAUNCH_CAMERA        = "media_viewer_launch_camera";
        public static final String MEDIA_VIEWER_LAUNCH_GALLERY        = "media_viewer_launch_gallery";
        public static final String MEDIA_VIEWER_LAUNCH_MENU        = "media_viewer_launch_menu";
        public static final String MEDIA_VIEWER_LAUNCH_FACEBOOK        = "media_viewer_launch_facebook";
        public static final String MEDIA_VIEWER_LAUNCH_TUMBLR        = "media_viewer_launch_tumblr";
        public static final String MEDIA_VIEWER_LAUNCH_TWITTER        = "media_viewer_launch_twitter";
        public static final String MEDIA_VIEWER_LAUNCH_WEB_BROWSER        = "media_viewer_launch_web_browser";
        public static final String MEDIA_VIEWER_LAUNCH_YOUTUBE_VIEWER        = "media_viewer_launch_youtube_viewer";
        public static final String MEDIA_VIEWER_LAUNCH_YOUTUBE_SEARCH        = "media_viewer_launch_youtube_search";
        public static final String MEDIA_VIEWER_LAUNCH_GALLERY_ITEM        = "media_viewer_launch_gallery_item";
        public static final String MEDIA_VIEWER_LAUNCH_2048        = "media_viewer_launch_2048";
        
        //Properties
        public static final String MEDIA_VIEWER_MESSAGE_TYPE        = "type";
        public static final String MEDIA_VIEWER_TYPE_WEB        = "web";
        public static final String MEDIA_VIEWER_TYPE_YOUTUBE        = "youtube";
        public static final String MEDIA_VIEWER_TYPE_IMAGE  = "image";
        
    }

    //Register events names
    public static class REGISTRATION{

        //Values
        public static final String REGISTRATION_PRESSED_REGISTER        = "registration_pressed_register";
        /**
         * Key "code_method", taking the value "manual" or "auto".
         */
        public static final String REGISTRATION_ENTERED_CODE            = "registration_entered_code";
        public static final String REGISTRATION_ENTERED_CODE_KEY        = "code_method";
        public static final String REGISTRATION_ENTERED_MANUALLY        = "manual";
        public static final String REGISTRATION_ENTERED_AUTOMATICALLY   = "auto";
        /**
         * Event that goes with the method key below and one of the four REGISTRATION_METHOD_
         * values after it.
         */
        public static final String REGISTRATION_CHANGED_AUTHENTICATION_METHOD = "registration_changed_authentication_method";
        public static final String REGISTRATION_METHOD_KEY = " method";
        public static final String REGISTRATION_METHOD_CHANGE_PHONE_NUMBER = "registration_method_change_phone_number";
        public static final String REGISTRATION_METHOD_SMS_RESEND = "registration_method_sms_resend";
        public static final String REGISTRATION_METHOD_CALL_ME = "registration_method_call_me";
        public static final String REGISTRATION_METHOD_GOT_THE_CODE = "registration_method_got_the_code";
    }

    /**
     * Event names for presses on items in settings.
     */
    public static class SETTINGS{

        //Values
        public static final String SETTINGS_PRESSED_NEW_CHAT        = "settings_pressed_new_chat";
        public static final String SETTINGS_PRESSED_NEW_GROUP            = "settings_pressed_new_group";
        public static final String SETTINGS_PRESSED_CHANGE_LOG   = "settings_pressed_change_log";
        public static final String SETTINGS_PRESSED_RATE_US = "settings_pressed_rate_us";
        public static final String SETTINGS_PRESSED_SEND_FEEDBACK = "settings_pressed_send_feedback";
        public static final String SETTINGS_PRESSED_CHAT_PHOTO = "settings_pressed_chat_photo";
        public static final String SETTINGS_PRESSED_COVER_PHOTO = "settings_pressed_cover_photo";
    }

    /**
     * Screen references
     */
    public static class SCREENS{
        /**
         * These values go to trackScreen rather than trackEvent.
         */
        public static final String SCREEN_INBOX             = "screen_inbox";
        public static final String SCREEN_REGISTRATION      = "screen_registration";
        public static final String SCREEN_SETTINGS          = "screen_settings";
        public static final String SCREEN_CHAT              = "screen_chat";
        public static final String SCREEN_GROUP_CREATE      = "screen_group_create";
        public static final String SCREEN_GROUP_SETTINGS    = "screen_group_settings";
        public static final String SCREEN_INVITE            = "screen_invite";
    }
}
