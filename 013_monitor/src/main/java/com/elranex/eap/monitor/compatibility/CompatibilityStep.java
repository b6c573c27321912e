package com.elranex.eap.monitor.compatibility;

/**
 * One database compatibility step. DbCompatibleServcie runs the steps in the order
 * CompatibilityRegistry lists them.
 */
public interface CompatibilityStep {

    /**
     * The step's work; it may rely on every step listed before it having run.
     */
    void execute();
}
