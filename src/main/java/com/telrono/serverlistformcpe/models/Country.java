/*
 * Declares an empty public model class with no fields or methods.
 */
package com.telrono.serverlistformcpe.models;

public class Country {}
