/**
 * The vendor's platform services as the program uses them: the sign-in ({@code ims}), the desktop
 * connection client and its discovery ({@code connectclient}), the reality data of projects
 * ({@code contextshare}), usage logging ({@code ulas}), the product declarations ({@code product})
 * and the native CI library ({@code bci}).
 */
package com.torvibex.platform.bentley;
