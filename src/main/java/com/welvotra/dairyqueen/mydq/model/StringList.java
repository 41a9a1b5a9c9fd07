/*
 * An ArrayList of strings under its own name; it adds no members.
 */
package com.welvotra.dairyqueen.mydq.model;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class StringList extends ArrayList<String> {
}
