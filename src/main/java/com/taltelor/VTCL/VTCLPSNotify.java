/*
 * Callback interface for a VTCLPS's events, stop reasons and errors.
 */
package com.taltelor.VTCL;

public interface VTCLPSNotify {
    void NotifyEvent( VTCLPS ps );
    void NotifyStop(VTCLPS ps, int reason );
    void NotifyError(VTCLPS ps, VTCLErr err );
}
