/*
 * A String-to-Object map for values handed from one step to another; Keys holds the agreed key
 * names, and readers must cast each value to its expected type themselves.
 */
package com.obleza.datapushers.containers;

import java.util.HashMap;

public class PassthroughParameters extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    
    /**
     * Used only for its constants, which are compile-time strings that can be referenced without
     * an instance of this inner class.
     */
    public class Keys {
        public static final String PUSH_REQUEST = "push_request";
        public static final String IS_SHOULD_PUSH_AFTER_LOGIN = "is_should_push_after_login";
        public static final String ACCOUNT_DATA_SOURCE_CONTAINERS = "account_data_source_containers";
        public static final String VALIDATE_DIRECT_CREDENTIALS_CALLBACK = "validate_direct_credentials_callback";
        public static final String CALLBACK_AFTER_LOGIN_ACTION = "callback_after_login_action";
    }
    
}
