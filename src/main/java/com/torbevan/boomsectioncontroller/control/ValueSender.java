/*
 * Delivers formatted pressure and flow set-point messages with an append permission flag.
 */
package com.torbevan.boomsectioncontroller.control;

interface ValueSender {
    void sendPressureValue(String message, boolean allowAppend);
    void sendFlowValue(String message, boolean allowAppend);
}
