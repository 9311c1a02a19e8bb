package com.torvibex.orbit.core.spath;

public class SPathFile {
}
