/*
 * Callback for the moment every PIN dot has been filled.
 */
package com.zallador.pininput.interfaces;

public interface OnPinListener {

    void onPinEntered();

}
