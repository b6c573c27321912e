package com.elranex.eap.monitor.compatibility;

/**
 * Base of the compatibility steps. The constructor keeps the context and then calls init(), in
 * which a step looks up the beans it needs; execute() does the work.
 */
public abstract class UpgradeTask implements CompatibilityStep {

    private final CompatContext compatContext;

    public UpgradeTask(CompatContext compatContext) {
        this.compatContext = compatContext;
        // init() runs inside this constructor, before the subclass's field initializers run.
        init();
    }

    /**
     * Runs before the subclass's field initializers, so a field set here must have no initializer
     * of its own or it is overwritten.
     */
    protected abstract void init();

    public CompatContext getCompatContext() {
        return compatContext;
    }
}
