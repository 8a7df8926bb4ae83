/*
 * Turns text into a Double, reading the first comma as a decimal point and returning 0.0 for null,
 * empty or unparsable text.
 */
package com.torbevan.boomsectioncontroller.util;

public class NumberParser {

    private static String tag = "GeneralCalculations";

    public static Double parseToDouble(String number)
    {
        Double ret = 0.0;

        if(number != null && !number.equals(""))
        {
            try {
                if((number != null) && (number.contains(",")))
                    number = number.replaceFirst(",", ".");
                ret = Double.parseDouble(number);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

}
