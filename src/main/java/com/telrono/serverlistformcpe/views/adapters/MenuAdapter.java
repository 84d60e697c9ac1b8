/*
 * Declares an empty public class with no fields or methods.
 */
package com.telrono.serverlistformcpe.views.adapters;

public class MenuAdapter {}
