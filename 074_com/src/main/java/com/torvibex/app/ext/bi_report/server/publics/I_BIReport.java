/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.torvibex.app.ext.bi_report.server.publics;

public interface I_BIReport {
}
