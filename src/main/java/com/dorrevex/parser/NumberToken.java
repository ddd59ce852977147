/*
 * A token whose kind is always fixed to CribWriter.NUMBER.
 */
package com.dorrevex.parser;

public final class NumberToken extends Token {
    public NumberToken() {
        super(CribWriter.NUMBER);
    }
}
