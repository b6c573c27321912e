package com.elranex.eap.domain.portal;

/**
 * Result holders for the calls made to the Facebook gateway service. Every response carries an
 * error code, one of the constants below; a new response starts as SUCCESS.
 */
public class FacebookData {
    /**
     * These are the codes stored in Response.error. SUCCESS is 0, so a response counts as
     * successful until a call sets another code.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR_NOT_CONNECT = 1;
    public static final int ERROR_NO_RESULT = 2;

    /**
     * Raw HTTP result: the status code, and the body when the status was 200.
     */
    public static class ResponseData {
        /**
         * The body is set only for status 200, so for any other status it stays null.
         */
        private int responseCode;
        private String responseBody;

        public int getResponseCode() {
            return responseCode;
        }

        public void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }

        public String getResponseBody() {
            return responseBody;
        }

        public void setResponseBody(String responseBody) {
            this.responseBody = responseBody;
        }
    }

    /**
     * Base of the parsed responses: the error code of the call.
     */
    public static class Response {
        /**
         * Starts as SUCCESS, so a failure shows only when a caller sets another code.
         */
        private int error = SUCCESS;

        public int getError() {
            return error;
        }

        public void setError(int error) {
            this.error = error;
        }
    }

    /**
     * Gateway registration result: the gateway id and its secret.
     */
    public static class ResponseGatewayRegister extends Response {
        /**
         * id and secret stay null unless a call fills them, so read them only when error is
         * SUCCESS.
         */
        private String id;
        private String secret;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }
    }

    /**
     * The Facebook page a gateway is bound to.
     */
    public static class PageInfo {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Gateway configuration: the gateway id and its page.
     */
    public static class ResponseGatewayConfiguration extends Response {
        private String id;
        /**
         * Stays null until set, so check it before reading its id or name.
         */
        private PageInfo page;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public PageInfo getPage() {
            return page;
        }

        public void setPage(PageInfo page) {
            this.page = page;
        }
    }

    /**
     * Result of checking a client's access token.
     */
    public static class ResponseValid extends Response {
        /**
         * A primitive that defaults to false, so a check that failed and never set it reads as not
         * valid.
         */
        private boolean valid;

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }
    }

    /**
     * Body of a call that answers only with a success flag.
     */
    public static class ResponseSuccess {
        /**
         * Not a subclass of Response: it carries no error code, only the flag, which is false
         * until set.
         */
        private boolean success;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
