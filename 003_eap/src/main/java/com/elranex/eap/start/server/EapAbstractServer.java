package com.elranex.eap.start.server;

import com.elranex.eap.exception.EapException;
import com.elranex.eap.i18n.L;
import com.elranex.eap.rmi.LaunchInfoBean;
import com.elranex.eap.start.exception.EapStartException;
import com.elranex.eap.util.FacadeUtil;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;

import org.eclipse.jetty.util.component.LifeCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p><b>The Abstract super class for all servers.</b>
 * <p>It's used to start up or shutdown a server by calling start/stop method.  
 */
public abstract class EapAbstractServer implements EapServer {
	public final static String STOPPED = "STOPPED";
	public final static String FAILED = "FAILED";
	public final static String STARTING = "STARTING";
	public final static String STARTED = "STARTED";
	public final static String STOPPING = "STOPPING";
	public final static String RUNNING = "RUNNING";
	
	/**
	 * Step used when probing for a free port to suggest. For example, if 8088 is taken, 8093, 8098
	 * and so on are tried.
	 */
	public final static int portPerChange = 5;
	
	protected L l = L.getInstance(EapAbstractServer.class);

	private final static Logger logger = LoggerFactory.getLogger(EapAbstractServer.class);

	private final Object _lock = new Object();
	/**
	 * Internal state codes. getState() maps them to the public strings above.
	 */
	private final int __FAILED = -1, __STOPPED = 0, __STARTING = 1, __STARTED = 2, __STOPPING = 3;
	/**
	 * Volatile so that the isX() methods, which read without the lock, see the latest state.
	 */
	private volatile int _state = __STOPPED;
	
	/**
	 * Constructor: applies the server configuration.
	 */
	protected EapAbstractServer() {
		// configure() runs before subclass field initializers. A subclass field set in configure()
		// must have no initializer, or that initializer would reset it.
		configure();
	}

	
	/**
	 * Ports are checked in order. The first occupied one throws EapStartException, and a
	 * NumberFormatException from a non-numeric port is not caught. If every port is free, the
	 * method returns 1.
	 */
	protected int checkPort(String...ports){
		for (String port: ports){
			boolean portOccupied;
			try {
				portOccupied = SystemUtil.portOccupied(port);
				if (portOccupied){
					FacadeUtil.sendCommand(LaunchInfoBean.InfoType.ERROR, "port " + port + " is already in use.");
					int portInt = Integer.parseInt(port);
					// Look for the next free port to suggest in the error message.
					while (portOccupied && portInt<65535) {
						portInt += portPerChange;
						port = String.valueOf(portInt);
						portOccupied = SystemUtil.portOccupied(port);
					}
					// The message names the first free port found, or the last one probed once the
					// 65535 limit stops the search.
					throw new EapStartException(EapException.ErrorCode.PORT_ALREADY_IN_USE, l.get("launch.err.portInUse", port));
				}
			} catch (IOException e) {
				throw new EapStartException(EapException.ErrorCode.SYSTEM_IO_ERROR, e.getMessage());
			}
		}
		return 1;
	}
	
	protected void doStart() {
	}

	protected void doStop() {
	}

	/**
	 * must implement: configure.
	 */
	protected abstract void configure();

	protected abstract void checkEnv();
	/**
	 * To start the server, it will call doStart after checking the environment.
	 */
	@Override
	public final void start() {
		synchronized (_lock) {
			if (_state == __STARTED || _state == __STARTING) {
				return;
			}
			// checkEnv is outside the try, so its exception propagates and leaves the state
			// unchanged.
			checkEnv();
			try {
				setStarting();
				doStart();
				setStarted();
			} catch (Exception e) {
				// A doStart failure sets the state to FAILED and is passed on to the caller.
				_state = __FAILED;
				logger.warn("{} {}", FAILED, this, e);
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * To stop the server, it will call doStop.
	 */
	@Override
	public final void stop() {
		synchronized (_lock) {
			if (_state == __STOPPING || _state == __STOPPED) {
				return;
			}
			// setStopping only logs, so _state keeps its previous value while doStop runs.
			setStopping();
			doStop();
			setStopped();
		}
	}

	/**
	 * @return true if it's STARTED or STARTING.
	 */
	@Override
	public boolean isRunning() {
		final int state = _state;
		return state == __STARTED || state == __STARTING;
	}

	/**
	 * @return true if it's STARTED.
	 */
	@Override
	public boolean isStarted() {
		return _state == __STARTED;
	}

	/**
	 * @return true if it's STARTING.
	 */
	@Override
	public boolean isStarting() {
		return _state == __STARTING;
	}

	/**
	 * @return true if it's STOPPING.
	 */
	@Override
	public boolean isStopping() {
		return _state == __STOPPING;
	}

	/**
	 * @return true if it's STOPPED.
	 */
	@Override
	public boolean isStopped() {
		return _state == __STOPPED;
	}

	/**
	 * @return true if it's FAILED.
	 */
	@Override
	public boolean isFailed() {
		return _state == __FAILED;
	}

	/**
	 * @return A string describing the state.
	 */
	public String getState() {
		switch (_state) {
		case __FAILED:
			return FAILED;
		case __STARTING:
			return STARTING;
		case __STARTED:
			return STARTED;
		case __STOPPING:
			return STOPPING;
		case __STOPPED:
			return STOPPED;
		default:
			break ;
		}
		return null;
	}

	/**
	 * @param lc
	 *            LifeCycle object to get the state for
	 * @return A string describing the state
	 */
	public static String getState(LifeCycle lc) {
		// The checks run in this order. A LifeCycle that matches none of them is reported as
		// FAILED.
		if (lc.isStarting())
			return STARTING;
		if (lc.isStarted())
			return STARTED;
		if (lc.isStopping())
			return STOPPING;
		if (lc.isStopped())
			return STOPPED;
		return FAILED;
	}

	/**
	 * Change state to STARTED.
	 */
	private void setStarted() {
		_state = __STARTED;
		logger.debug("STARTED {}", this);
	}

	/**
	 * Change state to STARTING.
	 */
	private void setStarting() {
		logger.debug("starting {}", this);
		_state = __STARTING;
	}

	/**
	 * Log that the server is stopping.
	 */
	private void setStopping() {
		logger.debug("stopping {}", this);
	}

	/**
	 * Change state to STOPPED.
	 */
	private void setStopped() {
		_state = __STOPPED;
		logger.debug("{} {}", STOPPED, this);
	}
	
	

}
