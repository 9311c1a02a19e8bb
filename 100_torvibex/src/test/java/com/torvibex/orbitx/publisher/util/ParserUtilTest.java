/*
 * Checks how ParserUtil.tokenize splits a short expression, by comparing the token list's printed
 * form.
 */
package com.torvibex.orbitx.publisher.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * ParserUtil splits an expression into tokens.
 */
class ParserUtilTest {

    @Test
    void numbersAndStringsStayWholeTokens() throws Exception {
        // Each space comes back as a token of its own, while the quoted 'a b' stays one string
        // token without its quotes and with its inner space kept.
        assertEquals("[[ParsedText(identifier,text='height'], [ParsedText(space,text=' '], [ParsedText(symbol,text='>'], "
                + "[ParsedText(space,text=' '], [ParsedText(integer,text='12'], [ParsedText(space,text=' '], [ParsedText(string,text='a b']]",
                ParserUtil.tokenize("height > 12 'a b'").toString());
    }
}
