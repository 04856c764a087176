/*
 * Loads the message bundle stored next to this package and copies each entry into the public
 * static String field whose name equals the entry's key, so callers can read texts as plain
 * fields. The copying runs once, in the static block, when the class is first initialized. Keys
 * with no matching field are logged and skipped, and fields with no key stay null. The methods
 * read the bundle directly: by key, by formatting a pattern with arguments, or by a prefixed error
 * code that falls back to a generic text.
 */
package fm.audiobox.i18n;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("all")
public class Texts {
	/**
	 * Must be declared above the static block, since static initializers run in textual order and
	 * the block logs through this field.
	 */
	private static Logger log = LoggerFactory.getLogger(Texts.class);
	
	/**
	 * Resolves to "fm.audiobox.i18n.messages", so the bundle must sit in the same package as this
	 * class.
	 */
	private static final String BUNDLE_NAME = Texts.class.getPackage().getName() + ".messages";
	/**
	 * If no bundle exists under that name, getBundle throws MissingResourceException, which makes
	 * initialization of this class fail.
	 */
	private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(BUNDLE_NAME);

	// place here static String to load from RESOURCE
	public static String updates_error;
	/**
	 * Each field name must equal a bundle key exactly, because the static block finds fields by
	 * name; a field whose key is absent from the bundle keeps the value null.
	 */
	public static String updates_not_found;
	public static String error_force_restart_after_updates;
	public static String error_cannot_restart;
	public static String error_updates_cannot_start;
	public static String updates_found_download_question;
	public static String please_update_to_continue;
	public static String updates_already_running;
	public static String updates_running_tooltip_title;
	public static String updates_running_tooltip_description;
	public static String updates_found_download_question_win;
	public static String application_already_running;
	public static String error_restart_manually_application;
	public static String updates_error_move_file_manualy;
	public static String updates_error_cannot_move_file;
	public static String updates_error_cannot_write_file;
	public static String file_not_loaded;
	public static String login_with_abx_account;
	public static String error_fill_all_fields;
	public static String error_invalid_credentials;
	public static String error_connecting_to_audiobox;
	public static String file_not_saved;
	public static String login_button;
	public static String cancel_button;
	public static String email_label;
	public static String email_text_tooltip;
	public static String password_label;
	public static String password_text_tooltip;
	public static String automatic_startup_label;
	public static String error_invalid_folder_specified;
	public static String error_db_not_loaded;
	public static String main_view_menu_label;
	public static String about_menu_label;
	public static String close_menu_label;
	public static String check_updates_menu_label;
	public static String enable_logger_menu_label;
	public static String disable_logger_menu_label;
	public static String no_updates_found;
	public static String error_socket_connection;
	public static String error_cloud_is_not_enabled;
	public static String error_invalid_upload_folder;
	public static String error_no_upload_folder_specified;
	public static String error_stream_is_not_enabled;
	public static String error_invalid_stream_folder;
	public static String error_no_stream_folder_specified;
	public static String error_filemonitor_not_started;
	public static String error_network_problem_title;
	public static String error_socket_connection_not_established;
	public static String error_no_track_found_in_itunes_file;
	public static String error_parsing_itunes_file;
	public static String warn_disconnection_requested_title;
	public static String warn_disconnection_requested_message;
	public static String about_link;
	public static String login_in_progress;
	public static String stream_tab_label;
	public static String account_tab_label;
	public static String upload_tab_label;
	public static String auto_detect_button_label;
	public static String no_itunes_file_found;
	public static String ask_itunes_file_found;
	public static String exit_question;
	public static String apply_folder_selection;
	public static String disconnecting_account;
	public static String login_error_401;
	public static String stream_folder_correctly_selected;
	public static String upload_folder_correctly_selected;
	public static String application_stopped_syncing;
	public static String application_is_syncing;
	public static String login_error_generic;
	public static String service_error_generic;
	public static String lblUsedQuota_text;
	public static String grpAccountOverview_text;
	public static String lblMediaFileCount_text;
	public static String lblPlaylistsCount_text;
	public static String lblTotalPlayCount_text;
	public static String lblRealName_text;
	public static String btnEnabled_text;
	public static String login_ok;
	public static String login_disconnect;
	public static String logut_ok;
	public static String tooltip_title_loggedin;
	public static String tooltip_description_loggedin;
	public static String tooltip_title_loggedout;
	public static String tooltip_description_loggedout;
	public static String tooltip_title_login_error;
	public static String tooltip_description_login_error;
	public static String cloud_folder_explaination_label;
	public static String select_cloud_folder_button;
	public static String unselect_cloud_folder_button;
	public static String no_cloud_folder_selected;
	public static String local_folder_explaination_label;
	public static String select_local_folder_button;
	public static String unselect_local_folder_button;
	public static String no_local_folder_selected;
	public static String confirm_clear_selected_folder;
	public static String about_text;
	public static String service_type_itunes;
	public static String service_type_folder_watcher;
	public static String disclaimer_title;
	public static String disclaimer_text;
	public static String disclaimer_accept;
	public static String disclaimer_decline;

	static {
		// Automatically load properties keys to fields
		Enumeration<String> keys = RESOURCE.getKeys();
		// Walks every key the bundle exposes, including keys inherited from parent bundles, so a
		// key present only in the base file still fills its field.
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			try {
				// getDeclaredField throws NoSuchFieldException for an unknown key, so a key
				// without a field ends in the matching catch below.
				Field field = Texts.class.getDeclaredField(key);
				if (field != null) {
					field.setAccessible(true);
					// For a static field, the object argument of set is ignored; the value stored
					// is the bundle text for this key.
					field.set(Texts.class, RESOURCE.getString(key));
				} else
					log.warn("No field found for key: " + key);
			} catch (SecurityException e) {
				// Each failure is logged for its own key and the loop continues, so one bad key
				// does not stop the remaining fields from loading.
				log.error("Security exception for " + key);
			} catch (NoSuchFieldException e) {
				log.error("No field found for " + key);
			} catch (IllegalArgumentException e) {
				log.error("Illegal argument for " + key);
			} catch (IllegalAccessException e) {
				log.error("Illegal access for " + key);
			}
		}
	}

	/**
	 * Private constructor: the class only offers static members and is never instantiated.
	 */
	private Texts() {
	}

	/**
	 * Looks a key up in the bundle at call time; a missing key is logged and yields an empty
	 * string instead of an exception.
	 */
	public static String get(String key) {
		try {
			return RESOURCE.getString(key);
		} catch (MissingResourceException mre) {
			log.error("No resource found: " + key);
			return "";
		}
	}

	/**
	 * Here value is the pattern itself, not a key. For example, get("{0} of {1}", "3", "10") gives
	 * "3 of 10". The strings are copied into an Object array that serves as the format arguments.
	 */
	public static String get(String value, String... args) {
		try {
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) values[i] = args[i];
			return MessageFormat.format(value, values);			
		} catch (MissingResourceException mre) {
			log.error("No resource found for formatting: " + value);
			return "";
		}
	}

	/**
	 * Builds a key from the code. For example, "401" looks up "login_error_401"; an unknown code
	 * such as "500" is logged and returns login_error_generic, which is whatever the static block
	 * loaded for that field.
	 */
	public static String loginError(String code) {
		code = "login_error_" + code;
		try {
			return RESOURCE.getString(code);
		} catch (MissingResourceException mre) {
			log.error("No resource found: " + code);
			return login_error_generic;
		}
	}
	
	/**
	 * Same scheme as loginError with the "service_error_" prefix; when the bundle has no entry for
	 * the code, the result is service_error_generic.
	 */
	public static String serviceError(String code) {
		code = "service_error_" + code;
		try {
			return RESOURCE.getString(code);
		} catch (MissingResourceException mre) {
			log.error("No resource found: " + code);
			return service_error_generic;
		}
	}
}
