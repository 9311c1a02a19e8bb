/*
 * Declares OverlayService as a public class without any declared members.
 */
package com.torvibex.app.ext.oblique.service;

public class OverlayService {
}
