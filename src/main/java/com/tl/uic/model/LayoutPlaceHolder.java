package com.tl.uic.model;

/**
 * Marks the place in a session's messages reserved for a layout that is captured later.
 */
public class LayoutPlaceHolder {
}
