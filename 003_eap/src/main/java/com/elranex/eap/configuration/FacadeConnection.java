package com.elranex.eap.configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes prefixed facade messages to the log.
 *
 */
public class FacadeConnection {
    /**
     * logger.
     */
    private static Logger logger = LoggerFactory.getLogger(FacadeConnection.class);

    /**
     * defination of the keys in the configuration files.
     */
    private static final String _KEY_FAMSG_PERFIXION = "eap.facade.perfixion";

    /**
     * defination of the keys in the configuration files.
     */
    private static final String _KEY_FAMSG_COMMAND_MSG = "eap.facade.command.message";

    /**
     * defination of the keys in the configuration files.
     */
    private static final String _KEY_FAMSG_COMMAND_STOP = "eap.facade.command.stop";

    /**
     * defination of the keys in the configuration files.
     */
    private static final String _KEY_FAMSG_COMMAND_ERROR = "eap.facade.command.error";
    
    /**
     * Key for the message that marks the facade as started.
     */
    private static final String _KEY_FAMSG_COMMAND_STARTED = "eap.facade.command.started";

    /**
     * default configurations.
     */
    static {
        // Runs before the field declarations below in source order; Java allows assigning these
        // blank finals here, and they stay fixed once class loading finishes.
        Configuration configuration
                = ConfigurationLoader.load(
                        "eap.properties");
        _FAMSG_PERFIXION
                = configuration.getProperty(_KEY_FAMSG_PERFIXION);
        _FAMSG_COMMAND_MSG
                = configuration.getProperty(_KEY_FAMSG_COMMAND_MSG);
        _FAMSG_COMMAND_ERROR
                = configuration.getProperty(_KEY_FAMSG_COMMAND_ERROR);
        _FAMSG_COMMAND_STOP
                = configuration.getProperty(_KEY_FAMSG_COMMAND_STOP);
        _FAMSG_COMMAND_STARTED
        		= configuration.getProperty(_KEY_FAMSG_COMMAND_STARTED);
    }

    /**
     * perfix of message sent to facade.
     */
    public static final String _FAMSG_PERFIXION;

    /**
     * normal message sent to facade.
     */
    public static final String _FAMSG_COMMAND_MSG;

    /**
     * command to stop.
     */
    public static final String _FAMSG_COMMAND_STOP;
    
    /**
     * facade has started
     */
    public static final String _FAMSG_COMMAND_STARTED;

    /**
     * alert.
     */
    public static final String _FAMSG_COMMAND_ERROR;

    /**
     * send a message use eap as default logger.
     *
     * @param message   a message.
     */
    public static void sendMessage(final String message) {
        sendMessage(null, null, message);
    }

    /**
     * send a message with the given logger.
     *
     * @param logger    a logger.
     * @param message   a message.
     */
    public static void sendMessage(final Logger logger, final String message) {
        sendMessage(logger, null, message);
    }

    /**
     * eap logger as default.
     *
     * @param command   a command.
     * @param message   a message.
     */
    public static void sendMessage(final Command command, final String message) {
        sendMessage(null, command, message);
    }

    /**
     * send message through the logger, MESSAGE command as default.
     *
     * @param logger    a logger.
     * @param command   a command.
     * @param message   a message.
     */
    public static void sendMessage(
            Logger logger, Command command, final String message) {
        // A null message logs nothing at all.
        if (message == null) {
            return;
        }
        if (logger == null) {
            logger = FacadeConnection.logger;
        }
        if (command == null) {
            command = Command.MESSAGE;
        }
        // Prefix, command text and message are joined with no separator, so any delimiter must be
        // part of the configured values.
        logger.info(_FAMSG_PERFIXION + command + message);
    }

    /**
     * message type parse.
     *
     */
    public enum Command {
        MESSAGE, ERROR, STOP, STARTED;

        /**
         * parse a command with the string type.
         *
         * @param sCommand  sCommand.
         * @return  message type, return null if not define or parsing error.
         */
        public static Command parse(String sCommand) {
            // A null argument throws NullPointerException here.
            sCommand = sCommand.trim();
            // MESSAGE matches by suffix and the others only by exact equality. Because MESSAGE is
            // tested first, a string that is a suffix of the message value yields MESSAGE even if
            // it equals another command value.
            if (_FAMSG_COMMAND_MSG.endsWith(sCommand)) {
                return MESSAGE;
            } else if (_FAMSG_COMMAND_STOP.equals(sCommand)) {
                return STOP;
            } else if (_FAMSG_COMMAND_ERROR.equals(sCommand)) {
                return ERROR;
            } else if (_FAMSG_COMMAND_STARTED.equals(sCommand)) {
                return STARTED;
            }
            return null;
        }

        /**
         * to string.
         *
         * @return  string.
         */
        @Override
        public String toString() {
            // Returns the configured text, so a logged command can be mapped back with parse.
            if (this.equals(MESSAGE)) {
                return _FAMSG_COMMAND_MSG;
            } else if (this.equals(ERROR)) {
                return _FAMSG_COMMAND_ERROR;
            } else if (this.equals(STOP)) {
                return _FAMSG_COMMAND_STOP;
            } else if (this.equals(STARTED)) {
                return _FAMSG_COMMAND_STARTED;
            }
            return "";
        }
    }


}
