/*
 * Prints a fixed greeting to standard output and exits.
 */
package com.avast.web;

/**
 * Hello world!
 *
 */
public class App
{
    public static void main( String[] args )
    {
        System.out.println( "Hello World!" );
    }
}
