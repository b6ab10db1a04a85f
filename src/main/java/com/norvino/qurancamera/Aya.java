/*
 * Holds one verse's number and text, as read from the XML by MainActivity.
 */
package com.norvino.qurancamera;

class Aya {
    public String number;
    public String text;
}
