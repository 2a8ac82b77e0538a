/*
 * Declares an empty public class with no fields or methods.
 */
package org.op.tools.web;

public class CookieTools {


}
