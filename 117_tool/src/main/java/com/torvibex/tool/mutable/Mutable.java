package com.torvibex.tool.mutable;

/**
 * Common type of the mutable value holders (MBoolean, MInteger, MString, ...), which let a
 * value be changed in place, for example as attribute value or as output argument.
 */
public interface Mutable {
}
