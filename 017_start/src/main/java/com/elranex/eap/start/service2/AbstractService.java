/*
 * Gives each managed service one lifecycle, guarded by a private lock and a volatile status code.
 * The constructor calls the subclass's init. start runs checkPorts and then onStart between the
 * starting and started marks, and stop wraps onStop between the stopping and stopped marks.
 * verifyPortsAvailable is the shared port check that subclasses call from checkPorts.
 * getStatusName maps the status codes to the STATE_NAME strings, and getLifeCycleState gives the
 * same names for a Jetty LifeCycle.
 */
package com.elranex.eap.start.service2;

import com.elranex.eap.exception.ErrorCode;
import com.elranex.eap.i18n.Localizer;
import com.elranex.eap.rmi.LaunchInfoBean.InfoType;
import com.elranex.eap.start.exception.StartupException;
import com.elranex.eap.util.LaunchInfoReporter;
import com.elranex.eap.util.system.SystemUtil;

import java.io.IOException;

import org.eclipse.jetty.util.component.LifeCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common service functions.
 * 
 */
public abstract class AbstractService implements ManagedService {

    public static final String STATE_NAME_STOPPED = "STOPPED";
    public static final String STATE_NAME_FAILED = "FAILED";
    public static final String STATE_NAME_STARTING = "STARTING";
    public static final String STATE_NAME_STARTED = "STARTED";
    public static final String STATE_NAME_STOPPING = "STOPPING";
    public static final String STATE_NAME_RUNNING = "RUNNING";
    public static final int RETRY_COUNT = 5;

    protected Localizer messages = Localizer.forClass(AbstractService.class);
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractService.class);
    /**
     * Serializes start, stop and reset; the getters read status without it, and volatile keeps
     * their reads current across threads.
     */
    private final Object lock = new Object();

    private final int STATUS_FAILED = -1;
    private final int STATUS_STOPPED = 0;
    private final int STATUS_STARTING = 1;
    private final int STATUS_STARTED = 2;
    private final int STATUS_STOPPING = 3;
    /**
     * Starts at STATUS_STOPPED and is changed only by the mark methods and by a failed start.
     */
    private volatile int status = STATUS_STOPPED;

    protected AbstractService() {
        // This runs before the subclass's own field initializers, so a subclass field given an
        // initializer would overwrite what init stored in it; the subclasses here declare those
        // fields without one.
        this.init();
    }

    /**
     * Checks each port in order and throws StartupException with PORT_ALREADY_IN_USE at the first
     * occupied one, after reporting it to the launch info; an IOException from the check becomes
     * SYSTEM_IO_ERROR. It returns 1 only when no port is occupied, so a caller never sees another
     * value.
     */
    protected int verifyPortsAvailable(String... ports) {
        int conflictPort;
        for (String port : ports) {
            try {
                boolean occupied = SystemUtil.portOccupied(port);
                if (occupied) {
                    LaunchInfoReporter.report(InfoType.ERROR, "port " + port
                            + " is already in use.");
                    conflictPort = Integer.parseInt(port);
                    while (occupied && conflictPort < 65535) {
                        conflictPort += 5;
                    }
                    throw new StartupException(ErrorCode.PORT_ALREADY_IN_USE,
                            messages.formatMessage("launch.err.portInUse", new Object[]{port}));
                }
            } catch (IOException e) {
                throw new StartupException(ErrorCode.SYSTEM_IO_ERROR, e.getMessage());
            }

        }
        return 1;
    }

    /**
     * 
     * start the service.
     *
     */
    protected void onStart() {
    }

    /**
     * 
     * stop the service.
     *
     */
    protected void onStop() {
    }

    /**
     * 
     * initial the service.
     *
     */
    protected abstract void init();

    /**
     * 
     * Check the ports are occupied.
     *
     */
    protected abstract void checkPorts();

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#start()
     */
    @Override
    public final void start() {
        synchronized (this.lock) {
            if (this.status == this.STATUS_STARTED || this.status == this.STATUS_STARTING) {
                return;
            }
            // This runs outside the try, so an occupied port throws StartupException out of start
            // and leaves the status as it was rather than FAILED.
            this.checkPorts();
            try {
                this.markStarting();
                this.onStart();
                this.markStarted();
            } catch (Exception ex) {
                // An exception from onStart is logged here and not rethrown. Because FAILED is
                // neither STARTED nor STARTING, a later start call tries again.
                this.status = STATUS_FAILED;
                LOGGER.error("{} {}", STATE_NAME_FAILED, this, ex);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#stop()
     */
    @Override
    public final void stop() {
        synchronized (this.lock) {
            // A FAILED service passes this check, so stop still calls onStop for it.
            if (this.status == this.STATUS_STOPPING || this.status == this.STATUS_STOPPED) {
                return;
            }
            this.markStopping();
            this.onStop();
            this.markStopped();
        }
    }

    /**
     * Forces the status to STOPPED without calling onStop, so the next start runs in full.
     */
    @Override
    public void reset() {
        synchronized (this.lock) {
            this.markStopped();
        }
    }

    @Override
    public void release() {
    }

    /**
     * Runs only the port check, so occupied ports can be found before start is called.
     */
    @Override
    public void prepare() {
        this.checkPorts();
    }

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#isRunning()
     */
    @Override
    public boolean isRunning() {
        // Reads the volatile field once so both comparisons test the same value; STARTING counts
        // as running.
        final int s = this.status;
        return s == STATUS_STARTED || s == STATUS_STARTING;
    }

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#isStarted()
     */
    @Override
    public boolean isStarted() {
        return this.status == STATUS_STARTED;
    }

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#isStarting()
     */
    @Override
    public boolean isStarting() {
        return this.status == STATUS_STARTING;
    }

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#isStopping()
     */
    @Override
    public boolean isStopping() {
        return this.status == STATUS_STOPPING;
    }

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#isStopped()
     */
    @Override
    public boolean isStopped() {
        return this.status == STATUS_STOPPED;
    }

    /* (non-Javadoc)
     * @see com.elranex.eap.start.service2.ManagedService#isFailed()
     */
    @Override
    public boolean isFailed() {
        return this.status == STATUS_FAILED;
    }

    /**
     * Returns null only when status holds a code outside the five status constants.
     */
    public String getStatusName() {
        switch (this.status) {
            case STATUS_FAILED:
                return STATE_NAME_FAILED;
            case STATUS_STOPPED:
                return STATE_NAME_STOPPED;
            case STATUS_STARTING:
                return STATE_NAME_STARTING;
            case STATUS_STARTED:
                return STATE_NAME_STARTED;
            case STATUS_STOPPING:
                return STATE_NAME_STOPPING;
            default:
                return null;
        }
    }

    /**
     * Tests the Jetty states in this fixed order and names anything not starting, started,
     * stopping or stopped as FAILED.
     */
    public static String getLifeCycleState(LifeCycle lc) {
        if (lc.isStarting()) {
            return STATE_NAME_STARTING;
        }
        if (lc.isStarted()) {
            return STATE_NAME_STARTED;
        }
        if (lc.isStopping()) {
            return STATE_NAME_STOPPING;
        }
        if (lc.isStopped()) {
            return STATE_NAME_STOPPED;
        }
        return STATE_NAME_FAILED;
    }

    private void markStarted() {
        this.status = STATUS_STARTED;
        LOGGER.debug("STARTED {}", this);
    }

    private void markStarting() {
        LOGGER.debug("starting {}", this);
        this.status = STATUS_STARTING;
    }

    private void markStopping() {
        LOGGER.debug("stopping {}", this);
    }

    private void markStopped() {
        this.status = STATUS_STOPPED;
        LOGGER.debug("{} {}", STATE_NAME_STOPPED, this);
    }

}
