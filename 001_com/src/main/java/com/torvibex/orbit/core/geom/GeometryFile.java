package com.torvibex.orbit.core.geom;

public class GeometryFile {
}
