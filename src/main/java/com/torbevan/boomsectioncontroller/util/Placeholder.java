/*
 * Declares an empty class with no fields or methods.
 */
package com.torbevan.boomsectioncontroller.util;

public class Placeholder {
}
