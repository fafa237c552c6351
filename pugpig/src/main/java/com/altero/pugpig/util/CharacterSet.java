/*
 * Holds two fixed sets, CR and LF, and space and tab, each kept as a character list for membership
 * tests and as a regex class for splitting.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Arrays;

class CharacterSet
{
    public static CharacterSet newlineCharacterSet = new CharacterSet("\r\n", "[\\r\\n]");
    public static CharacterSet whitespaceCharacterSet = new CharacterSet(" \t", "[ \\t]");

    private String characters;
    private String regEx;

    private CharacterSet(String sequence, String regEx) {
      characters = sequence;
        this.regEx = regEx;
    }

    public boolean characterIsMember(char c) {
        return characters.contains(String.valueOf(c));
    }

    public ArrayList splitStringWithSet(String input) {
        // Splits on each matching character alone, so a, CR, LF, b gives [a, "", b]; trailing
        // empty pieces are dropped by String.split.
        return new ArrayList(Arrays.asList(input.split(regEx)));
    }
}
