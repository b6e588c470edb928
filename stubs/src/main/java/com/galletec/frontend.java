/*
 * Stand-in for the firmware engine's front end, which can't be had here (see README): the
 * program only takes this class's name for its logger.
 */
package com.galletec;

public class frontend {
}
