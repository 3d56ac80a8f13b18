/*
 * Declares an empty public class with no fields or methods.
 */
package com.valtaRia.HawkeyeReport;

public class Test {
}
