/*
 * Holds one chapter's name, number and ordered verse list, filled by MainActivity's parser.
 */
package com.norvino.qurancamera;

import java.util.ArrayList;

class Sura {
    public String name;
    public String number;
    public ArrayList<Aya> ayas;
}
