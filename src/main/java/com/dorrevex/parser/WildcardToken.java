package com.dorrevex.parser;

public final class WildcardToken extends Token {
    public WildcardToken() {
        super(CribWriter.NUMBER);
    }
}
