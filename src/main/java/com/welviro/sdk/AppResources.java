/*
 * Holds static int aliases of the app's R ids, layouts and strings in three nested holder classes
 * that cannot be instantiated. SDK code refers to names such as AppResources.Strings.ok instead of
 * naming the app's R class itself. Each alias carries the same value as the R constant of the same
 * name. Giving the SDK another resource means adding it to R and adding a matching line here.
 */
package com.welviro.sdk;

import com.johnstonesupply.oetouch.R;

/**
 * The SDK's names for the app resources it uses: the ids, layouts and strings of the login,
 * sign-up and password screens, its dialogs, the content host and the REST error messages. Each is
 * the app's R constant, so it can be used wherever a resource id is expected.
 */
public final class AppResources {
    /**
     * Private constructor: only the nested holders' constants are meant to be used.
     */
    private AppResources() {
    }

    /**
     * View ids, listed alphabetically. Keep that order when adding one so duplicates are easy to
     * spot.
     */
    public static final class Ids {
        private Ids() {
        }

        /**
         * Each field name matches its R field exactly, so renaming a resource in R must be
         * mirrored here or this class no longer compiles.
         */
        public static final int anon_button = R.id.anon_button;
        public static final int company_input = R.id.company_input;
        public static final int conf_pwd_input = R.id.conf_pwd_input;
        public static final int email_input = R.id.email_input;
        public static final int forgot_pwd_button = R.id.forgot_pwd_button;
        public static final int login_button = R.id.login_button;
        public static final int logo_view = R.id.logo_view;
        public static final int name_input = R.id.name_input;
        public static final int new_pwd_input = R.id.new_pwd_input;
        public static final int password_input = R.id.password_input;
        public static final int phone_input = R.id.phone_input;
        public static final int request_button = R.id.request_button;
        public static final int reset_pwd_button = R.id.reset_pwd_button;
        public static final int signup_button = R.id.signup_button;
        public static final int signup_desc_view = R.id.signup_desc_view;
        public static final int status_view = R.id.status_view;
        public static final int username_input = R.id.username_input;
    }

    /**
     * Two dialog layouts and three fragment layouts, also listed alphabetically.
     */
    public static final class Layouts {
        private Layouts() {
        }

        public static final int dialog_fingerprint = R.layout.dialog_fingerprint;
        public static final int dialog_forgot_password = R.layout.dialog_forgot_password;
        public static final int fragment_login = R.layout.fragment_login;
        public static final int fragment_reset_pwd = R.layout.fragment_reset_pwd;
        public static final int fragment_signup = R.layout.fragment_signup;
    }

    /**
     * String resources for the screens' buttons, content states, validation errors and status
     * messages, listed alphabetically.
     */
    public static final class Strings {
        private Strings() {
        }

        public static final int cancel = R.string.cancel;
        public static final int content_empty = R.string.content_empty;
        public static final int content_error = R.string.content_error;
        public static final int content_no_access = R.string.content_no_access;
        public static final int discard = R.string.discard;
        public static final int fingerprint_invalid = R.string.fingerprint_invalid;
        public static final int fingerprint_use_pwd = R.string.fingerprint_use_pwd;
        public static final int keep_editing = R.string.keep_editing;
        public static final int msg_auth_denied = R.string.msg_auth_denied;
        public static final int msg_auth_failed = R.string.msg_auth_failed;
        /**
         * The msg_*_reqd entries form one family, one per input field that can be left empty.
         */
        public static final int msg_company_reqd = R.string.msg_company_reqd;
        public static final int msg_connect_failed = R.string.msg_connect_failed;
        public static final int msg_discard_changes = R.string.msg_discard_changes;
        public static final int msg_email_not_registered = R.string.msg_email_not_registered;
        public static final int msg_email_reqd = R.string.msg_email_reqd;
        public static final int msg_forgot_pwd_success = R.string.msg_forgot_pwd_success;
        /**
         * The msg_http_* entries are named either by a number or by a short condition (bad_req,
         * no_auth, proxy_error, unknown); the names are used as they appear in R.
         */
        public static final int msg_http_100 = R.string.msg_http_100;
        public static final int msg_http_101 = R.string.msg_http_101;
        public static final int msg_http_300 = R.string.msg_http_300;
        public static final int msg_http_304 = R.string.msg_http_304;
        public static final int msg_http_305 = R.string.msg_http_305;
        public static final int msg_http_307 = R.string.msg_http_307;
        public static final int msg_http_404 = R.string.msg_http_404;
        public static final int msg_http_bad_req = R.string.msg_http_bad_req;
        public static final int msg_http_no_auth = R.string.msg_http_no_auth;
        public static final int msg_http_proxy_error = R.string.msg_http_proxy_error;
        public static final int msg_http_unknown = R.string.msg_http_unknown;
        public static final int msg_invalid_email_addr = R.string.msg_invalid_email_addr;
        public static final int msg_invalid_login = R.string.msg_invalid_login;
        public static final int msg_name_reqd = R.string.msg_name_reqd;
        public static final int msg_no_acct_sel = R.string.msg_no_acct_sel;
        public static final int msg_no_active_session = R.string.msg_no_active_session;
        public static final int msg_no_network = R.string.msg_no_network;
        public static final int msg_no_subscription = R.string.msg_no_subscription;
        public static final int msg_password_reqd = R.string.msg_password_reqd;
        public static final int msg_phone_invalid = R.string.msg_phone_invalid;
        public static final int msg_phone_reqd = R.string.msg_phone_reqd;
        public static final int msg_response_error = R.string.msg_response_error;
        public static final int msg_sending_request = R.string.msg_sending_request;
        public static final int msg_server_timeout = R.string.msg_server_timeout;
        public static final int msg_signin = R.string.msg_signin;
        public static final int msg_signup_fail = R.string.msg_signup_fail;
        public static final int msg_signup_success = R.string.msg_signup_success;
        public static final int msg_unexpected_resp = R.string.msg_unexpected_resp;
        public static final int msg_unknown_error = R.string.msg_unknown_error;
        public static final int msg_username_reqd = R.string.msg_username_reqd;
        /**
         * The plain answer labels (no, ok, proceed, yes, like cancel and discard above) sit in
         * alphabetical order among the messages, not in a group of their own.
         */
        public static final int no = R.string.no;
        public static final int ok = R.string.ok;
        public static final int proceed = R.string.proceed;
        public static final int reset_pwd_mismatch = R.string.reset_pwd_mismatch;
        public static final int reset_pwd_too_short = R.string.reset_pwd_too_short;
        public static final int title_forgot_pwd_dialog = R.string.title_forgot_pwd_dialog;
        public static final int yes = R.string.yes;
    }
}
